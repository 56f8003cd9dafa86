/*
 * Hosts full-size background and foreground ImageViews and draws animated content through a
 * FrameRenderer. setData rebuilds that renderer as an AsyncFrameLoader for each new theme. Window,
 * visibility and lifecycle events are passed on to the current renderer, and each of these calls
 * is skipped while no renderer has been set.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView

class WBlView : AnimatedFrameView {

    /**
     * Stays null until the first setData, so drawContent draws nothing before then.
     */
    private var effect: FrameRenderer? = null

    private val ivBackground by lazy {
        ImageView(context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    private val ivForeground by lazy {
        ImageView(context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context)
    }

    /**
     * Order matters here because children added later draw on top, so the foreground covers the
     * background.
     */
    private fun initView(context: Context) {
        addView(ivBackground, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(ivForeground, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * The lifecycle hooks below hand renderer calls on as written: stop calls stopAnimation,
     * pause calls destroy and resume calls startAnimation.
     */
    override fun onStop() {
        super.onStop()
        effect?.stopAnimation()
    }

    fun pauseAnimation() {
        effect?.destroy()
    }

    fun resumeAnimation() {
        effect?.startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releases the renderer on detach but keeps the reference, so a later setData still
        // destroys it before replacing it.
        effect?.release()
    }

    override fun onVisibilityChanged(b: Boolean) {
        super.onVisibilityChanged(b)
        effect?.setEnabled(b)
    }

    override fun setData(data: WallAnimThemeData) {
        super.setData(data)
        // Each call stops the previous renderer (destroy pauses it and cancels its task) and
        // replaces it, so state held by the previous one is no longer used.
        effect?.destroy()
        effect = AsyncFrameLoader(this, data)
    }

    override fun drawContent(canvas: Canvas) {
        effect?.draw(canvas)
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the current renderer on start; before any data is set, this does nothing.
        effect?.refresh()
    }

    fun setImage(image: Bitmap?, isRotating: Boolean = false) {
        // Rotating images are wrapped in RotatingBitmapDrawable; otherwise the bitmap is set
        // directly, and a null bitmap clears the foreground.
        if (isRotating) {
            ivForeground.setImageDrawable(RotatingBitmapDrawable(image))
        } else {
            ivForeground.setImageBitmap(image)
        }
    }

}
