package org.nortatec.special.base.sipuli.view.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.FrameLayout

/** Frame layout with a main-looper handler whose messages go to [handleMessage]. */
abstract class BaseHandlerLayout(context: Context) : FrameLayout(context) {
    val usHandler: Handler = Handler(Looper.getMainLooper()) { msg ->
        handleMessage(msg)
        true
    }

    open fun handleMessage(msg: Message) {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        usHandler.removeCallbacksAndMessages(null)
    }
}
