/*
 * Decodes GIF frames one at a time, pacing them on the main thread by each frame's delay and
 * decoding on a worker pool, with frames cached in ImageManager under a key of id, size and frame
 * index. One cycle goes scheduleNextFrame, handler message 10, loadFrame, then either a cache hit
 * or decodeNextFrame on a worker, and finally setCurrentFrame on the main thread, which notifies
 * the listener and schedules the next frame. loading keeps at most one frame in flight, running
 * gates scheduling, and cancelled stops decoding.
 */
package image.gif

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.bumptech.glide.gifdecoder.GifDecoder
import app.imageloader.ImageManager

/**
 * A class for loading and displaying a single frame in an animated GIF.
 */
class GifFrameLoader(
    private val decoder: GifDecoder,
    private val gifId: String,
    private val width: Int,
    private val height: Int
) {
    interface FrameListener {
        fun onFrameReady()
    }

    private var running: Boolean = false
    /**
     * Set when the decoder advances and cleared in setCurrentFrame or after a null frame; while
     * set, no other frame is scheduled.
     */
    private var loading: Boolean = false
    private var needsRewind: Boolean = false
    /**
     * Written in cancel and read in decodeNextFrame on a worker thread; volatile makes the write
     * visible there.
     */
    @Volatile
    private var cancelled: Boolean = false
    /**
     * Milliseconds the last worker decode took, subtracted from the next frame delay; reset to 0
     * after a cache hit.
     */
    private var lastDecodeTime: Long = 0
    private var currentFrame: Bitmap? = null
    private var listener: FrameListener? = null
    /**
     * Runs on the main looper; throwables are printed and swallowed so one failing frame does not
     * crash the app, and returning true marks the message handled.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        try {
            handleMessage2(msg)
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        true
    }

    fun cancel() {
        cancelled = true
        // Same lock as the synchronized decodeNextFrame, so the decoder is not cleared in the
        // middle of a decode.
        synchronized(this) {
            decoder.clear()
        }
        pause()
        // Drops any pending message 10, so no queued frame loads after cancelling.
        handler.removeCallbacksAndMessages(null)
    }

    @MainThread
    private fun setCurrentFrame(frame: Bitmap?) {
        loading = false
        currentFrame = frame
        listener?.also {
            it.onFrameReady()
        }
        // A single-frame GIF is shown once and never rescheduled.
        if (getFrameCount() > 1) {
            scheduleNextFrame()
        }
    }

    fun getCurrentFrame(): Bitmap? {
        return currentFrame
    }

    fun getCurrentFrameIndex(): Int {
        var ret = 0
        try {
            ret = decoder.currentFrameIndex
        } catch (th: Throwable) {
        }
        return ret
    }

    fun getFrameCount(): Int {
        // Defaults to 1, so a decoder that throws is treated as a still image.
        var ret = 1
        try {
            ret = decoder.frameCount
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return ret
    }

    fun start() {
        if (running) {
            return
        }
        running = true
        cancelled = false
        // Multi-frame GIFs wait for the first frame delay; a single frame loads at once.
        if (getFrameCount() > 1) {
            scheduleNextFrame()
        } else {
            startDecoding()
        }
    }

    fun pause() {
        running = false
    }

    fun stop() {
        listener = null
        pause()
    }

    private fun handleMessage2(msg: Message) {
        when (msg.what) {
            10 -> loadFrame()
        }
    }

    private fun getCacheKey(): String {
        // Read after decoder.advance, so the index names the frame about to be shown, e.g.
        // "cat_100x100_3".
        return "$gifId" + "_${width}x${height}_${decoder.currentFrameIndex}"
    }

    private fun loadFrame() {
        val key = getCacheKey()
        val fromCache = ImageManager.getBitmap(key)
        if (fromCache != null) {
            // A cache hit cost no decode time, so the following delay is not shortened.
            lastDecodeTime = 0
            setCurrentFrame(fromCache)
        } else {
            ImageManager.runOnGifThreadPool {
                decodeNextFrame()
            }
        }
    }

    private fun startDecoding() {
        if (running.not() || loading) {
            return
        }
        loading = true
        decoder.advance()
        loadFrame()
    }

    private fun scheduleNextFrame() {
        if (running.not() || loading) {
            return
        }
        if (needsRewind) {
            decoder.resetFrameIndex()
            needsRewind = false
        }

        loading = true
        decoder.advance()
        // The delay is reduced by the previous decode time, e.g. nextDelay 100 and lastDecodeTime
        // 30 fire 70 ms later; if decoding took longer than the delay, the message is due at once.
        val delay = decoder.nextDelay - lastDecodeTime
        val targetTime = SystemClock.uptimeMillis() + delay
        handler.sendEmptyMessageAtTime(10, targetTime)
    }

    @Synchronized
    @WorkerThread
    private fun decodeNextFrame() {
        if (cancelled) {
            return
        }
        val t = System.currentTimeMillis()
        val next = decoder.nextFrame
        if (next == null) {
            // Clearing loading and rescheduling go back to the main thread, where setCurrentFrame
            // also touches them.
            ImageManager.runOnMainThread {
                loading = false
                if (getFrameCount() > 1) {
                    scheduleNextFrame()
                }
            }
            return
        }
        // Decode time is measured only for successful frames; a null frame clears loading and moves on.
        lastDecodeTime = System.currentTimeMillis() - t
        val key = getCacheKey()
        // Stored under the key loadFrame looks up, so later loops reuse the frame without
        // decoding.
        ImageManager.putBitmap(key, next)
        ImageManager.runOnMainThread {
            setCurrentFrame(next)
        }
    }

    fun startWithListener(callback: FrameListener) {
        // The listener is kept even when cancelled, though nothing is started.
        this.listener = callback
        if (cancelled) {
            return
        }
        // pause clears running so that start() below is not skipped by its own guard.
        pause()
        // Rewind the decoder before the next scheduled frame.
        needsRewind = true
        start()
    }
}
