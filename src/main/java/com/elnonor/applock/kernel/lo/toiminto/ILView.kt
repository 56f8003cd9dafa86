/*
 * Centred loading spinner that can also show a fingerprint state image. Both child views are
 * created lazily and only join the layout through addIconView or showFpState. Each of those calls
 * first detaches its view, so repeat calls leave a single copy. startRotation spins the whole view
 * with the rotate animation, and resetIcon stops it and empties the icon.
 */
package com.elnonor.applock.kernel.lo.toiminto

import android.content.Context
import android.os.Message
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.android.extensions.removeFromSuperview
import com.elnonor.applock.R
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.util.disableHardwareLayer
import org.nortatec.special.base.sipuli.view.frame.HandlerFrameView

/**
 * 锁屏界面的加载圆圈视图，也可显示指纹状态
 */
class ILView : HandlerFrameView {

  val ivIcon: ImageView by lazy { ImageView(context) }
  val fpStateView: FkukkoView by lazy { FkukkoView(context) }
  /**
   * 加载图片动画
   */
  var rotateAnimation: Animation? = null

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

  override fun onMessage(msg: Message) {
    super.onMessage(msg)
  }

  /**
   * 显示指纹识别模糊界面
   */
  fun showFpState() {
    fpStateView.removeFromSuperview()
    addView(fpStateView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT).apply { this.gravity = Gravity.CENTER })
    fpStateView.setImageResource(R.drawable.lockscreen_finger_fuzzy_state)
  }

  /**
   * 显示动画效果
   */
  fun startRotation() {
    setImageResource(R.drawable.circle_big)
    rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate)
    // The animation runs on this whole frame, not only ivIcon, so the fingerprint view also
    // rotates if it is attached.
    startAnimation(rotateAnimation)
  }


  /**
   * 重置图标并清除动画效果
   */
  fun resetIcon() {
    clearAnimation()
    // The icon stays attached with no drawable, so it can be reused without calling addIconView
    // again.
    ivIcon.setImageDrawable(null)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    disableHardwareLayer(this@ILView)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
  }

  fun setImageResource(@DrawableRes i: Int) {
    // This only sets the drawable; the icon is not shown until addIconView has added it.
    this@ILView.ivIcon.setImageResource(i)
  }


  fun addIconView(width: Int = FrameLayout.LayoutParams.WRAP_CONTENT, height: Int = FrameLayout.LayoutParams.WRAP_CONTENT) {
    ivIcon.removeFromSuperview()
    addView(ivIcon, FrameLayout.LayoutParams(width, height).apply { this.gravity = Gravity.CENTER })
  }


}
