/*
 * Loads a GIF for a MediaModel. It is shown as an animated GifDrawable when the file has more than
 * one frame and as a plain bitmap otherwise. load checks the animation cache under cacheKey, then
 * the bitmap cache under id, and only then queues the task. decode parses the header, picks a
 * sample size and passes the drawable to cacheAndDeliver, which caches it and posts the callback
 * to the main thread. Thumbnail and full-size requests share id but not cacheKey.
 */
package app.image.load

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.device.BitmapUtils
import app.io.FileHelper
import app.imageloader.ImageManager
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.GifHeaderParser
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import image.gif.FrameDecoder
import image.gif.GifDrawable
import image.request.ResourceCallback

class GifTask(ctx: Context, private val model: MediaModel, private val useThumbnail: Boolean) : BaseImageTask(ctx) {

    // Thumbnail and full-size animations are cached under separate keys
    private val cacheKey: String
        get() = id + if (useThumbnail) "_thumb" else "origin"

    override val id: String
        get() = model.id + "_image"

    /**
     * Overrides the base load so the drawable cache is checked first. A cached GifDrawable is
     * resized to the new request's size before it is returned.
     */
    override fun load(width: Int, height: Int, callback: ResourceCallback<Drawable>) {
        if (shouldStop()) {
            return
        }
        val cachedResource = ImageManager.getCachedResource(cacheKey)
        if (cachedResource != null) {
            cachedResource.setSize(width, height)
            callback.onResourceReady(DrawableResource(cachedResource), true)
            return
        }
        // Single-frame GIFs are cached by deliverBitmap under id rather than cacheKey, so this
        // lookup finds them.
        val cachedBitmap = ImageManager.getBitmap(id)
        if (cachedBitmap != null) {
            callback.onResourceReady(DrawableResource(BitmapDrawable(context.resources, cachedBitmap)), true)
            return
        }
        this.callback = callback
        this.width = width
        this.height = height
        ImageManager.runOnThreadPool(this)
    }

    override fun decode() {
        if (shouldStop()) {
            return
        }
        // If the file can't be read into a buffer, nothing is delivered.
        val buffer = FileHelper.readFileToByteBuffer(model.path)
        if (buffer != null) {
            val gifParser = GifHeaderParser()
            gifParser.setData(buffer)
            val gifHeader = gifParser.parseHeader()
            // A single-frame GIF is shown as a plain bitmap
            if (gifHeader.getNumFrames() == 1) {
                BitmapUtils.decodeFile(model.path, width, height)?.let { deliverBitmap(it) }
                return
            }
            // A second check after header parsing lets a cancel that arrived meanwhile skip
            // building the decoder.
            if (shouldStop()) {
                return
            }
            if (useThumbnail) {
                // The sample size is computed from the GIF's own size against the larger requested
                // side; for example, a 300x200 request targets 300. The limit passed for
                // thumbnails is half the full-size one.
                val sampleSize = BitmapUtils.calculateSampleSize(gifHeader.getWidth(), gifHeader.getHeight(), if (width > height) width else height, 524288)
                // A fresh buffer is read for the decoder instead of reusing the one given to the
                // header parser.
                val buffer2 = FileHelper.readFileToByteBuffer(model.path)
                if (buffer2 != null) {
                    cacheAndDeliver(GifDrawable(StandardGifDecoder(FrameDecoder(), gifHeader, buffer2, sampleSize), model.id, width, height))
                }
                return
            }
            val sampleSize = BitmapUtils.calculateSampleSize(gifHeader.getWidth(), gifHeader.getHeight(), if (width > height) width else height, 1048576)
            val buffer3 = FileHelper.readFileToByteBuffer(model.path)
            if (buffer3 != null) {
                val gifDecoder = StandardGifDecoder(FrameDecoder(), gifHeader, buffer3, sampleSize)
                val gifDrawable = GifDrawable(gifDecoder, model.id, width, height)
                // Only the full-size drawable gets scale type 1; thumbnails keep the GifDrawable
                // default.
                gifDrawable.setScaleType(1)
                cacheAndDeliver(gifDrawable)
            }
        }
    }

    private fun cacheAndDeliver(drawable: GifDrawable) {
        // A cancelled task neither caches nor delivers the drawable.
        if (isCancelled) {
            return
        }
        ImageManager.putResource(cacheKey, drawable)
        ImageManager.runOnMainThread { callback?.onResourceReady(DrawableResource(drawable), false) }
    }
}
