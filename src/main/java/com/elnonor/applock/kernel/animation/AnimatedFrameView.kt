/*
 * A FrameLayout base whose subclasses paint their own content over the child views on every draw
 * pass. dispatchDraw lets the layout draw its children first and then calls the abstract
 * drawContent, so custom content always lands on top. A WallAnimThemeData is held and replaced
 * through setData, and onStart, onStop and onVisibilityChanged are empty hooks for subclasses to
 * override.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import app.android.extensions.getSimpleNameSafe

abstract class AnimatedFrameView : FrameLayout {

    /**
     * Shared paint and rectangles for subclasses to reuse in drawContent, with smoothing flags
     * suited to scaled bitmaps.
     */
    protected val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    protected val srcRect = Rect()
    protected val dstRect = Rect()
    private val TAG by lazy { getSimpleNameSafe() }

    companion object {}

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context)
    }

    private fun initView(context: Context) {

    }

    /**
     * Starts from the default theme data, so it is never null before setData is called.
     */
    private var data: WallAnimThemeData = WallAnimThemeData.getDefault()

    open fun setData(data: WallAnimThemeData) {
        this.data = data
    }

    open fun onVisibilityChanged(isVisible: Boolean) {

    }

    open fun onStart() {

    }

    open fun onStop() {

    }

    protected abstract fun drawContent(canvas: Canvas)

    override fun dispatchDraw(canvas: Canvas) {
        // Any throwable from child drawing or drawContent is printed and not rethrown, so a
        // failing frame leaves the draw pass incomplete instead of crashing.
        try {
            super.dispatchDraw(canvas)
            drawContent(canvas)
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }
}
