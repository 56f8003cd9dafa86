package com.elnonor.applock.ydin.turva.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Play/pause button of the audio player bar: a ring that fills with the track's progress around a
 * play triangle (paused) or two pause bars (playing).
 */
class BNakyma @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var progress = 0f
    private var playing = false
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(0x40, 0xff, 0xff, 0xff)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val oval = RectF()
    private val path = Path()

    /**
     * fraction runs from 0 to 1 and is clamped to that range.
     */
    fun setProgress(fraction: Float) {
        progress = fraction.coerceIn(0f, 1f)
        invalidate()
    }

    fun showPaused() {
        playing = false
        invalidate()
    }

    fun showPlaying() {
        playing = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = Math.min(width, height).toFloat()
        if (size <= 0f) return
        val stroke = size / 16f
        ringPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        val cx = width / 2f
        val cy = height / 2f
        val r = size / 2f - stroke
        oval.set(cx - r, cy - r, cx + r, cy + r)
        canvas.drawOval(oval, ringPaint)
        canvas.drawArc(oval, -90f, 360f * progress, false, progressPaint)
        val s = r / 2f
        if (playing) {
            canvas.drawRect(cx - s * 0.8f, cy - s, cx - s * 0.25f, cy + s, iconPaint)
            canvas.drawRect(cx + s * 0.25f, cy - s, cx + s * 0.8f, cy + s, iconPaint)
        } else {
            path.reset()
            path.moveTo(cx - s * 0.6f, cy - s)
            path.lineTo(cx + s, cy)
            path.lineTo(cx - s * 0.6f, cy + s)
            path.close()
            canvas.drawPath(path, iconPaint)
        }
    }
}
