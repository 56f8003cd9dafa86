/*
 * Shared base for the image loaders. load checks the bitmap cache under id and answers at once on
 * a hit; otherwise it stores the size and callback and queues itself on the thread pool, where run
 * calls the subclass's decode. Subclasses deliver through deliverBitmap, which caches the bitmap
 * and posts the callback to the main thread. Cancelling sets a one-way flag that is checked before
 * decoding and again before delivery.
 */
package app.image.load

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.android.extensions.ContextUtils
import app.device.BitmapUtils
import app.imageloader.ImageManager
import image.request.Fetcher
import image.request.ResourceCallback

abstract class BaseImageTask(protected val context: Context) : Fetcher<Drawable>, Runnable {
    /**
     * Set only in load, just before the task is queued, so the posted delivery in deliverBitmap
     * does nothing if load never ran.
     */
    protected var callback: ResourceCallback<Drawable>? = null
    protected var width: Int = 0
    protected var height: Int = 0
    private var cancelled: Boolean = false

    protected val isCancelled: Boolean
        get() = this.cancelled

    override fun cancel() {
        this.cancelled = true
    }

    /**
     * Exceptions from decode are printed and swallowed, so a failed decode never reaches the
     * callback.
     */
    final override fun run() {
        if (shouldStop()) {
            return
        }
        try {
            decode()
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    override fun load(width: Int, height: Int, callback: ResourceCallback<Drawable>) {
        if (shouldStop()) {
            return
        }
        val cachedBitmap = ImageManager.getBitmap(id)
        if (cachedBitmap != null) {
            // On a cache hit the answer is given on the caller's thread with true as the second
            // argument, and no task is queued.
            callback.onResourceReady(DrawableResource(BitmapDrawable(context.resources, cachedBitmap)), true)
            return
        }
        // These must be set before queuing, because decode reads width and height on the pool
        // thread.
        this.callback = callback
        this.width = width
        this.height = height
        ImageManager.runOnThreadPool(this)
    }

    protected fun shouldStop(): Boolean {
        return this.cancelled || ContextUtils.isActivityInvalidated(context)
    }

    protected abstract val id: String

    protected abstract fun decode()

    protected open fun deliverBitmap(bitmap: Bitmap) {
        if (this.cancelled) {
            return
        }
        ImageManager.putBitmap(id, bitmap)
        val drawable = BitmapDrawable(context.resources, bitmap)
        ImageManager.runOnMainThread {
            callback?.onResourceReady(DrawableResource(drawable), false)
        }
    }

    // Applies the EXIF rotation of the source file before delivering
    protected fun deliverBitmapWithRotation(bitmap: Bitmap, path: String) {
        // A rotation of 0 delivers the original bitmap. If rotateBitmap returns null, nothing is
        // delivered.
        val rotation = BitmapUtils.readExifRotation(path)
        if (rotation == 0) {
            deliverBitmap(bitmap)
            return
        }
        val rotated = BitmapUtils.rotateBitmap(bitmap, rotation, true)
        if (rotated != null) {
            deliverBitmap(rotated)
        }
    }
}
