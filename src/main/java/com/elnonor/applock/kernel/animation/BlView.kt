/*
 * Shows a live theme as two full-size image layers, plus whatever a per-theme controller draws.
 * Both ImageViews are created lazily but are added in every constructor, background first, so the
 * foreground sits on top. setData builds a BlBitmapAnimator for the theme, and lifecycle,
 * visibility and draw callbacks are then passed on to it.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageView

class BlView : BlView2 {
    private val ivBackgroundDelegate = lazy {
        val iv = ImageView(getContext())
        iv.adjustViewBounds = true
        iv.scaleType = ImageView.ScaleType.CENTER_CROP

        return@lazy iv
    }

    private val ivForegroundDelegate = lazy {
        val iv = ImageView(getContext())
        iv.adjustViewBounds = true
        iv.scaleType = ImageView.ScaleType.CENTER_CROP

        return@lazy iv
    }

    /**
     * Null until the first setData, so every forwarding call below does nothing before then.
     */
    private var controller: FrameLoader? = null

    private fun getIvBackground(): ImageView = ivBackgroundDelegate.value
    private fun getIvForeground(): ImageView = ivForegroundDelegate.value

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        // -1 is MATCH_PARENT for width and height, so both layers cover the whole view.
        addView(getIvBackground(), -1, -1)
        addView(getIvForeground(), -1, -1)
    }

    /**
     * Lifecycle calls map onto the controller as onAttach to stop, onPause to onShow, onResume to
     * onHide and onDetach to start.
     */
    override fun onAttach() {
        controller?.stop()
    }

    override fun onPause() {
        super.onPause()
        controller?.onShow()
    }

    override fun onResume() {
        super.onResume()
        controller?.onHide()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        controller?.release()
    }

    /**
     * With rotate, the bitmap is wrapped in a RotatingBitmapDrawable instead of being set
     * directly; a null bitmap is passed on either way.
     */
    fun setForegroundBitmap(bitmap: Bitmap?, rotate: Boolean = false) {
        if (rotate) {
            getIvForeground().setImageDrawable(RotatingBitmapDrawable(bitmap))
        } else {
            getIvForeground().setImageBitmap(bitmap)
        }
    }

    override fun onVisibilityChanged(value: Boolean) {
        super.onVisibilityChanged(value)
        controller?.setVisible(value)
    }

    override fun setData(data: LiveThemeData) {
        super.setData(data)
        // Each setData call stops the earlier animator (its start() pauses it and cancels its
        // decode task) and replaces it, so only the new one receives these callbacks.
        controller?.start()
        controller = BlBitmapAnimator(this, data)
    }

    /**
     * Only the controller draws here; without one, the view shows nothing but its two image
     * layers.
     */
    override fun drawContent(canvas: Canvas) {
        controller?.draw(canvas)
    }

    override fun onDetach() {
        controller?.start()
    }

    fun setBackgroundBitmap(bitmap: Bitmap?, rotate: Boolean = false) {
        if (rotate) {
            getIvBackground().setImageDrawable(RotatingBitmapDrawable(bitmap))
        } else {
            getIvBackground().setImageBitmap(bitmap)
        }
    }
}
