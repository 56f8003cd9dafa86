package org.nortatec.special.base.sipuli.view.frame

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.widget.FrameLayout
import app.common.kit.core.android.handler.HandlerHost

/** Frame layout with a main-looper handler whose messages go to [onMessage]. */
abstract class HandlerFrameView : FrameLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    val usHandler: Handler = Handler(Looper.getMainLooper()) { msg ->
        onMessage(msg)
        true
    }

    protected open fun onMessage(msg: Message) {}

    private val steps = HandlerHost()

    /** Runs [block] after [delayMs] on the main looper, replacing a pending block of the same [what]. */
    protected fun animateStep(what: Int, delayMs: Long, block: () -> Unit) = steps.runDelayed(what, delayMs, block)

    /** A view that has left its window gets no more of its pending messages or steps. */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        usHandler.removeCallbacksAndMessages(null)
        steps.handler.removeCallbacksAndMessages(null)
    }
}
