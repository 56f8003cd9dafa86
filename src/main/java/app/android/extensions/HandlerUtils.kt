package app.android.extensions

import android.os.Handler

/**
 * Any pending message with the same what is dropped first, so only the latest delay is kept.
 */
fun Handler.sendEmptyMessageDelayedX(what: Int, delayMillis: Long) {
    removeMessages(what)
    sendEmptyMessageDelayed(what, delayMillis)
}
