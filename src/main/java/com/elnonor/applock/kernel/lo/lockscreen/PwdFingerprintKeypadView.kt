/*
 * Lock screen view that pairs a numeric password keypad with a fingerprint view. Setup inflates
 * the layout, shows pwdHint, verifies the password on every change from the input view, and
 * forwards fingerprint retry requests. applyTheme styles the background, icon frame, input field
 * and key board from an external theme package, or else falls back to built-in drawables tinted
 * with the stored color. BBButton key presses drive the input view through onClick, while
 * updatePwdBoard and onPwdVisibilityChanged show or hide the keypad and the fingerprint view,
 * whose visibility also gates whether entered digits reach it.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.android.extensions.setBackgroundColorFilter
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.BBButton
import com.elnonor.applock.kernel.lock.BPView
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

class PwdFingerprintKeypadView(context: Context) : PwdKeypadView(context) {
    init {
        setup(context)
    }

    private fun setup(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.pv_pwd_fp_layout, this, true)
        findViewById<TextView>(ViewIds.tvHint).text = pwdHint
        // Runs after each change to the entered password, whether a digit was added or removed.
        findViewById<BPView>(ViewIds.passwordView).doOnPwdChanged = {
            if (verifyPwd(it)) {
                // Once verifyPwd accepts the password, the input view's disableInput flag is set
                // so that later key presses are not taken as a new attempt.
                findViewById<BPView>(ViewIds.passwordView).disableInput.set(true)
            }
            val tvHint = findViewById<TextView>(ViewIds.tvHint)
            updateHintVisibility(tvHint, it)
        }
        findViewById<FkukkoView>(ViewIds.fpMain).doOnNeedRetry = {
            notifyFpNeedRetry()
        }
    }

    override fun applyTheme(pkg: String) {
        super.applyTheme(pkg)
        // a theme from another package replaces the built-in look
        if (themePkg.isNotEmpty() && themePkg != "com.elnonor.applock") {
            ThemeHelper.apply {
                applyImageDrawable(themeRes, findViewById<ImageView>(ViewIds.ivBg), "bg_default", default = bgPart, pkg = themePkg)
                applyStyleAttrs(themeRes, findViewById<FrameLayout>(ViewIds.flIconBg), name = "icon_bg_style", pkg = themePkg)
                applyViewBackground(themeRes, findViewById<FrameLayout>(ViewIds.flIconBg), "icon_bg", pkg = themePkg)
                applyStyleAttrs(themeRes, findViewById<ImageView>(ViewIds.ivAppIcon), name = "icon_style", pkg = themePkg)
                applyViewBackground(themeRes, findViewById<BPView>(ViewIds.passwordView), "num_input_bg", pkg = themePkg)
                // The input frame receives two margin sets in turn, one from getInputLayoutParams
                // with false and one with true.
                applyMargins(findViewById<FrameLayout>(ViewIds.flInput), getInputLayoutParams(context,themeRes,themePkg,false))
                applyMargins(findViewById<FrameLayout>(ViewIds.flInput), getInputLayoutParams(context,themeRes,themePkg,true))
                setupNumBoard(themeRes, findViewById<View>(ViewIds.inNumMainView) as ViewGroup, findViewById(ViewIds.passwordView))
                findViewById<BPView>(ViewIds.passwordView).setThemePkg(pkg)
            }
        } else {
            findViewById<ImageView>(ViewIds.ivBg).apply{
                setImageDrawable(ThemeHelper.getDefaultBackground(this@PwdFingerprintKeypadView.context, false, true))
            }
            findViewById<FrameLayout>(ViewIds.flIconBg).setBackgroundResource(R.drawable.shape_rect_icon_bg)
            findViewById<BPView>(ViewIds.passwordView).apply {
                // The built-in input background is tinted with the color read from SettingsStore,
                // so the field follows the user's chosen color.
                setBackgroundResource(R.drawable.shape_rect_num_input_bg)
                setBackgroundColorFilter(SettingsStore.getColor(this@PwdFingerprintKeypadView.context))
            }
            // Without themeRes, setupNumBoard builds the keys from its defaults, and
            // setThemePkg("") below clears any package left by an earlier external theme.
            setupNumBoard(boardView = findViewById<View>(ViewIds.inNumMainView) as ViewGroup, pwdView = findViewById(ViewIds.passwordView))
            findViewById<BPView>(ViewIds.passwordView).setThemePkg("")
        }
    }

    override fun updatePwdBoard(isPwd: Boolean) {
        super.updatePwdBoard(isPwd)
        findViewById<BPView>(ViewIds.passwordView).visibility = if (isPwd) View.VISIBLE else View.GONE
        // The key board and the input field are hidden together, so in non-password mode no digits
        // can be typed.
        findViewById<View>(ViewIds.inNumMainView).visibility = if (isPwd) View.VISIBLE else View.GONE
        val tvHint = findViewById<TextView>(ViewIds.tvHint)
        // Hint visibility is recomputed without the current input, since only the board mode has
        // changed.
        updateHintVisibility(tvHint)
    }

    /**
     * Input counts as enabled only while the fingerprint view is visible.
     */
    override fun isInputEnabled(): Boolean = findViewById<FkukkoView>(ViewIds.fpMain).visibility == View.VISIBLE

    override fun onClick(v: View) {
        // Clicks from any view other than a BBButton are ignored.
        if(v !is BBButton) return
        // key 10 goes back, key 11 deletes the last digit
        when (val number = v.number) {
            10 -> {
                notifyClickBack()
            }
            11 -> {
                findViewById<BPView>(ViewIds.passwordView).deleteLast()
            }
            else -> {
                // The key press vibrates before the digit is added.
                vibrate()
                findViewById<BPView>(ViewIds.passwordView).addDigit(number)
            }
        }
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        if(icon == null) return
        findViewById<ImageView>(ViewIds.ivAppIcon).setImageDrawable(icon)
    }

    override fun enablePreviewMode() {
        super.enablePreviewMode()
        // Preview mode hides the hint, which stays hidden until something else changes its
        // visibility.
        findViewById<TextView>(ViewIds.tvHint).visibility = View.GONE
    }

    override fun onDigitEntered(digit: Int) {
        super.onDigitEntered(digit)
        // While the fingerprint view is hidden, the entered digit does not reach it.
        if (isInputEnabled()) findViewById<FkukkoView>(ViewIds.fpMain).state = digit
    }

    override fun onPwdVisibilityChanged(enable: Boolean) {
        super.onPwdVisibilityChanged(enable)
        findViewById<FkukkoView>(ViewIds.fpMain).visibility = if(enable) View.VISIBLE else View.GONE
    }
}
