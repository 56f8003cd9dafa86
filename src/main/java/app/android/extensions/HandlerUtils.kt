/*
 * Reschedules a message by first removing every pending message with the same what and then
 * posting one new empty message. Repeated calls within the delay therefore collapse into a single
 * delivery, delayMillis after the last call.
 */
package app.android.extensions

import android.os.Handler

fun Handler.sendEmptyMessageDelayedX(what: Int, delayMillis: Long) {
    removeMessages(what)
    sendEmptyMessageDelayed(what, delayMillis)
}

fun Handler.resendEmptyMessageDelayed(what: Int, delayMillis: Long) = sendEmptyMessageDelayedX(what, delayMillis)

object HandlerUtils {
    fun resendEmptyMessageDelayed(handler: Handler, what: Int, delayMillis: Long) =
        handler.sendEmptyMessageDelayedX(what, delayMillis)
}
