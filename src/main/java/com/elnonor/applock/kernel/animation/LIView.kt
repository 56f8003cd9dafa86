/*
 * Plays a frame-by-frame live theme behind an app icon. A SafeAsyncTask decodes the frame files in
 * a loop into readyBitmaps. On each tick, the FrameAnimator's listener takes the head of that
 * queue as currentBitmap and moves the old frame to recycledBitmaps, whose bitmaps the decoder
 * reuses as decode targets. setData must run before the lifecycle callbacks, which read getData().
 * drawContent paints the current frame and the icon at positions taken from the theme's layout
 * params.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe
import java.util.concurrent.LinkedBlockingQueue

class LIView : BlView2 {
    private var appIcon: Drawable? = null

    private var showIcon: Boolean = true

    private var selected: Boolean = false

    /**
     * Set from data.lineThickness: 1 fits the frame to the view's width, 2 fits it to the view's
     * height, and any other value draws it at its pixel size.
     */
    private var scaleMode: Int = 0

    private var currentBitmap: Bitmap? = null
    private var frames: ArrayList<AnimationFrame> = arrayListOf()

    private var loaderTask: SafeAsyncTask<Any, Any, Any>? = null

    /**
     * Capacity 3: put() in loadFrames blocks while three decoded frames wait. offer() in
     * showNextFrame returns false and leaves the used bitmap unqueued when three are already held
     * for reuse.
     */
    private val readyBitmaps = LinkedBlockingQueue<Bitmap>(3)
    private val recycledBitmaps = LinkedBlockingQueue<Bitmap>(3)

    private val animator: FrameAnimator by lazy { FrameAnimator() }

    /**
     * Set from data.isPathHidden; true selects the split-frame drawing, with the icon layered
     * between the two halves.
     */
    private var centered: Boolean = true

    /**
     * Wrap-content placeholders until setData replaces all three. drawContent reads only their
     * margins and, for iconStyleParams, also width and height.
     */
    private var iconBgDefaultParams = ViewGroup.MarginLayoutParams(-2, -2)
    private var iconBgLandscapeParams = ViewGroup.MarginLayoutParams(-2, -2)
    private var iconStyleParams = ViewGroup.MarginLayoutParams(-2, -2)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Decodes frame 0 on the calling thread so there is something to draw before the loader fills
     * readyBitmaps; does nothing when the theme has no frames.
     */
    private fun loadFirstFrame() {
        if (frames.size > 0) {
            currentBitmap = getData().loadBitmap(frames[0].path)
        }
    }

    /**
     * If no decoded frame is ready, the tick is skipped and the current frame stays on screen.
     */
    private fun showNextFrame() {
        val bitmap = readyBitmaps.poll()
        if (bitmap != null) {
            if (currentBitmap != null) {
                recycledBitmaps.offer(currentBitmap!!)
            }
            currentBitmap = bitmap
            invalidate()
        }
    }

    /**
     * Recycles every bitmap the view holds, including the one on screen, so drawContent returns
     * early until a new frame arrives.
     */
    private fun recycleBitmaps() {
        for (bitmap in recycledBitmaps) {
            bitmap.recycle()
        }
        recycledBitmaps.clear()

        for (bitmap in readyBitmaps) {
            bitmap.recycle()
        }
        readyBitmaps.clear()

        currentBitmap?.recycle()
        currentBitmap = null
    }

    override fun onAttach() {
        // Starts only for a non-default theme with more than one frame. The isRunning check stops
        // a second call from launching a second loader task. A single-frame theme keeps showing
        // the bitmap from loadFirstFrame.
        if (!getData().isDefaultTheme && !animator.isRunning && frames.size > 1) {
            animator.setFrames(frames)
            animator.frameListener = { _, _ ->
                showNextFrame()
            }

            animator.start()
            loaderTask = SafeAsyncTask<Any, Any, Any>()
            loaderTask?.setBackgroundTask { task -> loadFrames(task) }
            loaderTask?.executeSafe()
        }
    }

    override fun onPause() {
        super.onPause()
        loadFirstFrame()
        onAttach()
    }

    /**
     * Stops the animation and the loader, then recycles all held bitmaps; a default theme runs
     * neither, so it returns first.
     */
    override fun onResume() {
        super.onResume()
        if (getData().isDefaultTheme) {
            return
        }

        animator.pause()
        loaderTask?.cancel(true)
        recycleBitmaps()
    }

    fun getAppIcon(): Drawable? {
        return this.appIcon
    }

    fun getShowIcon(): Boolean {
        return this.showIcon
    }

    fun setAppIcon(value: Drawable?) {
        this.appIcon = value
        // postInvalidate, unlike invalidate in setShowIcon, may be called off the UI thread.
        postInvalidate()
    }

    fun setShowIcon(value: Boolean) {
        this.showIcon = value
        invalidate()
    }

    override fun onVisibilityChanged(value: Boolean) {
        super.onVisibilityChanged(value)
        // When true, drawContent uses the landscape icon-background params instead of the default
        // ones.
        this.selected = value
        invalidate()
    }

    override fun setData(data: LiveThemeData) {
        super.setData(data)
        // Replacing these fields does not restart a running animation; loadFrames reads frames
        // afresh each time it indexes it.
        this.frames = data.cellLines
        this.centered = data.isPathHidden
        this.scaleMode = data.lineThickness
        this.iconBgDefaultParams = data.getLayoutParamsFor("anim_icon_bg_default")
        this.iconBgLandscapeParams = data.getLayoutParamsFor("anim_icon_bg_landscape")
        this.iconStyleParams = data.getLayoutParamsFor("anim_icon_style")
        postInvalidate()
    }

    override fun drawContent(canvas: Canvas) {
        // Nothing is drawn unless both a frame and an app icon are set.
        if (currentBitmap == null) return
        if (appIcon == null) return

        var iconBg = if (selected) iconBgLandscapeParams else iconBgDefaultParams

        if (centered) {
            // Right half of the frame goes behind the icon, left half is drawn over it.
            val bitmapWidth = currentBitmap?.width!! / 2
            val bitmapHeight = currentBitmap?.height!!
            // The frame is centred on the view centre shifted by the icon-background margins. In a
            // 1080-wide view with leftMargin 20 and rightMargin 0, bitmapCenterX is 540 + 20 =
            // 560.
            val bitmapCenterX = width/2 + iconBg.leftMargin - iconBg.rightMargin
            val bitmapCenterY = height/2 + iconBg.topMargin - iconBg.bottomMargin

            // For a 400×300 frame, bitmapWidth is 200, so this takes source columns 200 to 400 and
            // draws them as a 200×300 area around the centre.
            srcRect.set(bitmapWidth, 0, bitmapWidth*2, bitmapHeight)
            dstRect.set(
                    bitmapCenterX - bitmapWidth / 2,
                    bitmapCenterY - bitmapHeight / 2,
                    bitmapCenterX + bitmapWidth / 2,
                    bitmapCenterY + bitmapHeight / 2
            )
            canvas.drawBitmap(currentBitmap, srcRect, dstRect, bmpPaint)

            // The icon centre is offset from the frame centre by the icon-style margins. Its size
            // comes from those params' width and height, not from the drawable's intrinsic size.
            val iconCenterX = bitmapCenterX + iconStyleParams.leftMargin - iconStyleParams.rightMargin
            val iconCenterY = bitmapCenterY + iconStyleParams.topMargin - iconStyleParams.bottomMargin

            srcRect.set(0, 0, appIcon!!.intrinsicWidth, appIcon!!.intrinsicHeight)
            dstRect.set(
                    iconCenterX - iconStyleParams.width / 2,
                    iconCenterY - iconStyleParams.height / 2,
                    iconCenterX + iconStyleParams.width / 2,
                    iconCenterY + iconStyleParams.height / 2
            )

            appIcon!!.bounds = dstRect

            if (showIcon) {
                appIcon!!.draw(canvas)
            }

            srcRect.set(0, 0, bitmapWidth, bitmapHeight)
            dstRect.set(
                    bitmapCenterX - bitmapWidth / 2,
                    bitmapCenterY - bitmapHeight / 2,
                    bitmapCenterX + bitmapWidth / 2,
                    bitmapCenterY + bitmapHeight / 2
            )
            canvas.drawBitmap(currentBitmap, srcRect, dstRect, bmpPaint)
        } else {
            srcRect.set(0, 0, currentBitmap?.width!!, currentBitmap?.height!!)
            val bitmapCenterX = width/2 + iconBg.leftMargin - iconBg.rightMargin
            val bitmapCenterY = height/2 + iconBg.topMargin - iconBg.bottomMargin
            val halfWidth = currentBitmap!!.width * 0.5f
            val halfHeight = currentBitmap!!.height * 0.5f
            when {
                scaleMode == 1 -> {
                    // Example: a 540-wide frame in a 1080-wide view gives scale 2, so each side
                    // reaches 270 × 2 = 540 pixels from the centre; the height is scaled by the
                    // same factor.
                    val bitmapRelScale = this.width.toFloat() / currentBitmap!!.width

                    dstRect.left = bitmapCenterX - (halfWidth * bitmapRelScale).toInt()
                    dstRect.top = bitmapCenterY - (halfHeight * bitmapRelScale).toInt()
                    dstRect.right = bitmapCenterX + (halfWidth * bitmapRelScale).toInt()
                    dstRect.bottom = bitmapCenterY + (halfHeight * bitmapRelScale).toInt()

                    canvas.drawBitmap(currentBitmap, srcRect, dstRect, bmpPaint)
                }
                scaleMode == 2 -> {
                    // Same as mode 1, but scaled by the view's height, so the frame spans it
                    // vertically.
                    val bitmapRelScale = this.height.toFloat() / currentBitmap!!.height

                    dstRect.left = bitmapCenterX - (halfWidth * bitmapRelScale).toInt()
                    dstRect.top = bitmapCenterY - (halfHeight * bitmapRelScale).toInt()
                    dstRect.right = bitmapCenterX + (halfWidth * bitmapRelScale).toInt()
                    dstRect.bottom = bitmapCenterY + (halfHeight * bitmapRelScale).toInt()

                    canvas.drawBitmap(currentBitmap, srcRect, dstRect, bmpPaint)
                }
                else -> {
                    dstRect.left = bitmapCenterX - halfWidth.toInt()
                    dstRect.top = bitmapCenterY - halfHeight.toInt()
                    dstRect.right = bitmapCenterX + halfWidth.toInt()
                    dstRect.bottom = bitmapCenterY + halfHeight.toInt()

                    canvas.drawBitmap(currentBitmap, srcRect, dstRect, bmpPaint)
                }
            }

            val iconCenterX = bitmapCenterX + iconStyleParams.leftMargin - iconStyleParams.rightMargin
            val iconCenterY = bitmapCenterY + iconStyleParams.topMargin - iconStyleParams.bottomMargin

            srcRect.set(0, 0, appIcon!!.intrinsicWidth, appIcon!!.intrinsicHeight)
            dstRect.set(
                    iconCenterX - iconStyleParams.width / 2,
                    iconCenterY - iconStyleParams.height / 2,
                    iconCenterX + iconStyleParams.width / 2,
                    iconCenterY + iconStyleParams.height / 2
            )

            appIcon!!.bounds = dstRect

            if (showIcon) {
                appIcon!!.draw(canvas)
            }
        }
    }

    override fun onDetach() {
        // Unlike onResume, this empties both queues without recycling their bitmaps, and it keeps
        // currentBitmap.
        if (getData().isDefaultTheme) {
            return
        }

        animator.pause()
        loaderTask?.cancel(true)
        recycledBitmaps.clear()
        readyBitmaps.clear()
    }

    // Decodes the frames over and over, reusing recycled bitmaps, until the task is cancelled.
    private fun loadFrames(task: SafeAsyncTask<Any, Any, Any>) {
        while (!task.isCancelled) {
            val size = frames.size
            for (i in 0 until size) {
                if (task.isCancelled) {
                    break
                }

                val bitmap: Bitmap?
                val path = frames[i].path

                val options = BitmapFactory.Options().apply {
                    // inMutable lets each decoded frame serve later as an inBitmap target;
                    // inSampleSize 1 decodes at full size.
                    inMutable = true
                    inSampleSize = 1
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }

                // A frame already shown becomes the decode target; when none is free, options
                // carry no inBitmap.
                val reuse = recycledBitmaps.poll()
                if (reuse != null) {
                    options.inBitmap = reuse
                }

                bitmap = getData().loadBitmap(path, options)
                // A frame decoded after cancellation is dropped rather than queued.
                if (task.isCancelled) {
                    break
                }

                if (bitmap != null) {
                    // Blocks while three frames wait, which paces decoding to the animator's
                    // display rate.
                    readyBitmaps.put(bitmap)
                }
            }
        }
    }
}
