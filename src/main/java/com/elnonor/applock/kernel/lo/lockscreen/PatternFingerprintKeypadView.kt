/*
 * Lock screen view that pairs a drawn-pattern grid with a fingerprint view, and that acts as the
 * grid's own PatternListener. Construction inflates the layout and forwards fingerprint retry
 * requests. applyTheme styles the background, icon frame and grid from an external theme package
 * or from built-in resources, and only then registers this view as the grid listener. A finished
 * pattern goes to verifyPattern, a failure switches the grid's display mode, and the grid is then
 * queued for clearing. The fingerprint view's visibility doubles as the input-enabled flag that
 * gates forwarding of entered digits.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PPPView
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.util.ThemeHelper

class PatternFingerprintKeypadView(context: Context) : PatternKeypadView(context),PatternView3.PatternListener {

    init {
        setup(context)
    }

    private fun setup(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.pv_gesture_fp_layout, this, true)
        // Retry requests from the fingerprint view are passed on through notifyFpNeedRetry, so
        // callers above this view decide how to retry.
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
                // Like the other style calls here, this one passes themePkg.
                applyStyleAttrs(themeRes, findViewById<FrameLayout>(ViewIds.flIconBg), name = "icon_bg_style", pkg = themePkg)
                applyViewBackground(themeRes, findViewById<FrameLayout>(ViewIds.flIconBg), "icon_bg", pkg = themePkg)
                applyStyleAttrs(themeRes, findViewById<ImageView>(ViewIds.ivAppIcon), name = "icon_style", pkg = themePkg)
                findViewById<PPPView>(ViewIds.gestureView).apply {
                    setPackage(themePkg)
                }
            }
        } else {
            // The built-in branch resets every themed part, so switching back from an external
            // theme leaves none of its drawables behind.
            findViewById<ImageView>(ViewIds.ivBg).apply{
                setImageDrawable(ThemeHelper.getDefaultBackground(this@PatternFingerprintKeypadView.context, false, true))
            }
            findViewById<FrameLayout>(ViewIds.flIconBg).setBackgroundResource(R.drawable.shape_rect_icon_bg)
            findViewById<PPPView>(ViewIds.gestureView).apply {
                setPackage("")
            }
        }
        // The listener is set here and not in setup, so pattern callbacks reach this view only
        // after applyTheme has run at least once.
        findViewById<PPPView>(ViewIds.gestureView).listener = this
    }

    override fun updatePwdBoard(isPwd: Boolean) {
        super.updatePwdBoard(isPwd)
        // When isPwd is false the grid becomes GONE and cannot receive drawn patterns.
        findViewById<PPPView>(ViewIds.gestureView).visibility = if (isPwd) View.VISIBLE else View.GONE
    }

    /**
     * Input counts as enabled only while the fingerprint view is visible, which
     * onPwdVisibilityChanged(true) arranges.
     */
    override fun isInputEnabled(): Boolean = findViewById<FkukkoView>(ViewIds.fpMain).visibility == View.VISIBLE

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // A null icon still reaches the base class but leaves the previously shown image in place.
        if(icon == null) return
        findViewById<ImageView>(ViewIds.ivAppIcon).setImageDrawable(icon)
    }

    override fun onDigitEntered(digit: Int) {
        super.onDigitEntered(digit)
        // The digit is stored as the fingerprint view's state; while that view is hidden the digit
        // is dropped here.
        if (isInputEnabled()) findViewById<FkukkoView>(ViewIds.fpMain).state = digit
    }

    override fun onPwdVisibilityChanged(enable: Boolean) {
        super.onPwdVisibilityChanged(enable)
        findViewById<FkukkoView>(ViewIds.fpMain).visibility = if(enable) View.VISIBLE else View.GONE
    }

    override fun enablePreviewMode() {
        super.enablePreviewMode()
        // Preview mode also wipes any pattern currently drawn on the grid.
        findViewById<PPPView>(ViewIds.gestureView).resetPattern()
    }

    /**
     * The reported pattern is verified as a whole, and the result callback alone decides whether
     * it is shown as rejected.
     */
    override fun onPatternStart(pattern: List<IntPair>) {
        verifyPattern(pattern) { result ->
            // display mode 1 marks the rejected pattern
            if(!result) findViewById<PPPView>(ViewIds.gestureView).setDisplayMode(1)
        }
        // The clear is queued whatever the verification outcome, so each attempt starts from an
        // empty grid.
        findViewById<PPPView>(ViewIds.gestureView).postClearPattern()
    }

    override fun onPatternReset() {}

    override fun onPatternCellAdded(pattern: List<IntPair>) {
    }

    override fun onPatternDetected() {}
}
