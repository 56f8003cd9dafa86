/*
 * An image view that shows a fingerprint result in one of two ways: it tints its bitmap green or
 * red for two seconds, or it blinks its alpha and takes a tap to ask for a retry. Setting state
 * drives everything. The setter calls refreshAnimation, which cancels any pending clear and any
 * blink. For state 4 it then starts the blink; for states 1 and 2 it sets progress to 1 and
 * schedules run() two seconds later. onDraw paints the tinted copy only while progress is nonzero
 * and state is 1 or 2, and run() resets progress to 0.
 */
package com.elnonor.applock.kernel.fingerprint

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView

class FkukkoView : AppCompatImageView, Runnable, View.OnClickListener {
    private val paint: Paint by lazy {
        Paint(7)
    }
    private val greenFilter: PorterDuffColorFilter by lazy {
        PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
    }
    private val redFilter: PorterDuffColorFilter by lazy {
        PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
    }
    private val srcRect: Rect by lazy {
        Rect()
    }
    private val dstRect: Rect by lazy {
        Rect()
    }
    /**
     * Fraction of the bitmap and view that the overlay covers; the code here only sets it to 0 or
     * 1.
     */
    private var progress: Float = 0.toFloat()
    private var animator: ValueAnimator? = null
    /**
     * Called from a tap while state is 4, before state returns to 0.
     */
    var doOnNeedRetry: (() -> Unit)? = null

    // 0 and 3: no overlay, 1: green overlay, 2: red overlay, 4: blinking, tap to retry
    var state: Int = 0
        set(value) {
            field = value
            refreshAnimation()
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {

    }

    private fun startAnimation() {
        setOnClickListener(this)
        // Swings alpha from 0.4 to 1 and back, 800 ms each way, until cancelled.
        animator = ObjectAnimator.ofFloat(this, "alpha", 0.4f, 1f).apply {
            interpolator = LinearInterpolator()
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    // Android calls onAnimationEnd after a cancel too, so cancelling the blink
                    // restores full opacity.
                    alpha = 1f
                    invalidate()
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }

            })
        }
        animator?.start()
    }

    private fun handleRetry() {
        if (state != 4) {
            return
        }
        // Removing the listener makes later taps do nothing until state 4 starts the blink again.
        setOnClickListener(null)
        animator?.cancel()
        doOnNeedRetry?.invoke()
        state = 0
    }

    private fun refreshAnimation() {
        try {
            // Dropping the pending run() keeps an earlier two-second clear from cutting a new
            // overlay short.
            removeCallbacks(this)
            animator?.cancel()
        } catch (e: Throwable) {

        }
        if (state == 4) {
            startAnimation()
            return
        }

        alpha = 1f
        invalidate()

        if (state == 0
                || state == 3) {
            return
        }

        // show the colored overlay, cleared again by run() after 2 seconds
        progress = 1f
        postInvalidate()
        postDelayed(this, 2000)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        alpha = 1f
        state = 0
    }

    override fun onClick(v: View) {
        handleRetry()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // progress is not reset when state moves to 0, 3 or 4, so the state check below hides a
        // stale overlay: state 1 and then 0 within two seconds leaves progress at 1 but draws
        // nothing.
        if (progress == 0f) {
            return
        }
        if (state == 0 || state == 3
                || state == 4) {
            return
        }
        val drawable: BitmapDrawable = drawable as? BitmapDrawable ?: return
        val bitmap: Bitmap = drawable.bitmap ?: return
        when (state) {
            1 -> paint.colorFilter = greenFilter
            2 -> paint.colorFilter = redFilter
        }
        val progress = this@FkukkoView.progress
        val width = width
        val height = height
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        // With progress 1 and a 100x100 bitmap in a 200x200 view, srcRect is (0,0,100,100) and
        // dstRect is (0,0,200,200), so the whole tinted bitmap is stretched over the view.
        srcRect.set(0, 0, (bitmapWidth * progress).toInt(), (bitmapHeight * progress).toInt())
        dstRect.set(0, 0, (width * progress).toInt(), (height * progress).toInt())
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
    }

    override fun run() {
        progress = 0f
        postInvalidate()
    }

    companion object
}
