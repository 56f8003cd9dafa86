package app.imageloader

import android.util.LruCache
import image.gif.GifDrawable

/**
 * The size of each entry comes from sizeOf, so maxSize is measured in those units and not in
 * bytes.
 */
class ResourceLruCache(maxSize: Int = OPTIMUM_SIZE) : LruCache<String, GifDrawable>(maxSize) {
    companion object {
        // An eighth of the maximum heap size
        private val OPTIMUM_SIZE by lazy {
            (Runtime.getRuntime().maxMemory()/8).toInt()
        }
    }

    /**
     * Each entry weighs its byte size, and a null drawable weighs nothing.
     */
    override fun sizeOf(key: String, gifDrawable: GifDrawable?): Int {
        return gifDrawable?.getByteSize() ?: 0
    }

    override fun entryRemoved(evicted: Boolean, key: String, oldValue: GifDrawable?, newValue: GifDrawable?) {
        super.entryRemoved(evicted, key, oldValue, newValue)
        // Finish the old drawable only when it was not re-put as the same instance, so a replaced
        // entry keeps running.
        if (oldValue != null && oldValue != newValue) {
            oldValue.markFinished()
        }
    }
}
