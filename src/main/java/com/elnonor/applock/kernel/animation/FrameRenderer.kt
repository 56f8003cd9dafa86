/*
 * Base for renderers that stream decoded frame bitmaps into a WBlView. decodeFrames runs on a
 * background task and decodes frames in order into frameQueue, reusing bitmaps from reuseQueue as
 * decode targets. On the display side, advanceFrame takes the next ready bitmap, returns the
 * previous one to reuseQueue and sets the new one on the view. The enabled flag starts from
 * whether the device is in landscape, chooses the frame set and, with a cache, turns on rotation.
 * Subclasses supply animation control, drawing, refresh and teardown.
 */
package com.elnonor.applock.kernel.animation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import app.android.extensions.getSimpleNameSafe
import app.android.extensions.SafeAsyncTask
import com.elnonor.applock.util.AppLockHelper
import java.util.concurrent.LinkedBlockingQueue

abstract class FrameRenderer(
    private val view: WBlView,
    protected val data: WallAnimThemeData
) {

    private val TAG by lazy { getSimpleNameSafe() }

    private var enabled = false

    private var currentBitmap: Bitmap? = null
    protected var currentTask: SafeAsyncTask<Any?, Any?, Any?>? = null
    protected var frames = ArrayList<AnimationFrame>()
        private set
    /**
     * Capacity two caps decoded frames in memory; put blocks the decoder until advanceFrame takes
     * one.
     */
    protected val frameQueue by lazy { LinkedBlockingQueue<Bitmap>(2) }
    /**
     * offer does not block, so a full queue rejects the returned bitmap.
     */
    protected val reuseQueue by lazy { LinkedBlockingQueue<Bitmap>(2) }
    protected val animator by lazy { FrameAnimator() }

    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val srcRect = Rect()
    private val dstRect = Rect()

    companion object {}

    init {
        enabled = AppLockHelper.isLandscapeNow(view.context)
        reloadFrames()
    }

    private fun reloadFrames() {
        // With a cache the unrotated entries are always loaded, since rotation is applied at
        // display time instead.
        frames = data.getEntries(if (data.hasCache()) false else enabled)
    }

    // -- Public methods

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled

        // Animation stops before queues are emptied, and the shown bitmap is kept so the view
        // still has an image.
        stopAnimation()
        release(recycleCurrent = false)
        reloadFrames()
        refresh()
    }

    // -- Bitmap methods

    protected fun advanceFrame() {
        // When no decoded frame is ready, poll returns null and the current image stays.
        frameQueue.poll()?.let {
            currentBitmap?.let { reuseQueue.offer(it) }
            currentBitmap = it

            if (data.hasCache()) {
                view.setImage(it, isRotating = enabled)
            } else {
                view.setImage(it)
            }
        }
    }

    protected fun decodeFrames(task: SafeAsyncTask<Any?, Any?, Any?>) {
        // The outer loop restarts from the first frame, so decoding cycles until the task is
        // cancelled.
        while (!task.isCancelled) {
            val frameSize = frames.size
            for (j in 0 until frameSize) {
                if (task.isCancelled) break

                val frame = frames[j]

                val options = BitmapFactory.Options().apply {
                    inMutable = true
                    inSampleSize = 1
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                // A returned bitmap is decoded into directly as inBitmap, which needs inMutable
                // set above.
                reuseQueue.poll()?.let { options.inBitmap = it }

                val bitmap: Bitmap? = data.loadBitmap(frame.path, options)

                // Checked again after the decode so a cancelled task queues nothing more.
                if (task.isCancelled) break

                // A frame that fails to load is skipped.
                bitmap?.let { frameQueue.put(it) }
            }
        }
    }

    open fun release(recycleCurrent: Boolean = true) {
        reuseQueue.forEach { it.recycle() }
        reuseQueue.clear()

        frameQueue.forEach { it.recycle() }
        frameQueue.clear()

        if (recycleCurrent) {
            currentBitmap?.recycle()
            currentBitmap = null
        }
    }

    // -- Animation methods

    abstract fun startAnimation()

    abstract fun stopAnimation()

    // -- Drawing methods

    abstract fun draw(canvas: Canvas)

    abstract fun refresh()

    abstract fun destroy()
}
