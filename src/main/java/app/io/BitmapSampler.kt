/*
 * Picks a BitmapFactory downsampling factor from decoded image bounds (outWidth, outHeight) and
 * two limits, a size and a pixel count, where -1 disables a limit. computeSampleSize takes the
 * larger of the two factors, and getSampleSize rounds it up.
 */
package app.io

import android.graphics.BitmapFactory

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

object BitmapSampler {

    /**
     * For 4000x3000 with maxSize 1000 and maxPixels 1000000: the size factor is min(4, 3) = 3 and
     * the pixel factor is ceil(sqrt(12)) = 4, so the result is 4.
     */
    private fun computeSampleSize(opts: BitmapFactory.Options, maxSize: Int, maxPixels: Int): Int {
        val width = opts.outWidth.toDouble()
        val height = opts.outHeight.toDouble()
        val sizeFromPixels = if (maxPixels == -1) 1 else ceil(sqrt((width * height) / maxPixels)).toInt()
        val sizeFromSize = if (maxSize == -1) 128 else min(floor(width / maxSize), floor(height / maxSize)).toInt()
        if (sizeFromSize < sizeFromPixels) return sizeFromPixels
        return when {
            maxPixels == -1 && maxSize == -1 -> 1
            maxSize == -1 -> sizeFromPixels
            else -> sizeFromSize
        }
    }

    // Rounds up to a power of two for small sizes, otherwise to a multiple of 8
    fun getSampleSize(opts: BitmapFactory.Options, maxSize: Int, maxPixels: Int): Int {
        val sampleSize = computeSampleSize(opts, maxSize, maxPixels)
        // For example, 3 becomes 4, 5 becomes 8, and 11 becomes 16.
        return if (sampleSize <= 8) {
            var sample = 1
            while (sample < sampleSize) sample = sample shl 1
            sample
        } else {
            (sampleSize + 7) / 8 * 8
        }
    }

}
