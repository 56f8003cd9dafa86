/*
 * Abstract touch button that tells a press-and-hold apart from a tap and can fade itself away.
 * onTouch schedules a hold-confirm message 800 ms after ACTION_DOWN. If that message arrives
 * first, onMessage vibrates and reports onConfirmed; otherwise the release removes it and
 * schedules a no-confirm check that may report onClicked. startFadeOut hides activeView, fades
 * bgView and reports onCancelled once, whether the fade ends or is cancelled, and createView picks
 * a concrete subclass from the stored camouflage style.
 */
package com.elnonor.applock.kernel.lo.toiminto

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.os.Message
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import app.android.extensions.removeFromSuperview
import com.elnonor.applock.util.LockPrefs
import org.nortatec.special.base.sipuli.view.frame.HandlerFrameView

abstract class HoldButtonView : HandlerFrameView, View.OnTouchListener {

  interface HoldListener {
    fun onCancelled(view: HoldButtonView)
    fun onConfirmed(view: HoldButtonView)
    /**
     * 点击view
     */
    fun onClicked(view: HoldButtonView)

  }

  var listener: HoldListener? = null

  abstract val touchView: View

  protected abstract val bgView: View

  abstract val activeView: LockBaseView

  constructor(context: Context) : super(context) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    init(context)
  }

  private fun init(context: Context) {

  }

  private fun vibrate() {
    val v: Vibrator? = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    v?.vibrate(50)
  }

  private var pressTime = 0L

  /**
   * Set on confirm and cleared on each ACTION_DOWN; it stops a release after a confirmed hold from
   * also scheduling the click check.
   */
  private var holdConfirmed = false

  override fun onMessage(msg: Message) {
    super.onMessage(msg)
    when (msg.what) {
      MSG_HOLD_CONFIRM -> {
        // A pending click check from an earlier release is dropped, so one gesture does not yield
        // both a confirm and a click.
        usHandler.removeMessages(MSG_HOLD_NO_CONFIRM)
        holdConfirmed = true
        vibrate()
        listener?.onConfirmed(this@HoldButtonView)
      }
      MSG_HOLD_NO_CONFIRM -> {
        val duration = System.currentTimeMillis() - pressTime
        // Clicks are only reported when a subclass turns on isHoldEnabled; the base returns false.
        if (isHoldEnabled() && duration < 800) {
          listener?.onClicked(this@HoldButtonView)
        }
      }
    }
  }

  fun startFadeOut() {
    // Cancelling a running set goes through its cancel listener, which removes the view and
    // reports onCancelled before the new fade starts.
    cancelAnimation()
    activeView.visibility = View.INVISIBLE
    val bgView = bgView
    val fadeOut = ValueAnimator.ofFloat(1f, 0f)
    fadeOut.duration = 500
    fadeOut.interpolator = AccelerateInterpolator()
    fadeOut.addUpdateListener {
      val value = it.animatedValue as Float
      bgView.alpha = value
    }

    animatorSet = AnimatorSet()
    animatorSet?.playTogether(fadeOut)
    // Shared by the two listeners: Android calls onAnimationEnd after onAnimationCancel, so this
    // flag keeps onCancelled from firing twice.
    var cancelled = false

    animatorSet?.addListener(object : Animator.AnimatorListener {

      override fun onAnimationStart(animation: Animator) {
      }

      override fun onAnimationEnd(animation: Animator) {
      }

      override fun onAnimationRepeat(animation: Animator) {
      }

      override fun onAnimationCancel(animation: Animator) {
        cancelled = true
        this@HoldButtonView.removeFromSuperview()
        listener?.onCancelled(this@HoldButtonView)
      }

    })
    animatorSet?.addListener(object : Animator.AnimatorListener {

      override fun onAnimationStart(animation: Animator) {
      }

      override fun onAnimationEnd(animation: Animator) {
        if (cancelled) return
        this@HoldButtonView.removeFromSuperview()
        listener?.onCancelled(this@HoldButtonView)
      }

      override fun onAnimationRepeat(animation: Animator) {
      }

      override fun onAnimationCancel(animation: Animator) {
      }

    })
    animatorSet?.start()
  }

  protected open fun isHoldEnabled() = false

  private var animatorSet: AnimatorSet? = null

  fun cancelAnimation() {
    animatorSet?.cancel()
  }

  companion object {

    private const val MSG_HOLD_CONFIRM = 10
    private const val MSG_HOLD_NO_CONFIRM = 11

    /**
     * Returns null for any style other than the force-close one, so callers must cope with having
     * no view.
     */
    fun createView(ctx: Context): HoldButtonView? {
      val style = LockPrefs.getFakeStyleType(ctx)
      when (style) {
        "com.elnonor.applock.camouflage.ForceCloseCamouflageStyle" -> return DFView(ctx)
        else -> return null
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
  }


  override fun onTouch(v: View, event: MotionEvent): Boolean {
    //触摸的是否不是touchView
    var isOut = (v != touchView)
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        v.isPressed = true
        holdConfirmed = false
        usHandler.sendEmptyMessageDelayed(MSG_HOLD_CONFIRM, 800)
      }
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
        v.isPressed = false
        // Releasing before 800 ms removes the pending confirm, so a hold needs the finger down for
        // the full delay.
        usHandler.removeMessages(MSG_HOLD_CONFIRM)
        if (!isOut && !holdConfirmed) {
          pressTime = System.currentTimeMillis() + 800
          usHandler.sendEmptyMessageDelayed(MSG_HOLD_NO_CONFIRM, 800)
        }
      }
    }
    // Every event is consumed, including those from views other than touchView.
    return true
  }
}
