/*
 * Shows a theme's pattern bitmap as the view background and plays its frames through the inherited
 * animator, with decoding done by a background task. onShow sets the background and then calls
 * stop(), which is where playback and decoding begin; start() and onHide pause the animator and
 * cancel the decode task. Default themes skip all animation work.
 */
package com.elnonor.applock.kernel.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe

/**
 * Bitmap technique animator.
 */
class BlBitmapAnimator(view: BlView, data: LiveThemeData) : FrameLoader(view, data) {

    private var bitmap: Bitmap? = null

    private fun loadFrames() {
        // Set background
        bitmap = getData().patternBitmap(isVisible())
        // When the state-specific bitmap is missing, tactile themes fall back to the hidden-state
        // bitmap and rotate it while visible; non-tactile themes leave the background unchanged.
        bitmap.let { bitmap ->
            if (bitmap != null) {
                getView().setBackgroundBitmap(bitmap)
            } else if (getData().isTactile) {
                // Fall back to the bitmap for the hidden state
                this.bitmap = getData().patternBitmap(false)
                getView().setBackgroundBitmap(this.bitmap, rotate = isVisible())
            }
        }
    }

    override fun onShow() {
        loadFrames()
        stop()
    }

    override fun onHide() {
        if (getData().isDefaultTheme) return

        animator.pause()

        // Cancel decode frame task
        getTask()?.cancel(true)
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
        if (getData().isDefaultTheme) return

        // Pause animation
        animator.pause()

        // Cancel decode frame task
        getTask()?.cancel(true)

        // Dropping queued bitmaps here discards frames decoded before the pause.
        reuseQueue.clear()
        frameQueue.clear()
    }

    override fun stop() {
        // Nothing starts for a default theme, while already running, or with one frame or none,
        // since a single frame needs no stepping.
        if (getData().isDefaultTheme || animator.isRunning || getFrames().size <= 1) return

        animator.setFrames(newFrames = getFrames())
        // Each animator tick moves on to the next decoded frame.
        animator.frameListener = { _, _ ->
            showNextFrame()
        }
        animator.start()

        // Start decode frame image
        setTask(SafeAsyncTask<Any, Any, Any>().apply {
            // Decoding runs off the main thread for as long as the task is not cancelled.
            setBackgroundTask { decodeFrames(it) }
        })
        getTask()?.executeSafe()
    }
}
