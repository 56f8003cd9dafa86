package com.elnonor.applock.ydin.acc

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * The hexagon inside the boost spinner: reset() draws its outline in over 800 ms, reporting the
 * progress and the end to its listener; stopAnimation() halts and hides it.
 */
class InnerHexagonView(context: Context) : View(context) {

    interface InnerHexagonAnimListener {
        fun onInnerAnimEnd()
        fun onInnerAnimProgress(percent: Float)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    private val path = Path()
    private var progress = 0f
    private var animator: ValueAnimator? = null
    private var listener: InnerHexagonAnimListener? = null

    fun setOnInnerHexagonAnimListener(listener: InnerHexagonAnimListener) {
        this.listener = listener
    }

    fun stopAnimation() {
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        progress = 0f
        invalidate()
    }

    fun reset() {
        stopAnimation()
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = 800
        anim.interpolator = DecelerateInterpolator()
        anim.addUpdateListener {
            progress = it.animatedValue as Float
            listener?.onInnerAnimProgress(progress)
            invalidate()
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                listener?.onInnerAnimEnd()
            }
        })
        animator = anim
        anim.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (progress <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 4f
        // The outline grows corner by corner: progress 0.5 draws three of the six sides.
        val sides = progress * 6f
        path.reset()
        path.moveTo(cx + radius * cos(-Math.PI / 2).toFloat(), cy + radius * sin(-Math.PI / 2).toFloat())
        var i = 0
        while (i < 6 && i < sides) {
            val a0 = -Math.PI / 2 + i * Math.PI / 3
            val a1 = a0 + Math.PI / 3
            val part = min(1f, sides - i)
            val x0 = cx + radius * cos(a0).toFloat()
            val y0 = cy + radius * sin(a0).toFloat()
            val x1 = cx + radius * cos(a1).toFloat()
            val y1 = cy + radius * sin(a1).toFloat()
            path.lineTo(x0 + (x1 - x0) * part, y0 + (y1 - y0) * part)
            i++
        }
        paint.alpha = (255 * progress).toInt()
        canvas.drawPath(path, paint)
    }
}
