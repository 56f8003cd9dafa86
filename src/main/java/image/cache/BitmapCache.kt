/*
 * An LRU cache of bitmaps keyed by string, whose capacity is counted in bytes: by default one
 * sixth of the runtime's maximum heap, e.g. about 42 MB of a 256 MB heap.
 */
package image.cache

import android.graphics.Bitmap
import android.os.Build
import android.util.LruCache

class BitmapCache(maxSize: Int = OPTIMUM_SIZE): LruCache<String, Bitmap>(maxSize) {

    companion object {
        val OPTIMUM_SIZE by lazy {
            (Runtime.getRuntime().maxMemory() / 6).toInt()
        }
    }

    /**
     * Null or recycled bitmaps fall back to LruCache's default size of 1; KitKat and later report
     * byteCount, older releases row bytes times height.
     */
    override fun sizeOf(key: String, value: Bitmap?): Int {
        if(value == null || value.isRecycled)
            return super.sizeOf(key, value)

        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            value.byteCount
        else
            value.rowBytes * value.height
    }

    override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap?, newValue: Bitmap?) {
        super.entryRemoved(evicted, key, oldValue, newValue)

        oldValue?.let { value ->
            if(value != newValue) {
                if(!oldValue.isRecycled) {
                }
            }
        }
    }
}
