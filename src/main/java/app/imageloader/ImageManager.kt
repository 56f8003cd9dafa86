/*
 * Serves as a process-wide holder for shared loading resources: two single-thread executors, a
 * main-thread handler, a bitmap cache, a GIF drawable cache and a tracker from image views to
 * targets. Each is created lazily on first use. Callers post background work through the runOn
 * methods, store and fetch decoded results by string key, and reuse one target per view through
 * getOrCreateTarget; clearCaches drops the tracked targets and both caches together.
 */
package app.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import app.image.load.ImageViewTarget
import image.gif.GifDrawable
import image.request.RequestBuilder
import image.request.Resource
import java.util.concurrent.Executors

object ImageManager {
    /**
     * Each executor runs one job at a time in submission order; GIF jobs use their own, so they
     * never queue behind image jobs.
     */
    private val threadPool by lazy { Executors.newSingleThreadExecutor() }
    private val gifThreadPool by lazy { Executors.newSingleThreadExecutor() }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val bitmapPool by lazy { BitmapLruCache() }
    private val gifDrawablePool by lazy { ResourceLruCache() }
    private val targetTracker by lazy { TargetTracker<Drawable>() }

    fun runOnThreadPool(job: Runnable) {
        // A failure to submit, such as rejection, is only printed, so the job silently never runs.
        try { threadPool.execute(job) } catch (e: Throwable) { e.printStackTrace() }
    }

    fun runOnGifThreadPool(job: Runnable) {
        try { gifThreadPool.execute(job) } catch (e: Throwable) { e.printStackTrace() }
    }

    fun runOnMainThread(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun getCachedResource(key: String): GifDrawable? {
        // An empty key returns null without touching the cache.
        if (key.isEmpty()) return null
        return gifDrawablePool[key]
    }

    fun putResource(key: String, result: GifDrawable?) {
        // Null results are skipped because LruCache does not accept null values.
        if (result == null) return
        gifDrawablePool.put(key, result)
    }

    fun getBitmap(key: String): Bitmap? {
        if (key.isEmpty()) return null
        return bitmapPool[key]
    }

    fun putBitmap(key: String, result: Bitmap?) {
        if (result == null) return
        bitmapPool.put(key, result)
    }

    /**
     * Synchronized so two callers asking for the same view cannot each create and store a separate
     * target.
     */
    @Synchronized
    fun getOrCreateTarget(view: ImageView): Target<Resource<Drawable>> {
        var target: Target<Resource<Drawable>>? = targetTracker.getTarget(view)
        if (target == null) {
            target = ImageViewTarget(view)
            targetTracker.putTarget(view, target)
        }
        return target
    }

    fun clearCaches() {
        try {
            targetTracker.clearTargets()
            bitmapPool.evictAll()
            gifDrawablePool.evictAll()
            // After evicting, garbage collection and finalization are requested so the freed
            // bitmaps and drawables can be reclaimed.
            System.gc()
            System.runFinalization()
        } catch (e: Throwable) { /* ignored */ }
    }

    fun createRequest(ctx: Context): RequestBuilder {
        return RequestBuilder(ctx)
    }

    @Synchronized
    fun findTarget(view: ImageView): Target<Resource<Drawable>>? {
        return targetTracker.getTarget(view)
    }
}
