/*
 * A pressable image button that draws one slice of a horizontal strip bitmap, chosen by number,
 * centred in the view and scaled by a press animation. A touch down starts an animator that grows
 * scale from 1 to 1.2, and an up or cancel shrinks it back. Each animation frame stores the new
 * scale and invalidates, and onDraw then rebuilds both rects from number and scale.
 */
package com.elnonor.applock.kernel.lock

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageButton
import com.elnonor.applock.R

class BBButton : AppCompatImageButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The button number.
     */
    var number: Int = 0

    /**
     * The button background bitmap.
     */
    var bgBitmap: Bitmap? = null
        set(value) {
            // A non-null bitmap replaces the background with the transparent drawable, so only the
            // strip slice shows. Setting null keeps whatever background is already there but stops
            // the slice from drawing.
            field = value
            value?.apply {
                setBackgroundResource(R.drawable.v_bb_transparent)
            }
            invalidate()
        }

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    private val srcRect = Rect()
    private val dstRect = Rect()

    private var scale = 1f
    private var animator: ValueAnimator? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = bgBitmap ?: return

        // src
        val w = bitmap.width / 12
        // The strip is split into 12 equal columns, and number picks one of them. For example, a
        // 240 px wide bitmap gives w = 20, so number 3 copies columns 60 to 80. Integer division
        // drops any leftover pixels at the right edge.
        srcRect.apply {
            left = w * number
            top = 0
            right = left + w
            bottom = bitmap.height
        }

        // dst
        val c = width / 2
        // c and l are the view's centre x and y.
        val l = height / 2

        // These are half the slice size times scale, so the slice is drawn at its own pixel size
        // and not stretched to the view. For example, w = 20 at scale 1.2 gives sw = 12, which
        // makes a 24 px wide destination centred on c.
        val sw = ((w * scale * 0.5f).toInt())
        val sh = ((bitmap.height * scale * 0.5f).toInt())

        dstRect.left = c - sw
        dstRect.top = l - sh
        dstRect.right = c + sw
        dstRect.bottom = l + sh

        // draw
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only down, up and cancel change the animation, and moves are ignored. Returning super's
        // result keeps normal click handling.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> this.animatePress()
            MotionEvent.ACTION_CANCEL -> this.animateRelease()
            MotionEvent.ACTION_UP -> this.animateRelease()
        }
        return super.onTouchEvent(event)
    }

    private fun animatePress() {
        // Cancelling first means only one animator ever writes scale. A press always restarts from
        // 1, so a release still in progress jumps straight to the press curve.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(1f, 1.2f)
        animator?.duration = 100
        animator?.interpolator = AccelerateDecelerateInterpolator()
        animator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                scale = animation.animatedValue as Float
                this@BBButton.invalidate()
            }
        })
        animator?.start()
    }

    private fun animateRelease() {
        // The release always starts from 1.2, even when the press animation had not reached it.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(1.2f, 1f)
        animator?.duration = 100
        animator?.interpolator = AccelerateDecelerateInterpolator()
        animator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                scale = animation.animatedValue as Float
                this@BBButton.invalidate()
            }
        })
        animator?.start()
    }

    companion object {
    }
}
