/*
 * Lock screen that unlocks by drawing a pattern, built on PatternKeypadView. Construction inflates
 * the layout into this view and hooks the fingerprint retry, and applyTheme then styles the icon
 * and pattern view from the theme package or from built-in resources before registering this view
 * as the pattern listener. A reported pattern goes to verifyPattern, and the pattern view switches
 * display mode on failure and then clears. The WBlView background starts and stops with window
 * attach and detach, and pauses while the board is shown.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PPPView
import com.elnonor.applock.kernel.lock.PatternView3.PatternListener
import com.elnonor.applock.kernel.animation.WBlView
import com.elnonor.applock.kernel.animation.WallAnimThemeData
import com.elnonor.applock.util.ThemeHelper

class GestureLockView(context: Context) : PatternKeypadView(context), PatternListener {

    /**
     * Built on each access, so themeRes and themePkg are read in applyTheme after super.applyTheme has run.
     */
    private val dataDelegate get() = WallAnimThemeData(themeRes, themePkg)

    init {
        setup(context)
    }

    private fun setup(ctx: Context) {
        val layoutId = R.layout.gesture_lock_view
        // attachToRoot is true, so the inflated children become descendants of this view, and
        // every findViewById call in this class depends on this step.
        LayoutInflater.from(ctx).inflate(layoutId, this, true)

        // Retry requests from the fingerprint view are passed to the base class through
        // notifyFpNeedRetry.
        findViewById<FkukkoView>(ViewIds.fpMain).doOnNeedRetry = {
            notifyFpNeedRetry()
        }
    }

    override fun applyTheme(pkg: String) {
        super.applyTheme(pkg)

        // dataDelegate is rebuilt at this point, so the background gets the theme that
        // super.applyTheme has just set.
        findViewById<WBlView>(ViewIds.lvBg).setData(dataDelegate)

        // An empty themePkg, or the app's own package, selects the built-in look in the else
        // branch.
        val hasTheme = themePkg.isNotEmpty() && themePkg != "com.elnonor.applock"
        if (hasTheme) {
            // 图标样式
            findViewById<FrameLayout>(ViewIds.flIconBg).also {
                ThemeHelper.applyStyleAttrs(themeRes, it, name = "icon_bg_style", pkg = themePkg)
                ThemeHelper.applyViewBackground(
                    themeRes,
                    it,
                    "icon_bg",
                    pkg = themePkg
                )
            }
            findViewById<ImageView>(ViewIds.ivAppIcon).also {
                ThemeHelper.applyStyleAttrs(themeRes, it, name = "icon_style", pkg = themePkg)
            }
            findViewById<PPPView>(ViewIds.gestureView).setPackage(themePkg)
        } else {
            findViewById<FrameLayout>(ViewIds.flIconBg).setBackgroundResource(R.drawable.bg_lock_icon)
            // Passing an empty package resets the pattern view when switching from a theme back to
            // the built-in look.
            findViewById<PPPView>(ViewIds.gestureView).setPackage("")
        }

        // The listener is set on each applyTheme call, so pattern callbacks only arrive after a
        // theme has been applied at least once.
        findViewById<PPPView>(ViewIds.gestureView).listener = this
        findViewById<WBlView>(ViewIds.lvBg).onVisibilityChanged(false)
    }

    override fun updatePwdBoard(visible: Boolean) {
        super.updatePwdBoard(visible)
        // 更新手势图案视图的可见性
        findViewById<PPPView>(ViewIds.gestureView).visibility = if (visible) VISIBLE else GONE
    }

    override fun isInputEnabled(): Boolean {
        // Input counts as enabled exactly when the fingerprint view is visible, and that
        // visibility follows onPwdVisibilityChanged.
        return findViewById<FkukkoView>(ViewIds.fpMain).visibility == VISIBLE
    }

    override fun onBoardShown() {
        super.onBoardShown()
        findViewById<WBlView>(ViewIds.lvBg).pauseAnimation()
    }

    override fun onBoardHidden() {
        super.onBoardHidden()
        findViewById<WBlView>(ViewIds.lvBg).resumeAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<WBlView>(ViewIds.lvBg).onStart()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<WBlView>(ViewIds.lvBg).onStop()
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // The base class still receives a null icon, but the ImageView keeps its current drawable.
        if (icon == null) return
        findViewById<ImageView>(ViewIds.ivAppIcon).setImageDrawable(icon)
    }

    override fun onDigitEntered(digit: Int) {
        super.onDigitEntered(digit)
        // 指纹视图状态更新
        if (isInputEnabled()) {
            // The digit becomes the fingerprint view's state only while that view is visible.
            findViewById<FkukkoView>(ViewIds.fpMain).state = digit
        }
    }

    override fun onPwdVisibilityChanged(visibility: Boolean) {
        super.onPwdVisibilityChanged(visibility)
        findViewById<FkukkoView>(ViewIds.fpMain).visibility =
            if (visibility) VISIBLE else GONE
    }

    override fun enablePreviewMode() {
        super.enablePreviewMode()
        findViewById<PPPView>(ViewIds.gestureView).resetPattern()
    }

    // ========================================================================
    // 手势锁定回调实现
    // ========================================================================
    override fun onPatternStart(pattern: List<IntPair>) {
        // Display mode 1 is set only from the callback when it reports false.
        verifyPattern(pattern) {
            if (!it) {
                // 验证失败时切换显示模式
                findViewById<PPPView>(ViewIds.gestureView).setDisplayMode(1)
            }
        }

        // 清除图案
        findViewById<PPPView>(ViewIds.gestureView).postClearPattern()
    }

    /**
     * The remaining listener callbacks do nothing in this view.
     */
    override fun onPatternCellAdded(pattern: List<IntPair>) {}

    override fun onPatternDetected() {}

    override fun onPatternReset() {}

}
