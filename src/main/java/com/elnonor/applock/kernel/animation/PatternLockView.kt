/*
 * Pattern-gesture lock screen that builds its UI on construction. initTheme inflates the gesture
 * layout, then clones portrait constraints from the inflated root and landscape constraints from a
 * second layout. It then applies theme styling or a default white circle, wires the pattern and
 * fingerprint callbacks, and calls applyLandState with the current land flag. setLandscape later
 * swaps between the two cloned ConstraintSets and animates only the change to landscape. A drawn
 * pattern reaches onPatternStart, which hands it to verifyPattern and marks a failure with display
 * mode 1. Toolbar actions and toolbar support both depend on the fingerprint view being visible,
 * which onPwdBoardVisibility controls.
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
import app.android.extensions.setPaddingFast
import com.elnonor.applock.R as IR
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.AbstractLockView

import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.kernel.lo.anim.AnimationLayout
import com.elnonor.applock.util.ThemeHelper

class PatternLockView(context: Context) : AbstractLockView(context), PatternView3.PatternListener {

    /**
     * Stays empty until initTheme clones the inflated root into it, so setLandscape relies on
     * initTheme having run.
     */
    private val constraintPort by lazy {
        ConstraintSet()
    }
    private val constraintLand by lazy {
        ConstraintSet()
    }
    /**
     * toInt truncates the pixel dimension, so 12.7 becomes 12; showPortLayout uses it as the top
     * padding of the icon background.
     */
    private val iconOffset by lazy {
        context.resources.getDimension(IR.dimen.mw_avatar_offset).toInt()
    }

    /**
     * The type argument is not checked against the real view, so each caller must pair an id with
     * its matching view type.
     */
    private fun <T : View> find(id: Int): T = findViewById(id)

    init {
        // Every find call in this class depends on the layout that initTheme inflates.
        initTheme(context)
    }

    override fun onToolbarAction(id: Int) {
        super.onToolbarAction(id)
        // The toolbar action id is forwarded as the fingerprint view's state only while that view
        // is visible.
        if (supportsToolbar()) (find<FkukkoView>(ViewIds.fpMain)).apply {
            state = id
        }
    }

    override fun setHasPwdBoardState(has: Boolean) {
        super.setHasPwdBoardState(has)
        // GONE also removes the pattern view from layout, so it takes no space.
        find<PatternView3>(ViewIds.gestureView).visibility =
            if (has) VISIBLE else GONE
    }

    override fun showLandLayout() {
        find<FrameLayout>(ViewIds.flIconBg).setPaddingFast(top = 0)
        // A themed landscape bitmap wins; bgLand is only the fallback.
        if (null != bgImageLand) find<ImageView>(ViewIds.ivBg).setImageBitmap(bgImageLand)
        else find<ImageView>(ViewIds.ivBg).setImageDrawable(bgLand)
    }

    /**
     * Both getters search the view tree on every access instead of caching the result.
     */
    override val animView get() = find<AnimationLayout>(ViewIds.ctRootView)
    override val boardView get() = find<PatternView3>(ViewIds.gestureView)

    override fun showPortLayout() {
        find<FrameLayout>(ViewIds.flIconBg).setPaddingFast(top = iconOffset)
        if (null != bgImagePort) find<ImageView>(ViewIds.ivBg).setImageBitmap(bgImagePort)
        else find<ImageView>(ViewIds.ivBg).setImageDrawable(bgPart)
    }

    override fun supportsToolbar(): Boolean {
        // onPwdBoardVisibility sets this visibility, so toolbar support follows the password
        // board.
        return (find<FkukkoView>(ViewIds.fpMain)).visibility == VISIBLE
    }

    override fun setAppIcon(d: Drawable?) {
        super.setAppIcon(d)
        // After the superclass handles it, a null drawable leaves the current icon unchanged.
        d ?: return
        find<ImageView>(ViewIds.ivAppIcon).setImageDrawable(d)
    }

    override fun onLockDestroyed() {
        super.onLockDestroyed()
        ThemeHelper.applyDarkMode(context)
    }

    override fun prepareViews() {
        super.prepareViews()
        find<ImageView>(ViewIds.ivAppIcon).visibility = VISIBLE
    }

    private fun initTheme(context: Context) {
        // attachToRoot is true, so the inflated views become children of this view and
        // findViewById can reach them.
        LayoutInflater.from(context).inflate(IR.layout.mw_lock_win_4_gesture, this, true)

        // Portrait constraints come from the inflated layout, landscape ones from a separate layout
        this.constraintPort.apply { clone((find<AnimationLayout>(ViewIds.ctRootView))) }
        // The landscape set is cloned from the layout resource without inflating it into the view
        // tree.
        this.constraintLand.apply { clone(context, IR.layout.mw_loc_win_4_landscape) }

        if (hasTheme) {
            val res = themeRes
            val pkg = themePkg
            find<FrameLayout>(ViewIds.flIconBg).apply {
                // The background is looked up by the resource name icon_bg in the theme package.
                ThemeHelper.applyViewBackground(res, this, "icon_bg", pkg = pkg)
            }
            find<ImageView>(ViewIds.ivAppIcon).apply {
                ThemeHelper.applyStyleAttrs(res, this, name = "icon_style", pkg = pkg)
            }
        } else {
            find<FrameLayout>(ViewIds.flIconBg)
                .setBackgroundResource(IR.drawable.mw_white_circle)
        }

        find<PatternView3>(ViewIds.gestureView).apply {
            setPackage(themePkg)
            // This view receives the pattern callbacks handled at the end of the class.
            listener = this@PatternLockView
        }

        find<FkukkoView>(ViewIds.fpMain).apply {
            // A retry request from the fingerprint view runs onDismissed.
            doOnNeedRetry = { onDismissed() }
        }

        // The current isLand flag and false are passed, so the starting layout matches the
        // orientation at construction.
        applyLandState(isLand, false)
    }

    override fun onPwdBoardVisibility(visible: Boolean) {
        super.onPwdBoardVisibility(visible)
        find<FkukkoView>(ViewIds.fpMain).visibility = if (visible) VISIBLE else GONE
    }

    override fun applyLockedApp(pkg: String) {
        super.applyLockedApp(pkg)
        // The icon is resolved from the locked package, replacing anything setAppIcon set earlier.
        find<ImageView>(ViewIds.ivAppIcon).setImageDrawable(AppLister.getAppIcon(context, pkg))
    }

    override fun applyPortRes(res: Resources) {
        ThemeHelper.apply {
            // bg_default is resolved against themePkg, and bgPart is passed along with it.
            applyImageDrawable(
                res,
                find<ImageView>(ViewIds.ivBg),
                "bg_default",
                bgPart,
                themePkg
            )
        }
        ThemeHelper.applyStyleAttrs(
            res,
            find<FrameLayout>(ViewIds.flIconBg),
            name = "icon_bg_style",
            pkg = themePkg
        )
    }

    override fun applyLandRes(res: Resources) {
        ThemeHelper.apply {
            applyImageDrawable(
                res,
                find<ImageView>(ViewIds.ivBg),
                "bg_landscape",
                bgLand,
                themePkg
            )
            // Landscape counterpart of applyPortRes, using bg_landscape and
            // icon_bg_landscape_style.
            applyStyleAttrs(
                res,
                find<FrameLayout>(ViewIds.flIconBg),
                name = "icon_bg_landscape_style", pkg = themePkg
            )
        }
    }

    override fun setLandscape(isLand: Boolean) {
        if (true == isLand) {
            // Only the switch to landscape animates. Running transitions on the root end first so
            // they don't overlap, and portrait applies instantly.
            TransitionManager.endTransitions(find<AnimationLayout>(ViewIds.ctRootView))
            val transitionSet = AutoTransition().apply {
                duration = 400L
                interpolator = LinearInterpolator()
            }
            // Must start before applyTo below so the 400 ms linear transition captures the
            // constraint change.
            TransitionManager.beginDelayedTransition(
                find<AnimationLayout>(ViewIds.ctRootView), transitionSet
            )
        }
        // Picks the set from land rather than the argument, so the current orientation decides
        // the layout even when the parameter disagrees.
        if (true == isLand) this.constraintLand.applyTo(find(ViewIds.ctRootView))
        else constraintPort.applyTo(find(ViewIds.ctRootView))
    }

    override fun onPatternStart(pattern: List<IntPair>) {
        // Failure sets display mode 1 on the pattern view.
        verifyPattern(pattern) { ok ->
            if (!ok) {
                find<PatternView3>(ViewIds.gestureView).setDisplayMode(1)
            }
        }
        // The clear is requested right after verifyPattern is called, whatever ok turns out to be.
        find<PatternView3>(ViewIds.gestureView).postClearPattern()
    }


    /**
     * The remaining PatternListener callbacks do nothing here.
     */
    override fun onPatternReset() {}
    override fun onPatternCellAdded(pattern: List<IntPair>) {}
    override fun onPatternDetected() {}
}
