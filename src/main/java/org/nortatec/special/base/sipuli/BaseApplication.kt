/*
 * Records the running Application in a static field during onCreate, so appContext and getInstance
 * work from anywhere afterward; reading either before onCreate throws, because the field is
 * lateinit. It also keeps a take-once map of temporary values and a lazily built Handler whose
 * messages reach handleMessage6.
 */
package org.nortatec.special.base.sipuli

import android.app.Application
import android.os.Handler
import android.os.Message
import kotlin.jvm.JvmStatic

abstract class BaseApplication : Application() {

    companion object Companion {
        private lateinit var currentApp: Application

        val appContext: android.content.Context
            get() = currentApp

        @JvmStatic
        fun <T : BaseApplication> getInstance(): T {
            val current = currentApp
            return current as T
        }
    }

    override fun onCreate() {
        super.onCreate()
        currentApp = this
    }


    /**
     * Temporary keys
     */
    private val temps by lazy(MapFactory)

    protected open fun handleMessage6(msg: Message) {}
    fun putTemp(key: String, value: Any) {
        temps[key] = value
    }
    @Suppress("UNCHECKED_CAST")
    fun <T> takeTemp(key: String): T? {
        val t = temps.remove(key)
        return if (t == null) {
            null
        } else {
            t as T
        }
    }

    private val handler by lazy {
        // Built on the thread that first touches it, which must have a Looper. Returning true
        // keeps Handler.handleMessage from running, and exceptions are printed and swallowed.
        Handler(Handler.Callback { msg ->
            try {
                handleMessage6(msg)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            true
        })
    }

    protected fun getHandler7(): Handler {
        return handler
    }

    protected fun postDelayedBlock(what: Int, delayMillis: Long, block: () -> Unit) {
        handler.removeMessages(what)
        val msg = Message.obtain(handler, ApplicationBlockRunnable(block))
        msg.what = what
        handler.sendMessageDelayed(msg, delayMillis)
    }

    /**
     * Multi-threaded execution pool
     */
    private val multiThreadPool by lazy(ThreadPoolProvider)
}
