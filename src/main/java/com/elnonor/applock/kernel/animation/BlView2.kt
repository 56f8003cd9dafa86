/*
 * A FrameLayout base class that keeps a LiveThemeData and draws subclass content over its child
 * views. It also holds a shared bitmap Paint and two Rects for subclasses. dispatchDraw draws the
 * children first and then calls the abstract drawContent. The lifecycle hooks (visibility, attach,
 * detach, resume, pause) are empty open methods for subclasses to override.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import app.android.extensions.getSimpleNameSafe

abstract class BlView2 : FrameLayout {

    // variables -----------------------------------------------------------------------------------
    private val TAG: String by lazy { getSimpleNameSafe() }
    /**
     * Anti-aliasing, bitmap filtering and dithering smooth bitmaps when they are scaled.
     */
    protected val bmpPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * Created once per view and shared with subclasses, together with dstRect.
     */
    protected val srcRect = Rect()
    protected val dstRect = Rect()

    /**
     * Starts as LiveThemeData.default, so getData returns a value even before setData is called.
     */
    private var data: LiveThemeData = LiveThemeData.default

    // Constructors --------------------------------------------------------------------------------
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    open fun setData(data: LiveThemeData) {
        this.data = data
    }

    fun getData(): LiveThemeData {
        return this.data
    }

    //-------------------------------------------------------------------------------------
    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn before drawContent, so subclass content lands on top of them. Any
        // Throwable from either call is printed and swallowed, so a failed draw leaves that frame
        // partly drawn instead of crashing.
        try {
            super.dispatchDraw(canvas)
            drawContent(canvas)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    protected abstract fun drawContent(canvas: Canvas)

    /**
     * Called to initialize the view
     */
    private fun init(context: Context) {
    }

    /**
     * Called when the view is visible or invisible
     */
    open fun onVisibilityChanged(visible: Boolean) {
    }

    /**
     * Called when the view is attached to windows
     */
    open fun onAttach() {

    }

    /**
     * Called when the view is detached from windows
     */
    open fun onDetach() {

    }

    /**
     * Called when onResume
     */
    open fun onResume() {

    }

    /**
     * Called when onPause
     */
    open fun onPause() {

    }

    companion object
}
