package com.elnonor.applock.kernel.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe

/**
 * Bitmap technique animator.
 */
class BlBitmapAnimator(view: BlView, data: AnimationData) : FrameLoader(view, data) {

    private var bitmap: Bitmap? = null

    /**
     * Sets the background for the current visibility. Tactile data falls back to the hidden-state
     * pattern, marked pending while visible.
     */
    private fun loadFrames() {
        // Set background
        bitmap = data.getPatternBitmap(isVisible = isVisible)
        bitmap.let { bitmap ->
            if (bitmap != null) {
                view.setBackgroundBitmap(bitmap)
            } else if (data.isTactile) {
                // Fall back to the bitmap for the hidden state
                this.bitmap = data.getPatternBitmap(isVisible = false)
                view.setBackgroundBitmap(this.bitmap, pending = isVisible)
            }
        }
    }

    override fun onShow() {
        loadFrames()
        // Here stop() is what starts the animation and the decode task.
        stop()
    }

    override fun onHide() {
        if (data.isDefaultTheme) return

        animator.pause()

        // Cancel decode frame task
        task?.cancel(true)
    }

    override fun release(recycleBitmaps: Boolean) {
        super.release(recycleBitmaps)
        if (recycleBitmaps) {
            bitmap?.recycle()
            bitmap = null
        }
    }

    override fun draw(canvas: Canvas) {
    }

    override fun start() {
        if (data.isDefaultTheme) return

        // Pause animation
        animator.pause()

        // Cancel decode frame task
        task?.cancel(true)

        // The queues are cleared without recycling, so their bitmaps are left for the garbage
        // collector.
        reuseQueue.clear()
        frameQueue.clear()
    }

    override fun stop() {
        // A single frame or none needs no animation, and a running animator is not restarted.
        if (data.isDefaultTheme || animator.isRunning || frames.size <= 1) return

        animator.setFrames(newFrames = frames)
        // Each animator tick shows the next decoded frame, which is skipped if decoding has not
        // caught up.
        animator.frameListener = { _, _ ->
            showNextFrame()
        }
        animator.start()

        // Start decode frame image
        task = SafeAsyncTask<Any?, Any?, Any?>().apply {
            setBackgroundTask { decodeFrames(taskSelf = it) }
        }
        task?.executeSafe()
    }
}
