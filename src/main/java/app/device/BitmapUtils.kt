/*
 * Converts drawables to bitmaps and transforms them by adding a blurred drop shadow, tinting,
 * scaling or rotating. Each transform builds a new bitmap and can recycle its input. Image files
 * are decoded in two passes: the first reads only the bounds, and the second decodes with a sample
 * size chosen from them. The EXIF orientation is returned in degrees, ready for rotateBitmap.
 * Failures are printed and turned into null or the original bitmap instead of being thrown.
 */
package app.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.os.Build
import androidx.annotation.RequiresApi
import app.io.BitmapSampler
import java.io.File
import kotlin.jvm.JvmStatic
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

object BitmapUtils{
    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }
        // Adaptive icons always get an ARGB_8888 bitmap at their intrinsic size, whatever opacity
        // they report.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && drawable is AdaptiveIconDrawable) {
            val drawableWidth = drawable.intrinsicWidth
            val drawableHeight = drawable.intrinsicHeight
            return Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888).apply {
                val canvas = Canvas(this)
                drawable.setBounds(0, 0, drawableWidth, drawableHeight)
                drawable.draw(canvas)
            }
        }
        // Drawables with no intrinsic size, such as plain color drawables, yield a 1x1 bitmap.
        // Opaque drawables use RGB_565, which takes two bytes per pixel instead of four.
        val bitmap: Bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(1, 1, if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
        } else {
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
        }
        val canvas = Canvas(bitmap)
        // The bounds follow the canvas, so the drawable fills the whole bitmap, including the 1x1
        // case.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    // A value of -1 for minSide or maxPixels means "no limit".
    private fun computeInSampleSize(width: Int, height: Int, minSide: Int, maxPixels: Int): Int {
        // lowerBound is the smallest factor that keeps w*h/factor² within maxPixels. For 4000x3000
        // and maxPixels 524288, sqrt(12000000/524288) ≈ 4.78, which rounds up to 5.
        val result: Int
        var upperBound: Int
        val w: Double = width.toDouble()
        val h: Double = height.toDouble()
        val lowerBound: Int
        if (maxPixels == -1) {
            lowerBound = 1
        } else {
            lowerBound = kotlin.math.ceil(sqrt(w * h / maxPixels)).toInt()
        }
        // upperBound is derived from floor(w/minSide) and floor(h/minSide), and defaults to 128
        // when there is no side limit.
        if (minSide == -1) {
            upperBound = 128
        } else {
            upperBound = kotlin.math.min(floor(w / minSide), floor(h / minSide)).toInt()
        }
        // If the pixel limit needs more downsampling than the side bound allows, lowerBound wins.
        // Otherwise the side bound is used when it is set, lowerBound when only the pixel limit is
        // set, and 1 when neither is set. The 4000x3000 example with minSide -1 gives 5.
        if (upperBound < lowerBound) {
            result = lowerBound
        } else if (minSide == -1 && maxPixels == -1) {
            result = 1
        } else if (minSide == -1) {
            result = lowerBound
        } else {
            result = upperBound
        }
        return result
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun addShadow(ctx: Context, iconDrawable: Drawable): Bitmap {
        // At density 2, radius and blurRadius are both 6px, dy is 6·sin(π/4) ≈ 4.24px and
        // allShadowSize is 12. The output is therefore 12px wider and taller than the icon, with
        // 6px of padding on the left and top.
        val radius = DensityUtils.dpToPx(ctx, 3f)
        val blurRadius = DensityUtils.dpToPx(ctx, 3f)
        val shadowColor = Color.parseColor("#50000000")
        val offsetDegree = 0.25f
        val dx = 0f
        val dy = (radius * sin(Math.PI * offsetDegree)).toFloat()
        val allShadowSize = radius + blurRadius
        val xPadding = allShadowSize * 0.5f
        val yPadding = allShadowSize * 0.5f
        val iconBitmap = drawableToBitmap(iconDrawable)
        val output = Bitmap.createBitmap(
                iconBitmap.width + allShadowSize, iconBitmap.height + allShadowSize, Bitmap.Config.ARGB_8888)
        val blurPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isDither = true
            isFilterBitmap = true
            maskFilter = BlurMaskFilter(blurRadius.toFloat(), BlurMaskFilter.Blur.NORMAL)
        }
        val canvas = Canvas(output)
        // The extracted alpha mask takes the paint colour when drawn, so the blurred shadow is
        // painted in shadowColor in the icon's shape.
        val shadowAlpha = iconBitmap.extractAlpha()
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        blurPaint.color = shadowColor
        canvas.drawBitmap(shadowAlpha, xPadding + dx, yPadding + dy, blurPaint)
        // Only the mask is recycled, because iconBitmap may be the drawable's own bitmap.
        shadowAlpha.recycle()
        val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isDither = true
            isFilterBitmap = true
        }
        // The icon is drawn 1dp below the padding, which is less than the shadow's dy of about
        // 2.1dp, so the shadow shows beneath it.
        canvas.drawBitmap(iconBitmap, xPadding, yPadding + DensityUtils.dpToPx(ctx, 1f), iconPaint)
        return output
    }

    /**
     * Being a member extension, this is callable only within BitmapUtils scope. It draws the
     * receiver through a PorterDuff filter onto a same-sized copy; the default SRC_ATOP recolours
     * the visible pixels and keeps their alpha. The receiver is recycled only after drawing
     * succeeds, and on any error it is returned unchanged.
     */
    fun Bitmap.applyColorFilter(color: Int, recycle: Boolean = false, mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP): Bitmap {
        return try {
            val newBitmap = Bitmap.createBitmap(width, height, config)
            val canvas = Canvas(newBitmap)
            val paint = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG).apply {
                colorFilter = PorterDuffColorFilter(color, mode)
            }
            canvas.drawBitmap(this, 0f, 0f, paint)
            if (recycle) {
                this.recycle()
            }
            newBitmap
        } catch (e: Throwable) {
            e.printStackTrace()
            this
        }
    }

    @JvmStatic
    fun scaleBitmap(rawBitmap: Bitmap, newWidth: Int, newHeight: Int, recycle: Boolean): Bitmap? {
        // targetWidth and targetHeight hold the source size, and each factor is the new size over
        // the source size. For example, 200x100 scaled to 100x100 gives 0.5 and 1.0. On failure
        // this returns null and leaves rawBitmap unrecycled.
        val targetWidth = rawBitmap.width
        val targetHeight = rawBitmap.height
        val matrix = Matrix()
        matrix.postScale(newWidth / targetWidth.toFloat(), newHeight / targetHeight.toFloat())
        return try {
            val resultBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, targetWidth, targetHeight, matrix, true)
            if (recycle) {
                rawBitmap.recycle()
            }
            resultBitmap
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun rotateBitmap(rawBitmap: Bitmap, degrees: Int, recycle: Boolean): Bitmap? {
        // A zero rotation returns the input itself and never recycles it, even when recycle is
        // true.
        if (degrees == 0) {
            return rawBitmap
        }
        val matrix = Matrix()
        // The bitmap rotates around its centre. createBitmap fits the rotated bounds, so 90 or 270
        // degrees swaps width and height.
        matrix.setRotate(degrees.toFloat(), rawBitmap.width * 0.5f, rawBitmap.height * 0.5f)
        return try {
            val result = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.width, rawBitmap.height, matrix, true)
            if (recycle) {
                rawBitmap.recycle()
            }
            result
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    /**
     * Returns null if the file is missing or cannot be decoded, or if anything throws, including
     * running out of memory.
     */
    fun decodeFile(srcPath: String, reqWidth: Int, reqHeight: Int, maxPixels: Int = 524288): Bitmap? {
        try {
            if (!File(srcPath).exists()) {
                return null
            } else {
                // The larger requested side is passed to BitmapSampler as the side limit, together
                // with maxPixels.
                val roundSides = reqWidth.coerceAtLeast(reqHeight)
                val opts = BitmapFactory.Options().apply {
                    inSampleSize = 1
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds set, this call allocates no pixels and only fills
                // outWidth and outHeight.
                BitmapFactory.decodeFile(srcPath, opts)
                opts.apply {
                    inSampleSize = BitmapSampler.getSampleSize(opts, roundSides, maxPixels)
                    inJustDecodeBounds = false
                    inDither = false
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                return BitmapFactory.decodeFile(srcPath, opts)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            return null
        }
    }

    /**
     * An unreadable file yields orientation 0. exifToDegrees maps only the three rotation values,
     * so flipped or transposed orientations also give 0 degrees.
     */
    fun readExifRotation(path: String): Int {
        val orientation = try {
            ExifInterface(path)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Throwable) {
            0
        }
        return exifToDegrees(orientation)
    }

    /**
     * reqWidth goes to computeInSampleSize as minSide and reqHeight as maxPixels. The result is
     * then rounded up: to a power of two for values up to 8 (5 becomes 8), and to a multiple of 8
     * above that (13 becomes (13+7) and -8 = 16).
     */
    fun calculateSampleSize(w: Int, h: Int, reqWidth: Int, reqHeight: Int): Int {
        val inSize = computeInSampleSize(w, h, reqWidth, reqHeight)
        return if (inSize <= 8) {
            var v = 1
            while (v < inSize) v = v shl 1
            v
        } else {
            inSize + 7 and 7.inv()
        }
    }

    private fun exifToDegrees(orientation: Int): Int = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
