/*
 * Steps through a list of frames on a Handler, holding each for its duration and reporting it to
 * frameListener. Playback runs forward or in reverse, and at the end either wraps around when loop
 * is set or stops and calls onFinished. The Handler binds to the looper of the thread that creates
 * the animator, so ticks run on that thread.
 */
package com.elnonor.applock.kernel.animation

import android.os.Handler

class FrameAnimator : Runnable {

    val frames = ArrayList<AnimationFrame>()
    private val handler = Handler()
    private var index = 0
    var frameListener: ((Int, AnimationFrame) -> Unit)? = null
    var onFinished: (() -> Unit)? = null
    var loop = true
    var reverse = false
    var isRunning = false
        private set

    /**
     * Stops first so no pending tick reads the list while it is being replaced.
     */
    fun setFrames(newFrames: ArrayList<AnimationFrame>) {
        stop()

        frames.clear()
        frames.addAll(newFrames)
    }

    fun start() {
        // An empty list leaves the animator stopped, since showFrame would index out of range.
        if (frames.isEmpty()) return

        stop()
        isRunning = true

        if (reverse) {
            showFrame(frames.size - 1)
        } else {
            showFrame(0)
        }
    }

    fun stop() {
        isRunning = false
        handler.removeCallbacks(this)
        // Clears every pending callback on this handler, not only this runnable.
        handler.removeCallbacksAndMessages(null)
    }

    fun pause() {
        stop()
    }

    fun finish() {
        stop()
        onFinished?.invoke()
    }

    override fun run() {
        if (reverse) {
            index--
            if (index < 0) {
                // With three frames in reverse, index goes 0 to -1, resets to 2 and, if looping,
                // shows frame 2 again.
                index = frames.size - 1
                if (loop) {
                    showFrame(frames.size - 1)
                } else {
                    finish()
                }
            } else {
                showFrame(index)
            }
        } else {
            index++
            if (index > frames.size - 1) {
                // With three frames forward, index goes 2 to 3, resets to 0 and either shows frame
                // 0 or finishes.
                index = 0
                if (loop) {
                    showFrame(index)
                } else {
                    finish()
                }
            } else {
                showFrame(index)
            }
        }
    }

    private fun showFrame(index: Int) {
        val frame = frames[index]
        this.index = index
        // The next tick is posted before the listener runs, so a listener exception does not break
        // the chain.
        handler.postDelayed(this, frame.duration)
        try {
            frameListener?.invoke(index, frame)
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }
}
