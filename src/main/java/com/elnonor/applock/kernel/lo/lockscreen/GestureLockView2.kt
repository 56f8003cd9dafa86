/*
 * Implements a lock screen that unlocks with a drawn pattern and shows a fingerprint view next to
 * it. The layout is inflated during construction, but the view only registers itself as the
 * pattern listener inside applyTheme, so pattern callbacks arrive only after a theme has been
 * applied. When a pattern starts, it is passed to verifyPattern, and a failed result switches the
 * pattern view to display mode 1. applyTheme either styles the screen from an external theme
 * package or falls back to the default background and icon frame. The base-class visibility
 * callbacks show or hide the pattern and fingerprint views.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elnonor.applock.R
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PPPView
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.util.ThemeHelper

class GestureLockView2 @JvmOverloads constructor(
    context: Context
) : PatternKeypadView(context), PatternView3.PatternListener {

    override fun onPatternCellAdded(pattern: List<IntPair>) {
    }

    /**
     * Verification is requested here, at the start callback. The other three listener callbacks
     * are left empty.
     */
    override fun onPatternStart(pattern: List<IntPair>) {
        val gestureView = findViewById<PPPView>(R.id.gestureView)
        verifyPattern(pattern) { isSuccess ->
            if (!isSuccess) {
                // Only a failed verification changes the display mode. A successful result leaves
                // the view as it is.
                gestureView.setDisplayMode(1)
            }
        }
        // The clear is posted whatever the verification result is.
        gestureView.postClearPattern()
    }

    override fun onPatternDetected() {
    }

    override fun onPatternReset() {
    }

    /**
     * The value is read once, on first use, and kept for the life of the view. If the loader
     * throws, Kotlin's lazy stays uninitialised and the next read tries again.
     */
    private val themeImgPaths: String by lazy {
       GestureThemeImgPathsLoader(this).loadThemeImgPaths()
    }

    init {
        setup(context)
    }

    private fun setup(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.kt2_gesture_lock, this, true)

        // Fingerprint retry requests are forwarded to the base class.
        findViewById<FkukkoView>(R.id.fpMain).doOnNeedRetry = {
            notifyFpNeedRetry()
        }
    }

    override fun applyTheme(pkg: String) {
        super.applyTheme(pkg)
        // Only a non-empty theme package other than the app's own package takes the themed path.
        // Everything else uses the defaults.
        if (themePkg.isNotEmpty() && themePkg != "com.elnonor.applock") {
            // the first entry of the theme's image paths is the background image
            val bgImgPath = try {
               // split always returns at least one element, so [0] cannot go out of range. For
               // example, "a.png|b.png" gives "a.png", and a string with no '|' is returned whole.
               // The catch exists for exceptions thrown while loading themeImgPaths.
               themeImgPaths.split("|")[0]
            } catch (ex: Exception) {
                ""
            }

            // The placeholder is shown while Glide loads the image.
            Glide.with(context).load(bgImgPath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_lock_bg)
                    .into(findViewById<ImageView>(R.id.ivBg))

            findViewById<ImageView>(R.id.ivAppIcon).apply {
                ThemeHelper.applyStyle(themeRes, this, R.style.img_lock_app)
                val ivIconBg = this@GestureLockView2.findViewById<FrameLayout>(R.id.flIconBg)
                ThemeHelper.applyStyle(themeRes, ivIconBg, R.style.img_lock_app_icon_bg)
                // The fixed themed background is set after the frame's style is applied.
                ivIconBg.setBackgroundResource(R.drawable.icon_kt_theme_lock_icon_bg)
                ThemeHelper.applyStyle(themeRes, this, R.style.img_lock_app)
            }

            findViewById<PPPView>(R.id.gestureView).apply {
                // The pattern view is given the theme package so it can draw with that theme.
                setPackage(themePkg)
            }
        } else {
            findViewById<ImageView>(R.id.ivBg).setImageDrawable(
                ThemeHelper.getDefaultBackground(context, false, true)
            )
            findViewById<FrameLayout>(R.id.flIconBg).setBackgroundResource(R.drawable.icon_lock_app_circle_bg)

            findViewById<PPPView>(R.id.gestureView).apply {
                // An empty package puts the pattern view back on its default look.
                setPackage("")
            }
        }

        // This runs on both branches. Without this line, onPatternStart would never be called.
        findViewById<PPPView>(R.id.gestureView).listener = this

    }

    override fun updatePwdBoard(visible: Boolean) {
        super.updatePwdBoard(visible)
        // GONE also removes the pattern view from layout, not just from sight.
        findViewById<PPPView>(R.id.gestureView).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun isInputEnabled(): Boolean {
        // Input counts as enabled exactly when the fingerprint view is visible.
        // onPwdVisibilityChanged toggles that visibility.
        return findViewById<FkukkoView>(R.id.fpMain).visibility == View.VISIBLE
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // A null icon still reaches the base class, but the shown image is left unchanged.
        icon ?: return
        findViewById<ImageView>(R.id.ivAppIcon).setImageDrawable(icon)
    }

    override fun onDigitEntered(digit: Int) {
        super.onDigitEntered(digit)
        if (isInputEnabled()) {
            // Digits are forwarded as the fingerprint view's state only while that view is
            // visible.
            findViewById<FkukkoView>(R.id.fpMain).state = digit
        }
    }

    override fun onPwdVisibilityChanged(visible: Boolean) {
        super.onPwdVisibilityChanged(visible)
        findViewById<FkukkoView>(R.id.fpMain).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun enablePreviewMode() {
        super.enablePreviewMode()
        // Preview mode clears any pattern that has already been drawn.
        findViewById<PPPView>(R.id.gestureView).resetPattern()
    }

}
