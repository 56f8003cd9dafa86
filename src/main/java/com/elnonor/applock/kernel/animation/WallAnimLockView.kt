/*
 * Shows a numeric password lock screen over an animated background, with an app icon, a hint line
 * and a fingerprint view. Construction inflates the layout, captures portrait and landscape
 * constraint sets, styles views from theme resources when hasTheme is set or from built-in
 * drawables otherwise, and wires the password and retry callbacks. Key presses arrive through
 * onClick and feed the password view, whose change callback checks the entry and refreshes the
 * hint. The background animation follows the host lifecycle: started on attach, paused when the
 * lock shows, resumed on destroy and stopped on detach or prepare.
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
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import app.android.extensions.setBackgroundColorFilter
import app.device.DisplayUtils
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.BBButton
import com.elnonor.applock.kernel.lock.BPView
import com.elnonor.applock.kernel.lock.PwdBoardView
import com.elnonor.applock.kernel.lo.anim.AnimationLayout
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

internal class WallAnimLockView(context: Context) : PwdBoardView(context), View.OnClickListener {
    /**
     * Built on first read, which happens in initTheme when the background view receives its data.
     */
    private val dataLazy = lazy(ThemeStateFactory(this))
    private val data: WallAnimThemeData get() = dataLazy.value
    private val constraintPortLazy = lazy(LandConstraintFactory2.instance)
    private val constraintPort get() = constraintPortLazy.value
    private val constraintLandLazy = lazy(PortConstraintFactory2.instance)
    private val constraintLand get() = constraintLandLazy.value
    // Set during init so the first orientation apply does not animate the background
    private var skipNextAnim = false
    override val animView get() = findViewById<AnimationLayout>(ViewIds.ctRootView)
    override val boardView get() = findViewById<View>(ViewIds.inNumMainView)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<WBlView>(ViewIds.lvBg).onStart()

        // Key positions are shuffled only when addOverView reports true, using theme resources
        // when a theme is present.
        if (addOverView()) {
            if (hasTheme) randomNumBoard(themeRes, findViewById(ViewIds.inNumMainView))
            else randomNumBoard(boardView = findViewById(ViewIds.inNumMainView))
        }

        findViewById<TextView>(ViewIds.tvHint).let {
            it.text = pwdHint
            updateHintVisibility(it)
        }
    }

    override fun onLockDestroyed() {
        super.onLockDestroyed()
        findViewById<WBlView>(ViewIds.lvBg).resumeAnimation()
        ThemeHelper.applyDarkMode(context)
    }

    override fun onLockShown() {
        super.onLockShown()
        findViewById<WBlView>(ViewIds.lvBg).pauseAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<WBlView>(ViewIds.lvBg).onStop()
    }

    /**
     * The toolbar counts as supported only while the fingerprint view is visible.
     */
    override fun supportsToolbar(): Boolean {
        return findViewById<FkukkoView>(ViewIds.fpMain).visibility == VISIBLE
    }

    override fun onToolbarAction(viewId: Int) {
        super.onToolbarAction(viewId)
        // The action id is passed straight through as the fingerprint view's state.
        if (supportsToolbar()) findViewById<FkukkoView>(ViewIds.fpMain).state = viewId
    }

    override fun onPwdBoardVisibility(visible: Boolean) {
        super.onPwdBoardVisibility(visible)
        findViewById<FkukkoView>(ViewIds.fpMain).visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Password field and number board are shown or hidden together, then the hint is re-evaluated
     * for the new state.
     */
    override fun setHasPwdBoardState(v: Boolean) {
        super.setHasPwdBoardState(v)
        findViewById<BPView>(ViewIds.passwordView).visibility = if (v) VISIBLE else GONE
        findViewById<View>(ViewIds.inNumMainView).visibility = if (v) VISIBLE else GONE
        findViewById<TextView>(ViewIds.tvHint).let { updateHintVisibility(it) }
    }

    override fun applyLockedApp(pkg: String) {
        super.applyLockedApp(pkg)
        findViewById<ImageView>(ViewIds.ivAppIcon)
            .setImageDrawable(AppLister.getAppIcon(context, pkg))
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // A null icon leaves whatever icon is already displayed.
        if (icon == null) return
        findViewById<ImageView>(ViewIds.ivAppIcon).setImageDrawable(icon)
    }

    /**
     * No-ops here; setLandscape positions the views by applying constraint sets to the root.
     */
    override fun showPortLayout() {}
    override fun showLandLayout() {}

    override fun applyPortRes(res: Resources) {
        ThemeHelper.applyStyleAttrs(
            res,
            findViewById<FrameLayout>(ViewIds.flIconBg),
            name = "icon_bg_style",
            pkg = themePkg
        )
    }

    override fun applyLandRes(res: Resources) {
        ThemeHelper.applyStyleAttrs(
            res,
            findViewById<FrameLayout>(ViewIds.flIconBg),
            name = "icon_bg_landscape_style",
            pkg = themePkg
        )
    }

    override fun setLandscape(isLand: Boolean) {
        if (isLand) {
            val transition: TransitionSet = AutoTransition()
            // Only a true argument starts the 400 ms linear transition; beginDelayedTransition
            // records the current layout so the following applyTo is animated.
            transition.setDuration(400)
            transition.interpolator = LinearInterpolator()
            TransitionManager.beginDelayedTransition(
                findViewById<AnimationLayout>(ViewIds.ctRootView),
                transition
            )
        }
        // The constraint set is picked from the isLand property, not from the argument.
        if (this.isLand) constraintLand.applyTo(findViewById(ViewIds.ctRootView))
        else constraintPort.applyTo(findViewById(ViewIds.ctRootView))
    }

    override fun applyLandState(isLand: Boolean, oldLand: Boolean) {
        super.applyLandState(isLand, oldLand)
        // Consumes the one-shot flag set in initTheme, so the first call made during construction
        // does not notify the background view.
        if (skipNextAnim) {
            skipNextAnim = false
            return
        }
        findViewById<WBlView>(ViewIds.lvBg).onVisibilityChanged(isLand)
    }

    private fun initTheme(context: Context) {
        // Set before the final applyLandState call at the end of this method.
        skipNextAnim = true
        LayoutInflater.from(context).inflate(R.layout.animation_lock_view, this)

        // Must follow inflation, since the portrait set is copied from the live root view.
        constraintPort.clone(findViewById<AnimationLayout>(ViewIds.ctRootView))
        constraintLand.clone(context, R.layout.animation_lock_view_2)
        // Pushes the landscape password field down by the status bar height.
        constraintLand.setMargin(
            ViewIds.passwordView,
            ConstraintSet.TOP,
            DisplayUtils.getStatusBarHeight(context)
        )

        findViewById<WBlView>(ViewIds.lvBg).setData(data)
        if (hasTheme) {
            ThemeHelper.applyViewBackground(
                themeRes,
                findViewById<FrameLayout>(ViewIds.flIconBg),
                "icon_bg",
                pkg = themePkg
            )
            ThemeHelper.applyStyleAttrs(
                themeRes,
                findViewById<ImageView>(ViewIds.ivAppIcon),
                name = "icon_style",
                pkg = themePkg
            )
            ThemeHelper.applyViewBackground(
                themeRes,
                findViewById<BPView>(ViewIds.passwordView),
                "num_input_bg",
                pkg = themePkg
            )
            applyMargins(
                findViewById<FrameLayout>(ViewIds.flInput),
                ThemeHelper.getInputLayoutParams(context, themeRes, themePkg, false)
            )
            applyMargins(
                findViewById<FrameLayout>(ViewIds.flInput),
                ThemeHelper.getInputLayoutParams(context, themeRes, themePkg, true)
            )
            setupNumBoard(
                themeRes,
                findViewById(ViewIds.inNumMainView),
                findViewById(ViewIds.passwordView)
            )
        } else {
            // Without a theme, the password field is tinted with the stored color and starts
            // hidden.
            findViewById<FrameLayout>(ViewIds.flIconBg).setBackgroundResource(R.drawable.circle_soft)
            findViewById<BPView>(ViewIds.passwordView).setBackgroundResource(R.drawable.if_password_blur)
            findViewById<BPView>(ViewIds.passwordView).setBackgroundColorFilter(SettingsStore.getColor(context))
            findViewById<BPView>(ViewIds.passwordView).visibility = GONE
            setupNumBoard(
                null, boardView = findViewById(ViewIds.inNumMainView),
                pwdView = findViewById(ViewIds.passwordView)
            )
        }

        // A password accepted by checkPwd locks further input; the hint is refreshed on every
        // change with the current entry.
        findViewById<BPView>(ViewIds.passwordView).doOnPwdChanged = { pwd ->
            if (checkPwd(pwd)) findViewById<BPView>(ViewIds.passwordView).disableInput.set(true)
            findViewById<TextView>(ViewIds.tvHint).let { updateHintVisibility(it, pwd) }
        }

        // A retry request from the fingerprint view dismisses the lock.
        findViewById<FkukkoView>(ViewIds.fpMain).doOnNeedRetry = {
            onDismissed()
        }
        applyLandState(isLand, false)
    }

    override fun onPrepare() {
        super.onPrepare()
        // The background view is stopped here as well as on detach.
        findViewById<WBlView>(ViewIds.lvBg).onStop()
    }

    override fun prepareViews() {
        super.prepareViews()
        findViewById<ImageView>(ViewIds.ivAppIcon).visibility = VISIBLE
    }

    override fun onClick(v: View) {
        if (v !is BBButton) return
        // Keys 10 and 11 are controls; every other number is a digit, so key 7 vibrates and
        // appends 7.
        when (v.number) {
            10 -> {
                // Key 10 notifies that the lock is shown rather than entering a digit.
                notifyShown()
            }

            11 -> {
                findViewById<BPView>(ViewIds.passwordView).deleteLast()
            }

            else -> {
                vibrate()
                findViewById<BPView>(ViewIds.passwordView).addDigit(v.number)
            }
        }
    }

    init {
        // Runs after all property initializers above, so the lazy constraint sets and theme data
        // are available.
        initTheme(context)
    }

    companion object {
        /**
         * Expose the theme resources and package to code outside the class.
         */
        fun themeResOf(view: WallAnimLockView) = view.themeRes
        fun themePkgOf(view: WallAnimLockView) = view.themePkg
    }
}
