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

/**
 * Base for frame-by-frame animation. A background task decodes frames into a small queue and the
 * UI side takes them out one at a time.
 */
abstract class FrameLoader(view: BlView, data: LiveThemeData) {

    // variables -----------------------------------------------------------------------------------
    private val view: BlView
    private val data: LiveThemeData
    private var frames = ArrayList<AnimationFrame>()
    private var task: SafeAsyncTask<Any, Any, Any>? = null

    private var currentBitmap: Bitmap? = null // the currently showing bitmap

    private val TAG: String by lazy { getSimpleNameSafe() }
    private var visible: Boolean = false

    // read/write the bitmap queue with the background thread
    protected val frameQueue: LinkedBlockingQueue<Bitmap> by lazy { LinkedBlockingQueue<Bitmap>(2) }
    /**
     * Bitmaps that are no longer shown wait here. offer() drops a bitmap when the queue is full,
     * so at most two are kept for reuse.
     */
    protected val reuseQueue: LinkedBlockingQueue<Bitmap> by lazy { LinkedBlockingQueue<Bitmap>(2) }

    protected val animator: FrameAnimator by lazy { FrameAnimator() }
    //-------------------------------------------------------------------------------------

    init {
        val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        val src = Rect()
        val dst = Rect()
        this.view = view
        this.data = data
        // The initial visible flag comes from the landscape state, so the first frame set matches
        // the current orientation.
        visible = AppLockHelper.isLandscapeNow(view.context)
        loadFrames()
    }

    private fun loadFrames() {
        // Tactile data always loads the set for false, so the visible flag only picks frames for
        // non-tactile data.
        frames = if (data.isTactile) data.patternLines(false) else data.patternLines(visible)
    }

    // Getter / Setter
    protected fun getData(): LiveThemeData {
        return data
    }

    protected fun getFrames(): ArrayList<AnimationFrame> {
        return frames
    }

    protected fun getTask(): SafeAsyncTask<Any, Any, Any>? {
        return task
    }

    protected fun setTask(task: SafeAsyncTask<Any, Any, Any>?) {
        this.task = task
    }

    protected fun getView(): BlView {
        return view
    }

    protected fun isVisible(): Boolean {
        return visible
    }

    // Method --------------------------------------------------------------------------------------
    /**
     * Get the next frame from the queue and show it
     */
    protected fun showNextFrame() {
        // poll() does not block. With no frame ready, the current bitmap stays on screen.
        val bitmap = frameQueue.poll()
        if (bitmap != null) {
            // hand the old bitmap back for reuse
            currentBitmap?.let { reuseQueue.offer(it) }
            // current bitmap reset
            currentBitmap = bitmap
            if (data.isTactile) {
                view.setForegroundBitmap(currentBitmap, visible)
            } else {
                view.setForegroundBitmap(currentBitmap)
            }
        }
    }

    /**
     * Background task: load bitmap data from files and add to the frameQueue
     * reuseQueue: The original bitmap that can be reused
     * @param[task] the background task that call this function
     */
    protected fun decodeFrames(task: SafeAsyncTask<Any, Any, Any>) {
        // The frame list is replayed from the start until the task is cancelled, so the animation
        // loops.
        while (!task.isCancelled) {
            var i = 0
            val frameSize = frames.size
            while (i < frameSize && !task.isCancelled) {
                // get the bitmap data from file
                val filepath = frames[i].path

                val options = BitmapFactory.Options()
                options.inMutable = true
                options.inSampleSize = 1
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                // A reused bitmap is decoded into as inBitmap, which avoids a new allocation per
                // frame. With none free, the decode allocates a fresh bitmap.
                val reuseBitmap = reuseQueue.poll()
                if (reuseBitmap != null) {
                    options.inBitmap = reuseBitmap // reuse the original bitmap
                }
                // load the bitmap, reused the bitmap in the reuseQueue
                val bitmap = data.loadBitmap(filepath, options)
                // A frame decoded after cancellation is dropped without being queued.
                if (task.isCancelled) break

                // add bitmap to the frameQueue (This queue can only store 2 bmps)
                if (null != bitmap) {
                    // A frame that fails to load (null) is skipped and the index still advances.
                    frameQueue.put(bitmap)
                }
                ++i
            } // for
        } // while
    }

    /**
     * release the resource used for loading data
     * @param[firstFrameToo] whether the currently shown bitmap is released too
     */
    open fun release(firstFrameToo: Boolean = true) {
        // Queued bitmaps are recycled, and the queues cleared, so they are not shown or reused
        // afterwards.
        for (b in reuseQueue) {
            b.recycle()
        }
        reuseQueue.clear()
        for (b in frameQueue) {
            b.recycle()
        }
        frameQueue.clear()

        // release the currently shown bitmap as well
        if (firstFrameToo) {
            // Only done when asked, because the view may still be drawing this bitmap.
            currentBitmap?.recycle()
            currentBitmap = null
        }
    }

    /**
     * Set the visibility and reload the frames
     */
    open fun setVisible(visible: Boolean) {
        this.visible = visible
        this.onHide()
        // Passing false keeps the bitmap on screen while the frame list is swapped.
        release(false)
        loadFrames() // must reload data
        onShow()
    }

    abstract fun draw(canvas: Canvas)
    abstract fun onHide()
    abstract fun onShow()
    abstract fun start()
    abstract fun stop()

    companion object
}
