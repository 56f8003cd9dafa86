/*
 * Wraps RoundedImageView so that any Throwable thrown while drawing is caught and its stack trace
 * printed, leaving that frame's drawing unfinished instead of ending the app.
 */
package org.nortatec.special.base.sipuli.view.rounded

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.makeramen.roundedimageview.RoundedImageView

open class SafeRoundedImageView : RoundedImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }
}
