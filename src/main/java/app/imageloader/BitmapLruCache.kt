/*
 * Caches bitmaps by string key in an LRU cache whose budget is counted in bytes, so eviction
 * follows actual memory use.
 */
package app.imageloader

import android.graphics.Bitmap
import android.os.Build
import android.util.LruCache

class BitmapLruCache(maxSize: Int = OPTIMUM_SIZE) : LruCache<String, Bitmap>(maxSize) {
    companion object {
        // A quarter of the maximum heap size, in bytes
        private val OPTIMUM_SIZE by lazy {
            (Runtime.getRuntime().maxMemory()/4).toInt()
        }
    }

    override fun sizeOf(key: String, bitmap: Bitmap?): Int {
        // A null or recycled bitmap gets LruCache's default weight of one.
        if (bitmap == null || bitmap.isRecycled) {
            return super.sizeOf(key, bitmap)
        }
        // Before KitKat, the byte size is worked out as row bytes times height.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bitmap.getByteCount()
        } else bitmap.rowBytes * bitmap.height
    }

    override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap?, newValue: Bitmap?) {
        super.entryRemoved(evicted, key, oldValue, newValue)
    }
}
