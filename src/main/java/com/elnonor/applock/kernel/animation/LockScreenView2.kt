/*
 * A lock screen view that inflates a layout holding a background, an app icon, a pattern board and
 * a fingerprint view, then passes the parent's lifecycle calls on to each of them. initTheme runs
 * during construction: it inflates the layout, snapshots the portrait constraints from the
 * inflated root and the landscape constraints from a second layout, hands one shared LiveThemeData
 * to the child views and wires their callbacks. setLandscape later swaps between the two saved
 * constraint sets. Pattern input arrives through onPatternStart, which asks the parent to verify
 * it.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.AbstractLockView
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.kernel.lo.anim.AnimationLayout
import com.elnonor.applock.kernel.data.AppLister
import app.android.extensions.getDrawableSafe

class LockScreenView2 constructor(context: Context) : AbstractLockView(context), PatternView3.PatternListener {

    /**
     * Lazy, but first read by initTheme during construction, so the theme is parsed then; the
     * inherited themeRes and themePkg must already be usable at that point.
     */
    private val data by lazy { LiveThemeData(themeRes, themePkg) }
    /**
     * Set by initTheme and cleared by the first applyLandState call, which it makes return early.
     */
    private var initialized = false
    /**
     * Portrait and landscape constraint snapshots taken in initTheme and applied to the root by
     * setLandscape.
     */
    private val constraintPort by lazy { ConstraintSet() }
    private val constraintLand by lazy { ConstraintSet() }

    init {
        initTheme(context)
    }

    /**
     * Resumes and restores the child views, the same calls that onDetachedFromWindow makes.
     */
    override fun onPrepare() {
        super.onPrepare()

        findViewById<BlView>(ViewIds.lvBg).onResume()
        findViewById<LIView>(ViewIds.lvIcon).onResume()
        findViewById<LPView>(ViewIds.gestureView).onRestore()
    }

    override val animView: AnimationLayout
        get() = findViewById<AnimationLayout>(ViewIds.ctRootView)

    override fun onPatternReset() {
    }

    override val boardView: View
        get() = findViewById<LPView>(ViewIds.gestureView)

    /**
     * Follows the fingerprint view's visibility, which onPwdBoardVisibility toggles.
     */
    override fun supportsToolbar(): kotlin.Boolean {
        return findViewById<FkukkoView>(ViewIds.fpMain).visibility == android.view.View.VISIBLE
    }

    /**
     * Attaching pauses the background and icon and finishes the board; detaching below reverses
     * these calls.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<BlView>(ViewIds.lvBg).onPause()
        findViewById<LIView>(ViewIds.lvIcon).onPause()
        findViewById<LPView>(ViewIds.gestureView).onFinish()
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        findViewById<BlView>(ViewIds.lvBg).onResume()
        findViewById<LIView>(ViewIds.lvIcon).onResume()
        findViewById<LPView>(ViewIds.gestureView).onRestore()
        // Detaching also empties the theme's bitmap cache.
        data.clearCache()
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        if (icon == null) {
            // fallback drawable resource when no icon is given
            findViewById<LIView>(ViewIds.lvIcon).setAppIcon(context.getDrawableSafe(R.drawable.ic_default_app))
        } else {
            findViewById<LIView>(ViewIds.lvIcon).setAppIcon(icon)
        }
    }

    override fun onLockShown() {
        super.onLockShown()
        findViewById<BlView>(ViewIds.lvBg).onDetach()
        findViewById<LIView>(ViewIds.lvIcon).onDetach()
        findViewById<LPView>(ViewIds.gestureView).onCreate()
    }

    override fun onLockDestroyed() {
        super.onLockDestroyed()
        findViewById<BlView>(ViewIds.lvBg).onAttach()
        findViewById<LIView>(ViewIds.lvIcon).onAttach()
        findViewById<LPView>(ViewIds.gestureView).onDestroy()
    }

    override fun prepareViews() {
        super.prepareViews()
        findViewById<LIView>(ViewIds.lvIcon).setShowIcon(true)
    }

    private fun initTheme(context: Context) {
        initialized = true
        // portrait layout
        LayoutInflater.from(context).inflate(R.layout.lock_screen_view2, this, true)
        // Has to come after inflation, because clone copies the constraints of the root's inflated
        // children.
        constraintPort.clone(findViewById<AnimationLayout>(ViewIds.ctRootView))
        // landscape layout
        constraintLand.clone(context, R.layout.lock_screen_view2_land)
        // All three child views get the same LiveThemeData instance, so they also share its bitmap
        // cache.
        findViewById<BlView>(ViewIds.lvBg).setData(data)
        findViewById<LIView>(ViewIds.lvIcon).setData(data)
        findViewById<LPView>(ViewIds.gestureView).setData(data)
        findViewById<LPView>(ViewIds.gestureView).listener = this
        // A retry request from the fingerprint view dismisses the lock.
        findViewById<FkukkoView>(ViewIds.fpMain).doOnNeedRetry = {
            onDismissed()
        }
    }

    override fun onToolbarAction(type: kotlin.Int) {
        super.onToolbarAction(type)
        // Toolbar actions reach the fingerprint view only while it is visible, and the action type
        // becomes its state.
        if (supportsToolbar()) {
            findViewById<FkukkoView>(ViewIds.fpMain).state = type
        }
    }

    override fun applyLandRes(res: Resources) {
    }

    override fun applyPortRes(res: Resources) {
    }

    override fun setHasPwdBoardState(pwdBoardState: kotlin.Boolean) {
        super.setHasPwdBoardState(pwdBoardState)
        // When the state is false the board is GONE, so it takes no layout space.
        findViewById<LPView>(ViewIds.gestureView).setVisibility(if (pwdBoardState) VISIBLE else GONE)
    }

    override fun onPwdBoardVisibility(shown: kotlin.Boolean) {
        super.onPwdBoardVisibility(shown)
        findViewById<FkukkoView>(ViewIds.fpMain).setVisibility(if (shown) VISIBLE else GONE)
    }

    override fun applyLockedApp(pkg: String) {
        super.applyLockedApp(pkg)
        // Replaces any icon set earlier with the one looked up for the package.
        findViewById<LIView>(ViewIds.lvIcon).setAppIcon(AppLister.getAppIcon(context, pkg))
    }

    override fun applyLandState(oldLand: kotlin.Boolean, newLand: kotlin.Boolean) {
        super.applyLandState(oldLand, newLand)
        // the first call after inflating is skipped
        if (initialized) {
            initialized = false
            return
        }
        // The children receive the old orientation, not newLand.
        findViewById<BlView>(ViewIds.lvBg).onVisibilityChanged(oldLand)
        findViewById<LIView>(ViewIds.lvIcon).onVisibilityChanged(oldLand)
    }

    override fun showLandLayout() {
    }

    override fun showPortLayout() {
    }

    override fun setLandscape(landscape: kotlin.Boolean) {
        // The landscape argument is ignored; the land field decides which saved constraint set is
        // applied to the root.
        if (isLand) {
            constraintLand.applyTo(findViewById<AnimationLayout>(ViewIds.ctRootView))
            // requestLayout makes the newly applied constraints take effect on the next layout
            // pass.
            findViewById<AnimationLayout>(ViewIds.ctRootView).requestLayout()
        } else {
            constraintPort.applyTo(findViewById<AnimationLayout>(ViewIds.ctRootView))
            findViewById<AnimationLayout>(ViewIds.ctRootView).requestLayout()
        }
    }

    override fun onPatternStart(pattern: List<IntPair>) {
        // The result arrives through the callback, and only a failed check changes the board, to
        // display mode 1.
        verifyPattern(pattern) {
            if (!it) {
                findViewById<LPView>(ViewIds.gestureView).setDisplayMode(1)
            }
        }
        // Runs as soon as verifyPattern returns, whatever the result; the clear is posted rather
        // than done at once.
        findViewById<LPView>(ViewIds.gestureView).postClearPattern()
    }

    override fun onPatternCellAdded(pattern: List<IntPair>) {
    }

    override fun onPatternDetected() {
    }

}
