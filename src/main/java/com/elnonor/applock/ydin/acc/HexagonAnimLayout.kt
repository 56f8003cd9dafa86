/*
 * Draws a hexagon animation made of a full-size InnerHexagonView under a full-size spinner image
 * and reports its phases to one AnimListener. startSpinner stops the inner animation and rotates
 * the spinner endlessly. fadeOut fades the spinner over 200 ms, hides it, cancels the rotation and
 * resets the inner view. The listener's onFinish is called only when the inner view reports that
 * its animation ended. Events raised before setAnimListener are dropped, because every call goes
 * through a nullable listener.
 */
package com.elnonor.applock.ydin.acc

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.elnonor.applock.R

class HexagonAnimLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RelativeLayout(context, attrs, defStyle) {

    /**
     * Current rotation animator; each startSpinner replaces it, first cancelling one that is still
     * running.
     */
    private var spinAnimator: ObjectAnimator? = null
    private var spinnerView: ImageView? = null
    private var innerView: InnerHexagonView? = null

    private var animListener: AnimListener? = null

    fun setAnimListener(listener: AnimListener) {
        this.animListener = listener
    }

    init {
        initInnerView()
        initSpinner()
    }

    private fun initInnerView() {
        innerView = InnerHexagonView(context)
        innerView!!.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        innerView!!.setOnInnerHexagonAnimListener(object : InnerHexagonView.InnerHexagonAnimListener {
            // The inner view's end is forwarded as onFinish, not as onInnerAnimEnd; the listener's
            // own onInnerAnimEnd and onInnerAnimProgress are never called from here.
            override fun onInnerAnimEnd() {
                animListener?.onFinish()
            }

            override fun onInnerAnimProgress(percent: Float) {

            }
        })
        // Added before the spinner, so the spinner image is drawn over it.
        addView(innerView)
    }

    private fun initSpinner() {
        spinnerView = ImageView(context)
        spinnerView!!.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        spinnerView!!.setImageResource(R.drawable.spinner_04)
        addView(spinnerView)
    }

    /**
     * Number of completed spin repeats, passed to onRepeat and onFadeCancelled.
     */
    private var loopCount: Int = 0

    @SuppressLint("ObjectAnimatorBinding")
    fun startSpinner() {
        // Stops the inner animation before the spinner covers it.
        innerView?.stopAnimation()
        animListener?.onSpinStart()
        spinnerView!!.visibility = View.VISIBLE
        // Cancels a running rotation so two animators do not drive the same view.
        if (spinAnimator != null && spinAnimator!!.isStarted) {
            spinAnimator!!.cancel()
        }

        // From 360 to 0 degrees: one counter-clockwise turn every 800 ms at constant speed,
        // repeating until cancelled.
        spinAnimator = ObjectAnimator.ofFloat(spinnerView, "rotation", 360.0f, 0.0f)
        spinAnimator?.repeatCount = ObjectAnimator.INFINITE
        spinAnimator?.interpolator = LinearInterpolator()
        spinAnimator?.duration = 800

        spinAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator) {
                super.onAnimationRepeat(animation)
                loopCount++
                animListener?.onRepeat(loopCount)
            }
        })

        spinAnimator?.addUpdateListener {
            // Reports the raw rotation angle, 360 down to 0, not a fraction.
            animListener?.onProgress(it.animatedValue as Float)
        }
        spinAnimator?.repeatMode = ObjectAnimator.RESTART
        spinAnimator?.start()
    }

    fun fadeOut() {
        // 200 ms alpha tween from opaque to clear.
        val alphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f)
        alphaAnim.duration = 200
        animListener?.onFadeStart()
        alphaAnim.addUpdateListener {
            spinnerView!!.alpha = (alphaAnim.animatedValue as Float)
            // The last update yields exactly 0f. Only then is the spinner hidden and its alpha set
            // back to 1, so a later startSpinner shows it fully opaque.
            if (spinnerView!!.alpha == 0f) {
                spinnerView!!.alpha = 1f
                spinnerView!!.visibility = View.GONE
                if (spinAnimator != null && spinAnimator!!.isStarted) {
                    spinAnimator!!.cancel()
                    // Reported only when a rotation was still running.
                    animListener?.onFadeCancelled(loopCount)
                }
                // Resets the inner view once the spinner is gone. onFinish reaches the listener
                // only through the inner view's end callback.
                innerView!!.reset()
            }
        }
        alphaAnim.start()
    }

    /**
     * Extends InnerHexagonAnimListener, so implementers must also supply onInnerAnimEnd and
     * onInnerAnimProgress, though this layout does not call them.
     */
    interface AnimListener : InnerHexagonView.InnerHexagonAnimListener {
        fun onProgress(progress: Float)
        fun onRepeat(loopIndex: Int)
        fun onFadeStart()
        fun onFadeCancelled(loopIndex: Int)
        fun onSpinStart()
        fun onFinish()
    }
}
