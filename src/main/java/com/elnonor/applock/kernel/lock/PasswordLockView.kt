/*
 * Builds a password lock screen by inflating vw_lock and capturing a portrait and a landscape
 * ConstraintSet. It styles the icon, the input and the number board from the theme's resources
 * when hasTheme is set, or from fixed drawables and the stored colour otherwise. Key presses reach
 * BPView through onClick. Each password change runs checkPwd, and on success further input is
 * blocked. Orientation changes apply the matching ConstraintSet to ctRootView, while the
 * show*Layout and apply*Res overrides choose the background image and the icon styles for each
 * orientation.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import app.android.extensions.setBackgroundColorFilter
import app.device.DisplayUtils
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lo.anim.AnimationLayout
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

class PasswordLockView(context: Context) : PwdBoardView(context), View.OnClickListener {

    /**
     * Portrait constraints, cloned from the inflated ctRootView in init; lazy only defers
     * construction, and the content comes from that clone.
     */
    private val constraintPort by lazy { ConstraintSet() }
    /**
     * Landscape constraints, cloned from R.layout.vw_lock_land, with flFpMain's top margin then
     * set to the status bar height.
     */
    private val constraintLand by lazy { ConstraintSet() }

    init {
        // Inflating with attachToRoot true makes the layout's views children of this view, so
        // every findViewById below can resolve them.
        LayoutInflater.from(context)
            .inflate(R.layout.vw_lock, this, true)

        // Must run after inflation, because clone snapshots ctRootView's current constraints as
        // the portrait state.
        constraintPort.clone(findViewById<AnimationLayout>(ViewIds.ctRootView))
        constraintLand.clone(context, R.layout.vw_lock_land)
        // This margin pushes flFpMain below the status bar in landscape only; portrait keeps the
        // margin from its own layout.
        constraintLand.setMargin(
            R.id.flFpMain,
            ConstraintSet.TOP,
            DisplayUtils.getStatusBarHeight(context)
        )

        // Themed path: icon_bg, icon_style and num_input_bg are looked up by name in themeRes for
        // themePkg.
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
                themeRes, findViewById<BPView>(ViewIds.passwordView), "num_input_bg",
                pkg = themePkg
            ) // 输入框背景

            applyMargins(findViewById<FrameLayout>(ViewIds.flInput),
                ThemeHelper.getInputLayoutParams(
                    context, themeRes, themePkg,
                    false
                )
            )
            applyMargins(findViewById<FrameLayout>(ViewIds.flInput),
                ThemeHelper.getInputLayoutParams(
                    context, themeRes, themePkg,
                    true
                )
            )

            // The board gets themeRes so its keys are styled from the theme; the unthemed path
            // passes null instead.
            val board = findViewById<ViewGroup>(ViewIds.inNumMainView)
            setupNumBoard(themeRes, board, findViewById<BPView>(ViewIds.passwordView))
        } else {
            // Unthemed path: fixed drawables are used, and passwordView's background is tinted
            // with SettingsStore's colour.
            findViewById<FrameLayout>(ViewIds.flIconBg).setBackgroundResource(R.drawable.shape_round_trans)
            findViewById<BPView>(ViewIds.passwordView).setBackgroundResource(R.drawable.view_bg)

            findViewById<BPView>(ViewIds.passwordView).setBackgroundColorFilter(
                SettingsStore.getColor(
                    context
                )
            )
            // passwordView starts hidden here; setHasPwdBoardState makes it visible again when
            // hasKey is true.
            findViewById<BPView>(ViewIds.passwordView).visibility = GONE

            val board = findViewById<ViewGroup>(ViewIds.inNumMainView)
            setupNumBoard(null, board, findViewById<BPView>(ViewIds.passwordView))
        }
        // Runs on every password change. When checkPwd passes, disableInput is set so no more
        // digits are accepted. The hint is refreshed with the current pwd in either case.
        findViewById<BPView>(ViewIds.passwordView).doOnPwdChanged = { pwd ->
            if (checkPwd(pwd)) {
                findViewById<BPView>(ViewIds.passwordView).disableInput.set(true)
            }
            updateHintVisibility(findViewById<TextView>(ViewIds.tvHint), pwd)
        }

        // Whenever fpMain asks for a retry, the lock view is dismissed through onDismissed.
        findViewById<FkukkoView>(ViewIds.fpMain).doOnNeedRetry = {
            onDismissed()
        }

        // Applies the current orientation at the end of init, once both constraint sets and all
        // theme styling are in place.
        applyLandState(isLand, false)
    }

    /**
     * Forwards the action to fpMain's state, but only while fpMain is visible (see
     * supportsToolbar).
     */
    override fun onToolbarAction(action: Int) {
        super.onToolbarAction(action)
        if (!supportsToolbar()) return
        findViewById<FkukkoView>(ViewIds.fpMain).state = action
    }

    /**
     * passwordView and the number board follow hasKey together: both are VISIBLE when it is true
     * and GONE when it is false. The hint visibility is then recomputed.
     */
    override fun setHasPwdBoardState(hasKey: Boolean) {
        super.setHasPwdBoardState(hasKey)

        findViewById<BPView>(ViewIds.passwordView).visibility = if (hasKey) VISIBLE else GONE
        findViewById<ViewGroup>(ViewIds.inNumMainView).visibility = if (hasKey) VISIBLE else GONE
        val tvHint = findViewById<TextView>(ViewIds.tvHint)
        updateHintVisibility(tvHint)
    }

    /**
     * A cached landscape bitmap takes priority; only when bgImageLand is null is the bgLand
     * drawable shown.
     */
    override fun showLandLayout() {
        if (bgImageLand == null) {
            findViewById<ImageView>(ViewIds.ivBg).setImageDrawable(bgLand)
        } else {
            findViewById<ImageView>(ViewIds.ivBg).setImageBitmap(bgImageLand)
        }
    }

    override val animView: AnimationLayout
        get() = findViewById<AnimationLayout>(ViewIds.ctRootView)

    override val boardView: View
        get() = findViewById<View>(ViewIds.inNumMainView)

    /**
     * Mirrors showLandLayout: bgImagePort is shown if it is present, otherwise bgPart.
     */
    override fun showPortLayout() {
        if (bgImagePort == null) {
            findViewById<ImageView>(ViewIds.ivBg).setImageDrawable(bgPart)
        } else {
            findViewById<ImageView>(ViewIds.ivBg).setImageBitmap(bgImagePort)
        }
    }

    override fun supportsToolbar(): Boolean {
        return findViewById<FkukkoView>(ViewIds.fpMain).visibility == VISIBLE
    }

    /**
     * On each attach where addOverView() returns true, the number board's keys are rearranged by
     * randomNumBoard, using themeRes when a theme exists. The hint text is then reset from
     * pwdHint.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (addOverView()) {
            if (hasTheme) {
                this.randomNumBoard(
                    themeRes,
                    findViewById<ViewGroup>(ViewIds.inNumMainView)
                )
            } else {
                this.randomNumBoard(null, findViewById<ViewGroup>(ViewIds.inNumMainView))
            }
        }
        findViewById<TextView>(ViewIds.tvHint).text = pwdHint
        updateHintVisibility(findViewById<TextView>(ViewIds.tvHint))
    }

    /**
     * Buttons numbered 11 delete the last digit and 10 goes back; any other number is entered as a
     * digit after a vibration.
     */
    override fun onClick(v: View) {
        // Views other than BBButton are ignored.
        if (v !is BBButton) return

        // Only the else branch vibrates. For example, a button numbered 5 vibrates and appends 5,
        // while 11 deletes the last digit without vibrating.
        when (v.number) {
            11 -> findViewById<BPView>(ViewIds.passwordView).deleteLast()
            10 -> notifyShown()
            else -> {
                vibrate()
                findViewById<BPView>(ViewIds.passwordView).addDigit(v.number)
            }
        }
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        // A null icon is still passed to super, but ivAppIcon keeps whatever image it already has.
        if (icon == null) return
        findViewById<ImageView>(ViewIds.ivAppIcon).setImageDrawable(icon)
    }

    override fun onLockDestroyed() {
        super.onLockDestroyed()
        // Runs after the base teardown, calling ThemeHelper.applyDarkMode with this view's
        // context.
        ThemeHelper.applyDarkMode(context)
    }

    override fun prepareViews() {
        super.prepareViews()
        findViewById<ImageView>(ViewIds.ivAppIcon).setVisibility(VISIBLE)
    }

    override fun onPwdBoardVisibility(isShow: Boolean) {
        super.onPwdBoardVisibility(isShow)
        // fpMain's visibility follows isShow, and that visibility in turn decides supportsToolbar.
        findViewById<FkukkoView>(ViewIds.fpMain).setVisibility(if (isShow) VISIBLE else GONE)
    }

    override fun applyLockedApp(pkg: String) {
        super.applyLockedApp(pkg)
        val imageView = findViewById<ImageView>(ViewIds.ivAppIcon)
        // The icon comes from AppLister for the locked package and replaces any icon set earlier.
        imageView.setImageDrawable(AppLister.getAppIcon(context, pkg))

    }

    /**
     * Portrait styling: the bg_default image and the icon_bg_style attributes are read from res
     * for themePkg. applyLandRes does the same with the landscape names.
     */
    override fun applyPortRes(res: Resources) {
        ThemeHelper.applyImageDrawable(
            res,
            findViewById<ImageView>(ViewIds.ivBg),
            "bg_default",
            bgPart,
            themePkg
        )
        ThemeHelper.applyStyleAttrs(res, findViewById<FrameLayout>(ViewIds.flIconBg), name = "icon_bg_style", pkg = themePkg)
    }

    override fun applyLandRes(res: Resources) {
        ThemeHelper.applyImageDrawable(
            res,
            findViewById<ImageView>(ViewIds.ivBg),
            "bg_landscape",
            bgLand,
            themePkg
        )
        ThemeHelper.applyStyleAttrs(
            res,
            findViewById<FrameLayout>(ViewIds.flIconBg),
            name = "icon_bg_landscape_style",
            pkg = themePkg
        )
    }

    /**
     * Only a switch to landscape is animated, by a 400 ms linear AutoTransition. The constraint
     * set that is applied is chosen from isLand.
     */
    override fun setLandscape(landScape: Boolean) {
        if (landScape) {
            val transition = AutoTransition()
            transition.setDuration(400)
            transition.interpolator = LinearInterpolator()
            // Must start before applyTo, so that the constraint change below is captured and
            // animated.
            TransitionManager.beginDelayedTransition(
                findViewById<AnimationLayout>(ViewIds.ctRootView),
                transition
            )
        }
        if (isLand) {
            constraintLand.applyTo(findViewById<AnimationLayout>(ViewIds.ctRootView))
        } else {
            constraintPort.applyTo(findViewById<AnimationLayout>(ViewIds.ctRootView))
        }
    }
}
