/*
 * Wraps an AFView in a hold-to-confirm screen. init inflates a layout holding a background view
 * and the AFView, then registers this HoldButtonView as the touch listener on the background and
 * on the AFView's confirm area. A pulsing hint on ivTouch runs as a loop. playScaleDown and
 * playScaleUp each replace animatorSet2 with a new set, and animateStep inserts a step between
 * shrink and grow. animationCount caps the loop, so the hint hides after the seventh shrink, and
 * detaching cancels whichever set is current.
 */
package com.elnonor.applock.kernel.lo.toiminto

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.util.disableHardwareLayer

class DFView : HoldButtonView {
    /**
     * Background fill. Only the three-argument constructor reads it from the FakeView styleable;
     * the other constructors keep black.
     */
    private var bgColor: Int = Color.BLACK
    private var animatorSet2: AnimatorSet? = null
    /**
     * Counts finished shrink steps and is never reset here. Once it passes 6, any later
     * playScaleDown call ends the loop after a single shrink.
     */
    private var animationCount = 0

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        // The color at index 0 is read before init, so init paints the background with it; the
        // TypedArray is recycled straight after.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FakeView, defStyle, 0)
        bgColor = typedArray.getColor(0, Color.BLACK)
        typedArray.recycle()
        init(context)
    }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.fake_force_close_hold, this, true)
        findViewById<View>(ViewIds.bgView).setBackgroundColor(bgColor)

        findViewById<View>(ViewIds.bgView).setOnTouchListener(this)
        // The same listener goes on both views, so a touch on the backdrop or on the AFView
        // confirm text reaches this view's onTouch.
        findViewById<AFView>(ViewIds.fcActiveView).touchAreaView.setOnTouchListener(this)
    }

    override val activeView: LockBaseView
        get() = findViewById<AFView>(ViewIds.fcActiveView)

    override fun isHoldEnabled(): Boolean = true

    override val bgView: View get() = findViewById(ViewIds.bgView)

    override val touchView: View get() = findViewById<AFView>(ViewIds.fcActiveView).touchAreaView

    private fun playScaleUp() {
        val scaleUpX = ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.ivTouch), "scaleX", 0.9f, 1.0f)
        val scaleUpY = ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.ivTouch), "scaleY", 0.9f, 1.0f)
        animatorSet2 = AnimatorSet().apply {
            playTogether(scaleUpX, scaleUpY)
            duration = 400
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    playScaleDown()
                }

                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {
                    animatorSet2?.start()
                }
            })
            start()
        }
    }

    // Stops the touch hint animation while it is running.
    fun vibrate() {
        if (animatorSet2?.isRunning == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                animatorSet2?.pause()
            } else {
                animatorSet2?.cancel()
            }
        }
    }

    fun playScaleDown() {
        val scaleDownX = ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.ivTouch), "scaleX", 1.0f, 0.9f)
        val scaleDownY = ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.ivTouch), "scaleY", 1.0f, 0.9f)

        animatorSet2 = AnimatorSet().apply {
            playTogether(scaleDownX, scaleDownY)
            duration = 400
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    // After each shrink, the block passed to animateStep picks the next step.
                    // Counts 1 to 6 start another grow, while the seventh stops the current set
                    // and hides ivTouch.
                    animateStep(100, 800) {
                        animationCount++
                        if (animationCount > 6) {
                            vibrate()
                            findViewById<View>(ViewIds.ivTouch).visibility = View.GONE
                        } else {
                            playScaleUp()
                        }
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {
                    animatorSet2?.start()
                }
            })
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        disableHardwareLayer(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the most recent set is cancelled, since each step reassigns animatorSet2.
        animatorSet2?.cancel()
    }

    fun setBgColor(color: Int) {
        bgColor = color
        findViewById<View>(ViewIds.bgView).setBackgroundColor(color)
    }

    fun setTipEnable(enable: Boolean) {
        findViewById<ImageView>(ViewIds.ivTouch).visibility = if (enable) View.VISIBLE else View.GONE
    }
}
