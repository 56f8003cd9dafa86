package org.nortatec.special.base.sipuli.view.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.FrameLayout

/** Frame view with a main-looper handler whose messages go to [handleMessage]. */
abstract class BaseHandlerView(context: Context) : FrameLayout(context) {
    val usHandler: Handler = Handler(Looper.getMainLooper()) { msg ->
        handleMessage(msg)
        true
    }

    open fun handleMessage(msg: Message) {}
}
