/*
 * Draws a bitmap turned 90 degrees about the centre of its bounds and scaled so the turned image
 * fills the bounds in both directions. A null bitmap draws nothing.
 */
package com.elnonor.applock.kernel.animation

import android.graphics.Bitmap
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class RotatingBitmapDrawable(private val bitmap: Bitmap?) : android.graphics.drawable.Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val rotationDegrees: Float = 90f
    private val m = Matrix()
    private val camera = Camera()

    override fun draw(canvas: Canvas) {
        val bitmap = bitmap ?: return
        val cx = bounds.centerX().toFloat()
        val cy = bounds.centerY().toFloat()
        val x = cx - 0.5f * bitmap.width
        val y = cy - 0.5f * bitmap.height
        // After the turn, width and height swap, so the bounds width is divided by the bitmap
        // height. The larger ratio makes the image cover the bounds: 800x400 in 1000x1000 gives sx
        // 2.5, sy 1.25, s 2.5.
        val sx = bounds.width().toFloat() / bitmap.height
        val sy = bounds.height().toFloat() / bitmap.width
        val s = if (sx > sy) sx else sy

        canvas.save()
        // The camera is restored right after use, so the rotation does not build up across draws.
        camera.save()
        camera.rotate(0f, 0f, rotationDegrees)
        camera.getMatrix(m)
        camera.restore()
        // These translations make the rotation act about (cx, cy) instead of the origin.
        m.preTranslate(-cx, -cy)
        m.postTranslate(cx, cy)
        m.postScale(s, s, cx, cy)
        canvas.concat(m)
        canvas.drawBitmap(bitmap, x, y, paint)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }
}
