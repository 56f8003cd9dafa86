/*
 * Implements a numeric password lock screen with a fingerprint view. The password view reports
 * every change to a callback set up during construction. That callback checks the value with
 * verifyPwd, locks further input on success, and refreshes the hint. Keypad presses come in
 * through onClick and are turned into back, delete or digit actions on the password view.
 * applyTheme styles the background, the app icon frame, the keypad and the password dots, either
 * from an external theme package or from the default drawables tinted with the stored color.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elnonor.applock.R
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.BBButton
import com.elnonor.applock.kernel.lock.BPView
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

class PasswordLockView2 @JvmOverloads constructor(
    context: Context
) : PwdKeypadView(context) {

    /**
     * The value is read once on first use. A loader exception leaves it uninitialised, so the next
     * read tries again.
     */
    private val themeImgPaths: String by lazy {
      PasswordThemeImgPathsLoader(this).loadThemeImgPaths()
    }

    init {
        setup(context)
    }

    private fun setup(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.kt2_password_lock, this, true)

        // The hint text is set only once, at construction.
        findViewById<TextView>(R.id.tvHint).text = pwdHint

        findViewById<BPView>(R.id.passwordView).doOnPwdChanged = { pwd ->
            if (verifyPwd(pwd)) {
                // Setting this flag after a match keeps further digits from being entered once the
                // password has been accepted.
                findViewById<BPView>(R.id.passwordView).disableInput.set(true)
            }
            updateHintVisibility(findViewById<TextView>(R.id.tvHint), pwd)
        }

        findViewById<FkukkoView>(R.id.fpMain).doOnNeedRetry = {
            notifyFpNeedRetry()
        }

    }

    override fun applyTheme(pkg: String) {
        super.applyTheme(pkg)
        if (themePkg.isNotEmpty() && themePkg != "com.elnonor.applock") {
            // the first entry of the theme's image paths is the background image
            val bgImgPath = try {
                 // split always yields at least one element. For example, "bg.png|x.png" gives
                 // "bg.png", and input with no '|' is returned whole. The catch handles exceptions
                 // thrown while loading themeImgPaths.
                 themeImgPaths.split("|")[0]
            } catch (ex: Exception) {
                 ""
            }
            Glide.with(context).load(bgImgPath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_lock_bg)
                    .into(findViewById<ImageView>(R.id.ivBg))

            findViewById<ImageView>(R.id.ivAppIcon).apply {
                ThemeHelper.applyStyle(themeRes, this, R.style.img_lock_app)
                val ivIconBg = this@PasswordLockView2.findViewById<FrameLayout>(R.id.flIconBg)
                ThemeHelper.applyStyle(themeRes, ivIconBg, R.style.img_lock_app_icon_bg)
                ivIconBg.setBackgroundResource(R.drawable.icon_kt_theme_lock_icon_bg)
                ThemeHelper.applyStyle(themeRes, this, R.style.img_lock_app)
            }

            val passwordView = findViewById<BPView>(R.id.passwordView)
            passwordView.setBackgroundResource(R.drawable.icon_cm_lock_kb_bg)
            // Margins are computed from the orientation at the time applyTheme runs, so a later
            // rotation is only reflected if applyTheme runs again.
            applyMargins(findViewById<FrameLayout>(R.id.flInput), ThemeHelper.getKeypadLayoutParams(context, AppLockHelper.isLandscapeNow(context)))

            // The keypad is built from the theme's resources, with the password view passed in
            // alongside it.
            setupNumBoard(themeRes, findViewById<View>(R.id.inNumMainView) as ViewGroup, passwordView, true)
            // The password view draws its dots from the same theme package as the board.
            passwordView.setThemePkg(themePkg)
        } else {
            findViewById<ImageView>(R.id.ivBg).setImageDrawable(
                ThemeHelper.getDefaultBackground(context, false, true)
            )
            findViewById<FrameLayout>(R.id.flIconBg).setBackgroundResource(R.drawable.icon_lock_app_circle_bg)
            val passwordView = findViewById<BPView>(R.id.passwordView)
            passwordView.setBackgroundResource(R.drawable.icon_lock_k_bg)
            // In the default look, the keypad background is tinted with the color kept in
            // settings.
            passwordView.setBackgroundColorFilter(SettingsStore.getColor(context))

            // This call uses named arguments, so the theme-related parameters keep their defaults.
            setupNumBoard(boardView = findViewById<View>(R.id.inNumMainView) as ViewGroup, pwdView = passwordView)
            // An empty package puts the dots back on their default drawing.
            passwordView.setThemePkg("")
        }

    }

    override fun updatePwdBoard(visible: Boolean) {
        super.updatePwdBoard(visible)
        findViewById<BPView>(R.id.passwordView).visibility = if (visible) View.VISIBLE else View.GONE
        // The password view and the keypad are shown or hidden together.
        findViewById<View>(R.id.inNumMainView).visibility = if (visible) View.VISIBLE else View.GONE

        // No password is passed here, so the call relies on the method's default argument.
        updateHintVisibility(findViewById<TextView>(R.id.tvHint))
    }

    override fun isInputEnabled(): Boolean {
        // Input counts as enabled exactly when the fingerprint view is visible, which
        // onPwdVisibilityChanged controls.
        return findViewById<FkukkoView>(R.id.fpMain).visibility == View.VISIBLE
    }

    override fun onClick(v: View) {
        // Clicks from views other than BBButton are ignored.
        val button = v as? BBButton ?: return
        // 10 is the back key, 11 deletes the last digit
        when (button.number) {
            10 -> notifyClickBack()
            11 -> findViewById<BPView>(R.id.passwordView).deleteLast()
            else -> {
                // Only digit keys vibrate. For example, number 5 vibrates and then appends 5,
                // while 10 and 11 do not vibrate.
                vibrate()
                findViewById<BPView>(R.id.passwordView).addDigit(button.number)
            }
        }
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // A null icon still reaches the base class, but the shown image stays as it is.
        icon ?: return
        findViewById<ImageView>(R.id.ivAppIcon).setImageDrawable(icon)
    }

    override fun enablePreviewMode() {
        super.enablePreviewMode()
        // Preview mode hides the hint, and nothing here shows it again.
        findViewById<TextView>(R.id.tvHint).visibility = View.GONE
    }

    override fun onDigitEntered(digit: Int) {
        super.onDigitEntered(digit)
        if (isInputEnabled()) {
            // Digits become the fingerprint view's state only while that view is visible.
            findViewById<FkukkoView>(R.id.fpMain).state = digit
        }
    }

    override fun onPwdVisibilityChanged(visible: Boolean) {
        super.onPwdVisibilityChanged(visible)
        findViewById<FkukkoView>(R.id.fpMain).visibility = if (visible) View.VISIBLE else View.GONE
    }

}
