package app.common.kit.core.android.handler

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * Base of LockManager: a main-looper handler whose plain messages go to handleMessage, and whose
 * runDelayed blocks replace a pending block of the same what.
 */
open class HandlerHost {

    val handler: Handler by lazy {
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            try {
                handleMessage(msg)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            true
        })
    }

    open fun handleMessage(msg: Message) {}

    fun runDelayed(what: Int, delayMillis: Long, block: () -> Unit) {
        handler.removeMessages(what)
        val msg = Message.obtain(handler, Runnable { block() })
        msg.what = what
        handler.sendMessageDelayed(msg, delayMillis)
    }
}
