/*
 * Draws the current frame of an animated GIF that a GifFrameLoader decodes, scaled into width by
 * height by fit-center or center-crop. start, stop and setVisible decide whether the loader runs:
 * a start made while hidden is remembered and resumes once the drawable is shown again. The loader
 * calls onFrameReady for each new frame, which redraws and counts completed loops against
 * loopCount. The loader is built lazily with the size at first use, so later setSize calls change
 * the drawing but not the loader's cache keys.
 */
package image.gif

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.bumptech.glide.gifdecoder.GifDecoder

class GifDrawable(
    private val decoder: GifDecoder,
    private val gifId: String,
    private var width: Int,
    private var height: Int
) : Drawable(), GifFrameLoader.FrameListener {

    /**
     * Built on first access with the width and height of that moment; setSize afterwards does not
     * reach the loader.
     */
    private val frameLoader: GifFrameLoader by lazy {
        GifFrameLoader(decoder, gifId, width, height)
    }
    private val paint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG) }
    var callback: FrameCallback? = null

    private var loopCount = -1 // Loop forever.

    private val matrix = Matrix()
    /**
     * 1 selects fit-center in draw; any other value, including the default 0, selects center crop.
     */
    private var scaleType = 0

    /**
     * Remembers a start() call so that setVisible(true, false) can resume playback later; stop()
     * clears it.
     */
    private var startRequested: Boolean = false

    // True if the GifDrawable is visible. This means that it will either be animating or in a
    // certain position
    private var visible = true

    // True if the GifDrawable is currently animating.
    private var running: Boolean = false

    // True once the animation has been marked finished. It can only be stopped.
    private var finished: Boolean = false

    // Number of loops the gif has completed. While it is less than loopCount, the animation
    // continues.
    private var completedLoops: Int = 0

    private val sourceRect = RectF()
    private val destRect = RectF()

    override fun draw(canvas: Canvas) {
        // Null until the loader has delivered a frame, in which case nothing is drawn.
        var crBitmap = frameLoader.getCurrentFrame()
        crBitmap?.also { bitmap ->
            if (scaleType == 1) { // fit center
                sourceRect.set(0f, 0f, bitmap.width * 1f, bitmap.height * 1f)
                destRect.set(0f, 0f, width * 1f, height * 1f)
                matrix.reset()
                // CENTER keeps the aspect ratio and centres the result, e.g. a 200x100 bitmap into
                // 100x100 gets scale 0.5 and a 25 px vertical offset.
                matrix.setRectToRect(sourceRect, destRect, Matrix.ScaleToFit.CENTER)
                canvas.drawBitmap(bitmap, matrix, paint)
            } else {
                // center crop
                val scale: Float
                var dx = 0f
                var dy = 0f
                // Cross-multiplying compares aspect ratios without division. Example: a 200x100
                // bitmap into 100x100 gives 200*100 > 100*100, so scale = 1 and dx = (100 - 200) *
                // 0.5 = -50, cropping 50 px from each side.
                if (bitmap.width * height > width * bitmap.height) {
                    scale = height.toFloat() / bitmap.height.toFloat()
                    dx = (width.toFloat() - bitmap.width.toFloat() * scale) * 0.5f
                } else {
                    // Bitmap is relatively taller (or equal), so it is scaled to the width and dy
                    // is zero or negative, cropping top and bottom.
                    scale = width.toFloat() / bitmap.width.toFloat()
                    dy = (height.toFloat() - bitmap.height.toFloat() * scale) * 0.5f
                }
                matrix.reset()
                matrix.setScale(scale, scale)
                // postTranslate runs after the scale, so dx and dy are in destination pixels.
                matrix.postTranslate((dx), (dy))
                canvas.drawBitmap(bitmap, matrix, paint)
            }
        }
    }

    // Marks the animation finished and cancels frame loading; ignored while visible.
    fun markFinished() {
        if (visible) {
            return
        }

        finished = true
        frameLoader.cancel()
    }

    fun start() {
        startRequested = true
        // Each explicit start counts loops from zero again.
        resetLoopCount()
        if (visible) {
            startRunning()
        }
    }

    fun stop() {
        startRequested = false
        // frameLoader.stop also drops the listener, so no further onFrameReady reaches this
        // drawable.
        stopRunning()
    }

    private fun resetLoopCount() {
        completedLoops = 0
    }

    fun setScaleType(type: Int) {
        scaleType = type
    }

    fun setSize(w: Int, h: Int) {
        // Redraws only when the size actually changes.
        if (w != width || h != height) {
            this.width = w
            this.height = h
            invalidateSelf()
        }
    }

    override fun onFrameReady() {
        invalidateSelf()
        val currentIndex = getCurrentFrameIndex()
        // A loop counts when the frame just shown is the last index; getCurrentFrameIndex falls
        // back to 0 if the decoder throws.
        if (currentIndex == getFrameCount() - 1) {
            completedLoops++
        }
        if (loopCount != -1 && completedLoops >= loopCount) {
            stop()
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }

    fun getFrameCount(): Int {
        return frameLoader.getFrameCount()
    }

    fun getCurrentFrameIndex(): Int {
        return frameLoader.getCurrentFrameIndex()
    }

    fun getByteSize(): Int {
        return decoder.byteSize
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        this.visible = visible
        // Three cases: shown with restart does a full start with loop reset; hidden stops running
        // but keeps startRequested; shown without restart resumes only if a start was requested.
        if (visible && restart) {
            this.start()
        } else if (visible.not()) {
            stopRunning()
        } else if (startRequested) {
            startRunning()
        }
        return super.setVisible(visible, restart)
    }

    private fun startRunning() {
        // A finished animation is not restarted; the callback is told it has ended instead.
        if (finished) {
            callback?.onAnimationEnd()
        } else if (!running) {
            running = true
            frameLoader.startWithListener(this)
            invalidateSelf()
        }
    }

    private fun stopRunning() {
        running = false
        frameLoader.stop()
    }

    interface FrameCallback {
        fun onAnimationEnd()
    }
}
