package com.elnonor.applock.kernel.animation

import android.graphics.Canvas
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe

class AsyncFrameLoader(view: WBlView, data: WallAnimThemeData) : FrameRenderer(view, data) {

    // Method --------------------------------------------------------------------------------------


    // override
    override fun draw(canvas: Canvas) {
    }
    override fun destroy() {
        // Default data never runs the animation, so there is nothing to cancel.
        if (data.isDefault()) return  // if default, don't need running
        animator.pause()
        currentTask?.cancel(true)
        // drop all the queued frames
        reuseQueue.clear()
        frameQueue.clear()
    }

    override fun startAnimation() {
        // If there is only one frame, do nothing
        if (data.isDefault() || animator.isRunning) return
        // A single frame needs no animator or decoder.
        if (frames.size <= 1) return

        // start get frame from frameQueue (add frames to the queue is executed by decodeFrames())
        animator.setFrames(frames)
        // Each animator tick pulls the next decoded frame from frameQueue.
        animator.frameListener = { _, _ -> advanceFrame() }
        animator.start()

        // start load the frames
        currentTask = SafeAsyncTask<Any?, Any?, Any?>()
        currentTask?.setBackgroundTask({ t -> decodeFrames(t)})
        // run it in the background
        currentTask?.executeSafe()
    }

    override fun stopAnimation() {
        if (data.isDefault()) return
        // stop animation
        animator.pause()
        // Cancelling ends the decodeFrames loop, which checks isCancelled.
        currentTask?.cancel(true)
    }

    override fun refresh() {
        reloadFrames()
        startAnimation()
    }

    private fun reloadFrames() {
    }

    override fun release(releaseFirstFrame: Boolean) {
        super.release(releaseFirstFrame)
    }

}
