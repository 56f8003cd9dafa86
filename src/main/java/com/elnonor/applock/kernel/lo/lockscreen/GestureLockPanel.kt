/*
 * A gesture-pattern lock panel that inflates its layout and feeds one lazily built theme data
 * object to its background, icon and pattern views. It receives the drawn pattern as a listener
 * and passes it to verifyPattern. Board shown/hidden and window attach/detach callbacks each run
 * the superclass first, then call a fixed method on each of the same three child views. The shared
 * data object keeps its identity for the panel's lifetime, and only its cache is cleared on
 * detach.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import androidx.appcompat.content.res.AppCompatResources
import android.graphics.drawable.Drawable

import com.elnonor.applock.R
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.kernel.animation.BlView
import com.elnonor.applock.kernel.animation.LIView
import com.elnonor.applock.kernel.animation.LPView

class GestureLockPanel(
    context: Context
) : PatternKeypadView(context), PatternView3.PatternListener {
    /**
     * Built once, on first access, by invoking NumberDataFactory with this panel. It captures
     * whatever themeRes and themePkg hold at that moment, and later theme changes do not rebuild
     * it.
     */
    private val data by lazy { NumberDataFactory(this)() }

    init {
        setup(context)
    }

    private fun setup(ctx: Context) {
        inflate(ctx, R.layout.clik_pwdboard_gesture, this)

        // A retry request from the fingerprint view is passed on through notifyFpNeedRetry.
        findViewById<FkukkoView>(R.id.fpMain).doOnNeedRetry = { notifyFpNeedRetry() }
    }

    override fun applyTheme(pkg: String) {
        super.applyTheme(pkg)
        findViewById<BlView>(R.id.lvBg).setData(data)
        findViewById<LIView>(R.id.lvIcon).setData(data)
        findViewById<LPView>(R.id.gestureView).setData(data)
        // The panel itself receives the pattern callbacks through its PatternView3.PatternListener
        // implementation.
        findViewById<LPView>(R.id.gestureView).listener = this
        findViewById<BlView>(R.id.lvBg).onVisibilityChanged(false)
        findViewById<LIView>(R.id.lvIcon).onVisibilityChanged(false)
    }

    override fun updatePwdBoard(isPwdBoard: Boolean) {
        super.updatePwdBoard(isPwdBoard)
        findViewById<LPView>(R.id.gestureView).visibility =
            if (isPwdBoard) VISIBLE else GONE
    }

    override fun isInputEnabled(): Boolean {
        // Input counts as enabled only while the fingerprint view is VISIBLE, and
        // onPwdVisibilityChanged sets that visibility.
        return findViewById<FkukkoView>(R.id.fpMain).visibility == VISIBLE
    }

    override fun onBoardShown() {
        super.onBoardShown()
        findViewById<BlView>(R.id.lvBg).onDetach()
        findViewById<LIView>(R.id.lvIcon).onDetach()
        findViewById<LPView>(R.id.gestureView).onCreate()
    }

    override fun onBoardHidden() {
        super.onBoardHidden()
        findViewById<BlView>(R.id.lvBg).onAttach()
        findViewById<LIView>(R.id.lvIcon).onAttach()
        findViewById<LPView>(R.id.gestureView).onDestroy()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<BlView>(R.id.lvBg).onPause()
        findViewById<LIView>(R.id.lvIcon).onPause()
        findViewById<LPView>(R.id.gestureView).onFinish()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<BlView>(R.id.lvBg).onResume()
        findViewById<LIView>(R.id.lvIcon).onResume()
        findViewById<LPView>(R.id.gestureView).onRestore()
        // Only the cache is dropped. The lazy delegate is not reset, so the same data object is
        // reused if the panel is attached again.
        data.clearCache()
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // With no icon, the gear drawable is shown instead, while super still receives the null.
        if (icon == null) {
            findViewById<LIView>(R.id.lvIcon).setAppIcon(
                AppCompatResources.getDrawable(context, R.drawable.ic_gear_24)
            )
        } else {
            findViewById<LIView>(R.id.lvIcon).setAppIcon(icon)
        }
    }

    override fun enablePreviewMode() {
        super.enablePreviewMode()
        findViewById<LPView>(R.id.gestureView).resetPattern()
    }

    override fun onDigitEntered(n: Int) {
        super.onDigitEntered(n)
        if (isInputEnabled()) {
            // The entered digit becomes the fingerprint view's state only while that view is
            // visible. Otherwise only super sees it.
            findViewById<FkukkoView>(R.id.fpMain).state = n
        }
    }

    override fun onPwdVisibilityChanged(isVisible: Boolean) {
        super.onPwdVisibilityChanged(isVisible)
        findViewById<FkukkoView>(R.id.fpMain).visibility = if (isVisible) VISIBLE else GONE
    }

    override fun onPatternStart(pattern: List<IntPair>) {
        // The verification result arrives in the callback. Only a failed check switches the
        // pattern view to display mode 1, and the clear below is posted whatever the result.
        verifyPattern(pattern) {
            if (!it) {
                findViewById<LPView>(R.id.gestureView).setDisplayMode(1)
            }
        }
        findViewById<LPView>(R.id.gestureView).postClearPattern()
    }

    /**
     * Cell additions, detection and reset need no handling here, since onPatternStart does all the
     * pattern work.
     */
    override fun onPatternCellAdded(pattern: List<IntPair>) {
    }

    override fun onPatternDetected() {
    }

    override fun onPatternReset() {
    }
}
