/*
 * Lock screen view that inflates a themed layout and drives its parts from the lock callbacks. The
 * layout holds an animated background, an app icon, a pattern board and a fingerprint view. The
 * background view gets the WallAnimThemeData. It is started on attach, stopped on detach and in
 * onPrepare, paused when the lock is shown and resumed when the lock is destroyed. A change of
 * orientation swaps between a portrait ConstraintSet cloned from the inflated layout and a
 * landscape set loaded from a second layout. Pattern input comes in through PatternListener and is
 * checked with verifyPattern.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.elnonor.applock.R
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.AbstractLockView
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PPPView
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.kernel.lo.anim.AnimationLayout
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.util.ThemeHelper
import app.android.extensions.setPaddingFast

class ThemedLockView(context: Context) : AbstractLockView(context),
    PatternView3.PatternListener {

    private val data by lazy { WallAnimThemeData(themeRes, themePkg) }
    private val constraintPort by lazy { ConstraintSet() }
    private val constraintLand by lazy { ConstraintSet() }
    /**
     * Top padding used only in portrait for the icon background, worked out the first time
     * showPortLayout runs.
     */
    private val iconOffset by lazy(ResourceSizeProvider(this))
    /**
     * Marks that the next applyLandState call is the one made while the view is being built.
     * initTheme sets it and applyLandState clears it.
     */
    private var skipFirstAnimation = false

    init {
        initTheme(context)
    }

    private fun initTheme(context: Context) {
        skipFirstAnimation = true
        // Inflation must come first, because animView and every findViewById below are looked up
        // inside this layout. constraintPort then copies the inflated constraints as the portrait
        // starting point.
        LayoutInflater.from(context).inflate(R.layout.view_offset, this, true)
        constraintPort.clone(animView)
        constraintLand.clone(context, R.layout.wset4)
        // Passing data here is what first creates the lazy WallAnimThemeData.
        findViewById<WBlView>(R.id.lvBg).setData(data)

        // Without a theme, a bundled icon background is used. With one, the icon background and
        // icon style come from the theme package's resources.
        if (!hasTheme) {
            findViewById<FrameLayout>(R.id.flIconBg).setBackgroundResource(R.drawable.ic_icon_bg)
        } else {
            val iconBg = findViewById<FrameLayout>(R.id.flIconBg)
            ThemeHelper.applyViewBackground(themeRes, iconBg, "icon_bg", pkg = themePkg)
            val icon: ImageView = findViewById(R.id.ivAppIcon)
            ThemeHelper.applyStyleAttrs(themeRes, icon, name = "icon_style", pkg = themePkg)
        }

        findViewById<PPPView>(R.id.gestureView).setPackage(themePkg)
        findViewById<PPPView>(R.id.gestureView).listener = this
        // A retry request from the fingerprint view dismisses the lock.
        findViewById<FkukkoView>(R.id.fpMain).doOnNeedRetry = {
            onDismissed()
        }
        // Runs last so all views above already exist, and skipFirstAnimation is still true here.
        applyLandState(isLand, false)
    }

    override fun onPrepare() {
        super.onPrepare()
        findViewById<WBlView>(R.id.lvBg).onStop()
    }

    override fun showLandLayout() {
        findViewById<FrameLayout>(R.id.flIconBg).setPaddingFast(top = 0)
    }

    override fun showPortLayout() {
        findViewById<FrameLayout>(R.id.flIconBg).setPaddingFast(top = iconOffset)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<WBlView>(R.id.lvBg).onStart()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<WBlView>(R.id.lvBg).onStop()
    }

    override val boardView: View
        get() = findViewById(R.id.gestureView)

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // A null icon still reaches super but leaves the current image as it is.
        icon ?: return
        findViewById<ImageView>(R.id.ivAppIcon).setImageDrawable(icon)
    }

    override fun onLockShown() {
        super.onLockShown()
        findViewById<WBlView>(R.id.lvBg).pauseAnimation()
    }

    override fun onLockDestroyed() {
        super.onLockDestroyed()
        // Besides resuming the background, this call applies dark mode to the context again.
        findViewById<WBlView>(R.id.lvBg).resumeAnimation()
        ThemeHelper.applyDarkMode(context)
    }

    override fun prepareViews() {
        super.prepareViews()
        findViewById<ImageView>(R.id.ivAppIcon).visibility = View.VISIBLE
    }

    override fun onToolbarAction(state: Int) {
        super.onToolbarAction(state)
        // Toolbar state reaches fpMain only while fpMain is visible, and onPwdBoardVisibility sets
        // that visibility.
        if (supportsToolbar()) {
            findViewById<FkukkoView>(R.id.fpMain).state = state
        }
    }

    override fun setHasPwdBoardState(visible: Boolean) {
        super.setHasPwdBoardState(visible)
        findViewById<PPPView>(R.id.gestureView).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onPwdBoardVisibility(visible: Boolean) {
        super.onPwdBoardVisibility(visible)
        findViewById<FkukkoView>(R.id.fpMain).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun supportsToolbar(): Boolean {
        return findViewById<View>(R.id.fpMain).visibility == View.VISIBLE
    }

    override val animView: AnimationLayout
        get() = findViewById(R.id.ctRootView)

    override fun applyLockedApp(pkg: String) {
        super.applyLockedApp(pkg)
        // Replaces any icon set earlier with the icon of the installed app for pkg.
        findViewById<ImageView>(R.id.ivAppIcon).setImageDrawable(AppLister.getAppIcon(context, pkg))
    }

    override fun applyPortRes(res: Resources) {
        val iconBg = findViewById<FrameLayout>(R.id.flIconBg)
        // Like applyLandRes, this lookup passes the theme package.
        ThemeHelper.applyStyleAttrs(res, iconBg, name = "icon_bg_style", pkg = themePkg)
    }

    override fun applyLandState(land: Boolean, force: Boolean) {
        super.applyLandState(land, force)
        // The first call comes from initTheme and leaves the background untouched
        if (skipFirstAnimation) {
            skipFirstAnimation = false
        } else {
            findViewById<WBlView>(R.id.lvBg).onVisibilityChanged(land)
        }
    }

    override fun applyLandRes(res: Resources) {
        val iconBg = findViewById<FrameLayout>(R.id.flIconBg)
        ThemeHelper.applyStyleAttrs(res, iconBg, name = "icon_bg_landscape_style", pkg = themePkg)
    }

    override fun setLandscape(land: Boolean) {
        if (land) {
            // Running transitions are ended first so that a half-finished one does not mix with
            // the new constraints. The 400 ms linear AutoTransition then animates the applyTo
            // below, while a switch to portrait is applied with no transition.
            TransitionManager.endTransitions(animView)
            val transition: TransitionSet = AutoTransition().also {
                it.setDuration(400L)
                it.setInterpolator(LinearInterpolator())
            }
            TransitionManager.beginDelayedTransition(animView, transition)
        }
        // The set is chosen from the land field, not from the land argument, so it follows the
        // current orientation.
        if (this.isLand) {
            constraintLand.applyTo(animView)
        } else {
            constraintPort.applyTo(animView)
        }
    }

    override fun onPatternStart(pattern: List<IntPair>) {
        // A failed check puts the board in display mode 1. A successful one changes nothing here.
        verifyPattern(pattern) {
            if (!it) {
                findViewById<PPPView>(R.id.gestureView).setDisplayMode(1)
            }
        }
        // The clear is posted right after verifyPattern is called, whatever the result turns out
        // to be.
        findViewById<PPPView>(R.id.gestureView).postClearPattern()
    }

    override fun onPatternCellAdded(pattern: List<IntPair>) {

    }

    override fun onPatternDetected() {

    }

    override fun onPatternReset() {

    }
}
