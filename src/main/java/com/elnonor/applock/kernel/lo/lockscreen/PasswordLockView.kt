/*
 * Lock screen that unlocks by typing a numeric password, built on PwdKeypadView. Construction
 * inflates the layout, shows pwdHint, and watches the password view: each change is checked with
 * verifyPwd, and input is disabled once a check passes. Keypad taps arrive in onClick, where key
 * 10 goes back, key 11 deletes and any other key adds its number as a digit. applyTheme styles the
 * icon, input background, input margins and number board from the theme package or from built-in
 * resources. Background animation and fingerprint visibility are handled as in GestureLockView.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.android.extensions.setBackgroundColorFilter
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.BBButton
import com.elnonor.applock.kernel.lock.BPView
import com.elnonor.applock.kernel.animation.WBlView
import com.elnonor.applock.kernel.animation.WallAnimThemeData
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

class PasswordLockView(context: Context) : PwdKeypadView(context) {

    /**
     * Built on each access, so themeRes and themePkg are read in applyTheme rather than during
     * construction, before any theme has been applied.
     */
    private val dataDelegate get() = WallAnimThemeData(themeRes, themePkg)

    init {
        setup(context)
    }

    private fun setup(ctx: Context) {
        val layoutId = R.layout.password_lock_view
        LayoutInflater.from(ctx).inflate(layoutId, this, true)

        // 设置提示文本
        val view = findViewById<TextView>(ViewIds.tvHint)
        // The hint text is set once here, and later changes only touch its visibility.
        view.setText(pwdHint)

        // 监听输入变化
        findViewById<BPView>(ViewIds.passwordView).doOnPwdChanged = { pwd ->
            if (verifyPwd(pwd)) {
                // Only a passing check disables input; a failed one leaves the keypad usable for
                // further digits.
                findViewById<BPView>(ViewIds.passwordView).disableInput.set(true)
            }
            val hint = findViewById<TextView>(ViewIds.tvHint)
            updateHintVisibility(hint, pwd)
        }

        findViewById<FkukkoView>(ViewIds.fpMain).doOnNeedRetry = {
            notifyFpNeedRetry()
        }
    }

    override fun applyTheme(pkg: String) {
        super.applyTheme(pkg)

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
            findViewById<BPView>(ViewIds.passwordView).also {
                ThemeHelper.applyViewBackground(
                    themeRes,
                    it,
                    "num_input_bg",
                    pkg = themePkg
                )
            }

            // 应用密码输入区域的主题配置
            findViewById<FrameLayout>(ViewIds.flInput).also {
                // Margins from the false variant and then the true variant of getInputLayoutParams
                // are both applied to flInput, in that order.
                applyMargins(
                    it,
                    ThemeHelper.getInputLayoutParams(context, themeRes, themePkg, false)
                )
                applyMargins(
                    it,
                    ThemeHelper.getInputLayoutParams(context, themeRes, themePkg, true)
                )
            }

            // The themed board setup receives themeRes, while the else branch leaves that argument
            // at its default.
            setupNumBoard(
                themeRes,
                findViewById(ViewIds.inNumMainView),
                findViewById(ViewIds.passwordView)
            )
            findViewById<BPView>(ViewIds.passwordView).setThemePkg(pkg)
        } else {
            findViewById<FrameLayout>(ViewIds.flIconBg).setBackgroundResource(R.drawable.bg_lock_icon)

            findViewById<BPView>(ViewIds.passwordView).let {
                it.setBackgroundResource(R.drawable.bg_key)
                // The built-in key background is tinted with the colour stored in SettingsStore.
                it.setBackgroundColorFilter(SettingsStore.getColor(context))
            }
            setupNumBoard(
                boardView = findViewById(ViewIds.inNumMainView),
                pwdView = findViewById(ViewIds.passwordView)
            )
            // An empty package resets the password view when switching from a theme back to the
            // built-in look.
            findViewById<BPView>(ViewIds.passwordView).setThemePkg("")
        }

        // The background is marked not visible at the end of every theme application.
        findViewById<WBlView>(ViewIds.lvBg).onVisibilityChanged(false)
    }

    // ========================================================================
    // 生命周期和辅助方法
    // ========================================================================

    override fun updatePwdBoard(visible: Boolean) {
        super.updatePwdBoard(visible)
        // 更新密码输入视图和主数字板的可见性
        findViewById<BPView>(ViewIds.passwordView).visibility = if (visible) VISIBLE else GONE
        // The password field and the number board are always shown or hidden together.
        findViewById<View>(ViewIds.inNumMainView).visibility = if (visible) VISIBLE else GONE

        val hint = findViewById<TextView>(ViewIds.tvHint)
        // Unlike the change listener, this call passes no password to updateHintVisibility.
        updateHintVisibility(hint)
    }

    override fun isInputEnabled(): Boolean {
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

    override fun onClick(v: View) {
        // Taps on anything other than a BBButton are ignored.
        if (v !is BBButton) return

        // 10: 返回键, 11: 删除键, 其余为数字键
        when (v.number) {
            10 -> notifyClickBack()
            // Key 11 removes the last digit without vibrating, and key 10 does not vibrate either,
            // so only digit keys give haptic feedback.
            11 -> findViewById<BPView>(ViewIds.passwordView).deleteLast()
            else -> {
                // Called before the digit is added, so the key vibrates before the password view
                // sees the new digit.
                vibrate()
                findViewById<BPView>(ViewIds.passwordView).addDigit(v.number)
            }
        }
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

    override fun enablePreviewMode() {
        super.enablePreviewMode()
        // Preview mode hides the hint, while updatePwdBoard can make it visible again through
        // updateHintVisibility.
        findViewById<TextView>(ViewIds.tvHint).visibility = GONE
    }

    override fun onDigitEntered(digit: Int) {
        super.onDigitEntered(digit)
        // 指纹视图状态更新
        if (isInputEnabled()) {
            // The digit becomes the fingerprint view's state only while that view is visible,
            // which is also what isInputEnabled checks.
            findViewById<FkukkoView>(ViewIds.fpMain).state = digit
        }
    }

    override fun onPwdVisibilityChanged(visibility: Boolean) {
        super.onPwdVisibilityChanged(visibility)
        // This visibility is what isInputEnabled reads, so hiding the fingerprint view also stops
        // digits from reaching its state.
        findViewById<FkukkoView>(ViewIds.fpMain).visibility =
            if (visibility) VISIBLE else GONE
    }
}
