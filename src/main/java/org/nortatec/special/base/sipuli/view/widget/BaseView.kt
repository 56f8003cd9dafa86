package org.nortatec.special.base.sipuli.view.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.widget.FrameLayout

/** Frame layout with a main-looper handler whose messages go to [onHandlerMessage]. */
abstract class BaseView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    val usHandler: Handler = Handler(Looper.getMainLooper()) { msg ->
        onHandlerMessage(msg)
        true
    }

    protected open fun onHandlerMessage(msg: Message) {}
}
