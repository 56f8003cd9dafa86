/*
 * Lock screen view that inflates its layout, captures portrait and landscape constraint sets from
 * two layouts, and switches between them with an optional timed transition. Pattern input arrives
 * through the PatternView3 listener and is checked with verifyPattern. Background images come from
 * the current theme string: the part before the first "|" is the portrait path and the part after
 * it is the landscape path, both loaded with Glide. The base class drives the layout and resource
 * hooks, and these overrides fill in the icon, background and padding for each orientation.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import app.android.extensions.setPaddingFast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elnonor.applock.R
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.lock.AbstractLockView
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PatternView3
import com.elnonor.applock.kernel.lo.anim.AnimationLayout
import com.elnonor.applock.util.ThemeHelper
import kotlinx.android.synthetic.main.angel_shadow_lock_screen.view.*

/**
 * 布局文件angel_shadow_lock_screen.xml
 */
class LockScreenView(context: Context) : AbstractLockView(context), PatternView3.PatternListener {

    // These lazy delegates are declared above the init block because Kotlin runs initializers in
    // order, so they already exist when initTheme reads them.
    private val constraintPortDelegate = lazy { ConstraintSet() }
    private val constraintLandDelegate = lazy { ConstraintSet() }
    private val iconOffsetDelegate = lazy { resources.getDimensionPixelOffset(R.dimen.lock_icon_offset) }
    private val themeImgPathsDelegate = lazy { ThemeHelper.getNowThemeJson(context) }

    private val constraintPort: ConstraintSet by constraintPortDelegate
    private val constraintLand: ConstraintSet by constraintLandDelegate
    private val iconOffset: Int by iconOffsetDelegate
    private val themeImgPaths: String by themeImgPathsDelegate

    init {
        initTheme(context)
    }

    override fun onPatternCellAdded(pattern: List<IntPair>) {
    }

    override fun onPatternDetected() {
    }

    override fun onPatternReset() {
    }

    override fun onPatternStart(pattern: List<IntPair>) {
        // On a mismatch the gesture view gets display mode 1; the clear is posted whatever the
        // outcome.
        verifyPattern(pattern) { match ->
            if (!match) {
                gestureView.setDisplayMode(1)
            }
        }
        gestureView.postClearPattern()
    }

    private fun initTheme(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.angel_shadow_lock_screen, this, true)
        // Cloned only after inflation, so the portrait set records the layout as inflated, while
        // the landscape set comes from its own layout file.
        constraintPort.clone(ctRootView)
        constraintLand.clone(context, R.layout.angel_shadow_lock_screen_land)
        if (hasTheme) {
            flIconBg.setBackgroundResource(R.drawable.angel_shadow_icon_bg)
            ThemeHelper.applyStyle(themeRes, ivAppIcon, 2131821269)
        } else {
            flIconBg.setBackgroundResource(R.drawable.ic_white_bg)
        }
        gestureView.setPackage(themePkg)
        gestureView.listener = this
        // A retry request from fpMain dismisses the lock view.
        fpMain.doOnNeedRetry = {
            onDismissed()
        }
        // Run last, once both sets are captured, to apply the starting orientation.
        applyLandState(isLand, false)
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // A null icon leaves the image view's current drawable in place.
        if (icon == null) return
        ivAppIcon.setImageDrawable(icon)
    }

    protected override fun onPwdBoardVisibility(isVisibility: Boolean) {
        super.onPwdBoardVisibility(isVisibility)
        fpMain.isVisible = isVisibility
    }

    protected override fun setHasPwdBoardState(show: Boolean) {
        super.setHasPwdBoardState(show)
        gestureView.isVisible = show
    }

    protected override fun setLandscape(landscape: Boolean) {
        if (landscape) {
            // Pending transitions are ended first so the new one starts from the current
            // positions; it lasts 400 ms at a constant rate.
            TransitionManager.endTransitions(ctRootView)
            val transition = AutoTransition()
            transition.duration = 400
            transition.interpolator = LinearInterpolator()
            TransitionManager.beginDelayedTransition(ctRootView, transition)
        }
        // The set applied follows the land field rather than the parameter, so the animation flag
        // and the chosen layout can differ.
        if (isLand) {
            constraintLand.applyTo(ctRootView)
        } else {
            constraintPort.applyTo(ctRootView)
        }
    }

    protected override fun applyLockedApp(pkg: String) {
        super.applyLockedApp(pkg)
        ivAppIcon.setImageDrawable(AppLister.getAppIcon(context, pkg))
    }

    protected override fun applyPortRes(res: Resources) {
        val path = try {
            // For "a|b" this gives a; a failed Glide load shows the preview drawable instead.
            themeImgPaths.split("|")[0]
        } catch (e: Exception) {
            ""
        }
        Glide.with(context)
            .load(path)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.angel_shadow_preview)
            .into(ivBg)

        ThemeHelper.applyStyle(res, flIconBg, 2131821268)
    }

    protected override fun applyLandRes(res: Resources) {
        val path = try {
            // Index 1 is the part after the first "|"; with no "|" the lookup throws, is caught,
            // and the empty path is handed to Glide.
            themeImgPaths.split("|")[1]
        } catch (e: Exception) {
            ""
        }
        Glide.with(context)
            .load(path)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.angel_shadow_preview)
            .into(ivBg)
        ThemeHelper.applyStyle(res, flIconBg, 2131821268)
    }

    override fun onLockDestroyed() {
        super.onLockDestroyed()
        ThemeHelper.applyDarkMode(context)
    }

    override val animView: AnimationLayout get() = ctRootView

    override val boardView: View get() = gestureView

    // Toolbar support follows fpMain visibility, which onPwdBoardVisibility sets, so actions are
    // forwarded only while that board is shown.
    override fun supportsToolbar(): Boolean = fpMain.isVisible

    override fun onToolbarAction(state: Int) {
        super.onToolbarAction(state)
        if (supportsToolbar()) {
            fpMain.state=state
        }
    }

    override fun prepareViews() {
        super.prepareViews()
        ivAppIcon.isVisible = true
    }

    override fun showPortLayout() {
        val flIcon = flIconBg
        // Portrait pushes the icon down by the lock_icon_offset dimension; showLandLayout resets
        // it to 0.
        flIcon.setPaddingFast(top = iconOffset)
        // A bitmap image takes priority; the drawable is the fallback when none is set.
        if (bgImagePort == null) {
            ivBg.setImageDrawable(bgPart)
        } else {
            ivBg.setImageBitmap(bgImagePort)
        }
    }

    override fun showLandLayout() {
        val flIcon = flIconBg
        flIcon.setPaddingFast(top = 0)
        if (bgImageLand == null) {
            ivBg.setImageDrawable(bgLand)
        } else {
            ivBg.setImageBitmap(bgImageLand)
        }
    }
}
