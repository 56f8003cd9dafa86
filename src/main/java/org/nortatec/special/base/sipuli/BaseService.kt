/*
 * Base Service with a lazily built Handler that routes plain messages to handleMessage4 and
 * swallows their exceptions. sendEmptyDelayed and postDelayedBlock each replace any pending
 * message with the same what, so only the latest one per code fires.
 */
package org.nortatec.special.base.sipuli

import android.app.Service
import android.os.Handler
import android.os.Message

abstract class BaseService : Service() {

    private val handler by lazy {
        Handler(Handler.Callback { msg ->
            try       { handleMessage4(msg) }
            catch (t: Throwable) { t.printStackTrace() }
            true
        })
    }
    protected fun getHandler3() = handler

    protected fun sendEmptyDelayed(what: Int, delayMillis: Long) {
        handler.removeMessages(what)
        handler.sendEmptyMessageDelayed(what, delayMillis)
    }
    protected fun postDelayedBlock(what: Int, delayMillis: Long, block: () -> Unit) {
        handler.removeMessages(what)
        val msg = Message.obtain(handler, ServiceBlockRunnable(block))
        msg.what = what
        handler.sendMessageDelayed(msg, delayMillis)
    }
    protected open fun handleMessage4(msg: Message) {}


}
