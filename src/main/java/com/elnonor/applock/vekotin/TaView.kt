/*
 * A TextView that can paint a filled dot in its top-right corner, switched on and off by
 * setShowHot. The XML constructor reads the dot's color and pixel size from styled attributes and
 * pads the right side by the dot size. onDraw paints the circle over the text only while the flag
 * is set.
 */
package com.elnonor.applock.vekotin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView
import app.android.extensions.setPaddingFast
import com.elnonor.applock.R

class TaView : TextView {
    private var showHot = false
    private var dotSize = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    /**
     * Instances made in code keep dotSize 0 and the paint's default color, so their dot has zero
     * radius.
     */
    constructor(context: Context) : super(context)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showHot) {
            // A circle of diameter dotSize touches the top and right edges; with width 200 and
            // dotSize 12 the center is (194, 6) and the radius is 6.
            val x = width - dotSize * 0.5f
            val y = dotSize * 0.5f
            canvas.drawCircle(x, y, dotSize * 0.5f, paint)
        }
    }

    fun setShowHot(value: Boolean) {
        showHot = value
        // invalidate schedules a redraw so the dot appears or vanishes at once.
        invalidate()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(context, attrs, defStyle) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.TaView, defStyle, 0)
        var dotColor = 0
        // Index 0 is read as the dot color and index 1 as a pixel size, and both fall back to 0
        // when unset.
        ta.getColor(0, 0).let { dotColor = it }
        dotSize = ta.getDimensionPixelSize(1, 0)
        ta.recycle()
        paint.color = dotColor
        paint.style = Paint.Style.FILL
        // Reserve room on the right for the dot; other sides keep their defaults
        setPaddingFast(right = dotSize)
    }
}
