/*
 * Builds a numeric-keypad lock screen on top of PwdBoardView. Initialisation inflates the layout
 * and records a portrait ConstraintSet from the inflated root and a landscape one from a separate
 * layout. It then styles the icon frame, password field and keypad either from theme resources or
 * from default drawables tinted with the stored color. Keypad clicks feed BPView, whose change
 * callback runs checkPwd and refreshes the hint. Orientation changes swap the two constraint sets.
 * Themed backgrounds come from a "|"-separated path string, with the portrait path first and the
 * landscape path second.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elnonor.applock.R
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lo.anim.AnimationLayout
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

class NumpadLockView(context: Context) : PwdBoardView(context), View.OnClickListener {

    /**
     * Filled in initTheme by cloning the freshly inflated root, so it holds the layout's starting
     * constraints and is what restores portrait.
     */
    private val constraintPort: ConstraintSet by lazy(ConstraintSetSupplierAlt)
    private val constraintLand: ConstraintSet by lazy(ConstraintSetSupplier)
    /**
     * Resolved once on first read through ThemeHelper.getNowThemeJson; applyPortRes and
     * applyLandRes both split it on "|".
     */
    private val themeImgPaths: String by lazy(ThemeImgPathSupplier(this))

    init {
        this.initTheme(context)
    }

    private fun initTheme(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.layout_lock_view_num_svl, (this as ViewGroup), true)
        // Must run after the inflate call, because ctRootView only exists once the layout has been
        // added to this view.
        constraintPort.clone(findViewById<AnimationLayout>(R.id.ctRootView))
        constraintLand.clone(context, R.layout.layout_lock_view_constraint)
        // Offsets viewUnderFpLand by the status bar height in the landscape set only; the portrait
        // set keeps its XML margin.
        constraintLand.setMargin(R.id.viewUnderFpLand, ConstraintSet.TOP, DisplayUtils.getStatusBarHeight(context))

        // Themed and default paths both end in setupNumBoard, but only the themed one passes the
        // theme resources and the trailing true flag.
        if (hasTheme) {
            findViewById<FrameLayout>(R.id.flIconBg).setBackgroundResource(R.drawable.icon_frame)
            val nowThemeJson = themeRes
            ThemeHelper.applyStyle(nowThemeJson, findViewById<ImageView>(R.id.ivAppIcon), R.style.NumpadTheme_Frame_Icon)
            val bPView = findViewById<BPView>(R.id.passwordView)
            bPView.setBackgroundResource(R.drawable.bg_numpad_view)
            // The keypad params follow the current orientation and are applied again with the
            // theme resources of each orientation.
            applyMargins(findViewById<FrameLayout>(R.id.flInput), ThemeHelper.getKeypadLayoutParams(context, isLand))
            setupNumBoard(nowThemeJson, findViewById<ViewGroup>(R.id.inNumMainView) as ViewGroup, findViewById<BPView>(R.id.passwordView), true)
        } else {
            findViewById<FrameLayout>(R.id.flIconBg).setBackgroundResource(R.drawable.icon_background)
            findViewById<BPView>(R.id.passwordView).apply {
                setBackgroundResource(R.drawable.bg_numpad_view_default)
                setBackgroundColorFilter(SettingsStore.getColor(context))
                // The default password field starts hidden and only reappears when
                // setHasPwdBoardState(true) is called.
                visibility = View.GONE
            }
            setupNumBoard(
                boardView = findViewById<ViewGroup>(R.id.inNumMainView) as ViewGroup,
                pwdView = findViewById<BPView>(R.id.passwordView)
            )
        }

        // Runs on every change of the entered digits; once checkPwd accepts the value, the field's
        // disableInput flag is set.
        findViewById<BPView>(R.id.passwordView).doOnPwdChanged = {
            if (checkPwd(it)) {
                findViewById<BPView>(R.id.passwordView).disableInput.set(true)
            }
            updateHintVisibility(findViewById<TextView>(R.id.tvHint), it)
        }

        // A retry request from fpMain dismisses the lock view through onDismissed.
        findViewById<FkukkoView>(R.id.fpMain).doOnNeedRetry = {
            onDismissed()
        }

        // Puts the initial constraints and resources in place for the orientation current at
        // construction.
        applyLandState(isLand, false)
    }

    override fun onToolbarAction(action: Int) {
        super.onToolbarAction(action)
        // The toolbar action only reaches fpMain while it is visible, which is exactly what
        // supportsToolbar checks.
        if (supportsToolbar()) {
            findViewById<FkukkoView>(R.id.fpMain).state = action
        }
    }

    override fun setHasPwdBoardState(state: Boolean) {
        super.setHasPwdBoardState(state)
        // The password field and the keypad always share one visibility, both following the same
        // state flag.
        findViewById<BPView>(R.id.passwordView).visibility = if (state) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<View>(R.id.inNumMainView).visibility = if (state) {
            View.VISIBLE
        } else {
            View.GONE
        }
        updateHintVisibility(findViewById<TextView>(R.id.tvHint))
    }

    override fun showLandLayout() {
        // A decoded landscape bitmap takes priority; the drawable is only the fallback when no
        // bitmap is set.
        if (bgImageLand == null) {
            findViewById<ImageView>(R.id.ivBg).setImageDrawable(bgLand)
        } else {
            findViewById<ImageView>(R.id.ivBg).setImageBitmap(bgImageLand)
        }
    }

    override val animView: AnimationLayout get() = findViewById<AnimationLayout>(R.id.ctRootView)

    override val boardView: View get() = findViewById<View>(R.id.inNumMainView)

    override fun showPortLayout() {
        if (bgImagePort == null) {
            findViewById<ImageView>(R.id.ivBg).setImageDrawable(bgPart)
        } else {
            findViewById<ImageView>(R.id.ivBg).setImageBitmap(bgImagePort)
        }
    }

    override fun supportsToolbar(): Boolean {
        return findViewById<FkukkoView>(R.id.fpMain).run {
            visibility == View.VISIBLE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The keypad layout is only reshuffled when addOverView() returns true, and themed keys
        // are rebuilt with the theme resources.
        if (addOverView()) {
            if (hasTheme) {
                randomNumBoard(themeRes, findViewById<ViewGroup>(R.id.inNumMainView) as ViewGroup)
            } else {
                randomNumBoard(boardView = findViewById<ViewGroup>(R.id.inNumMainView) as ViewGroup)
            }
        }
        findViewById<TextView>(R.id.tvHint).apply {
            text = pwdHint
        }
        // The hint text is assigned first so the visibility check sees the current pwdHint.
        updateHintVisibility(findViewById<TextView>(R.id.tvHint))
    }

    override fun onClick(v: View) {
        (v as? BBButton)?.let { view ->
            // Keys 10 and 11 are the finish and erase keys, all others enter a digit
            when (view.number) {
                10 -> {
                    notifyShown()
                }
                11 -> {
                    findViewById<BPView>(R.id.passwordView).deleteLast()
                }
                else -> {
                    vibrate()
                    findViewById<BPView>(R.id.passwordView).addDigit(view.number)
                }
            }
        }
    }

    /**
     * A null icon leaves the current image in ivAppIcon untouched.
     */
    override fun setAppIcon(appIcon: Drawable?) {
        super.setAppIcon(appIcon)
        appIcon?.let {
            findViewById<ImageView>(R.id.ivAppIcon).also {
                it.setImageDrawable(appIcon)
            }
        }
    }

    override fun onLockDestroyed() {
        super.onLockDestroyed()
        ThemeHelper.applyDarkMode(context)
    }

    override fun prepareViews() {
        super.prepareViews()
        findViewById<ImageView>(R.id.ivAppIcon).visibility = View.VISIBLE
    }

    override fun onPwdBoardVisibility(visible: Boolean) {
        super.onPwdBoardVisibility(visible)
        findViewById<FkukkoView>(R.id.fpMain).run {
            visibility = if (visible) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    override fun applyLockedApp(pack: String) {
        super.applyLockedApp(pack)
        findViewById<ImageView>(R.id.ivAppIcon).apply {
            setImageDrawable(AppLister.getAppIcon(context, pack))
        }
    }

    override fun applyPortRes(nowThemeJson: Resources) {
        // Index 0 is the portrait path; a failed lookup leaves an empty path, so Glide shows only
        // the placeholder.
        val imgPath = try {
            themeImgPaths.split("|")[0]
        } catch (ignored: Exception) {
            ""
        }
        // DiskCacheStrategy.ALL caches both the source and the transformed image, and black_500
        // shows until the load finishes.
        Glide.with(context)
                .load(imgPath)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.black_500)
                .into(findViewById<ImageView>(R.id.ivBg))

        ThemeHelper.applyStyle(nowThemeJson, findViewById<FrameLayout>(R.id.flIconBg), R.style.NumpadTheme_Port)
        // Keypad margins are recomputed for portrait so they replace any landscape values applied
        // earlier.
        applyMargins(findViewById<FrameLayout>(R.id.flInput), ThemeHelper.getKeypadLayoutParams(context, false))
    }

    override fun applyLandRes(nowThemeJson: Resources) {
        // With a single path such as "a.png", the split gives one element, index 1 throws, and the
        // landscape image path becomes "".
        val imgPath = try {
            themeImgPaths.split("|")[1]
        } catch (ignored: Exception) {
            ""
        }
        Glide.with(context)
                .load(imgPath)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.black_500)
                .into(findViewById<ImageView>(R.id.ivBg))

        ThemeHelper.applyStyle(nowThemeJson, findViewById<FrameLayout>(R.id.flIconBg), R.style.NumpadTheme_Port)
        // Passing true selects the landscape keypad layout params for flInput.
        applyMargins(findViewById<FrameLayout>(R.id.flInput), ThemeHelper.getKeypadLayoutParams(context, true))
    }

    override fun setLandscape(land: Boolean) {
        // Only the switch into landscape is animated, over 400 ms with a linear curve; the return
        // to portrait applies at once.
        if (land) {
            AutoTransition().apply {
                duration = 400L
                interpolator = LinearInterpolator()
                // beginDelayedTransition has to come before applyTo so that the constraint change
                // below is the one animated.
                TransitionManager.beginDelayedTransition(findViewById<AnimationLayout>(R.id.ctRootView), this)
            }
        }
        // The constraint set is picked from isLand rather than the land argument.
        if (isLand) {
            constraintLand.applyTo(findViewById<AnimationLayout>(R.id.ctRootView))
        } else {
            constraintPort.applyTo(findViewById<AnimationLayout>(R.id.ctRootView))
        }
    }
}
