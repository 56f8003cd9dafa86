package com.elnonor.applock.vekotin

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/** LinearLayout that reports each touch on it to a callback before handling it as usual. */
class ConstantLinearLayout : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var doOnTouchEvent: (() -> Unit)? = null

    fun setDoOnTouchEvent(block: () -> Unit) {
        doOnTouchEvent = block
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) doOnTouchEvent?.invoke()
        return super.onTouchEvent(event) || doOnTouchEvent != null
    }
}
