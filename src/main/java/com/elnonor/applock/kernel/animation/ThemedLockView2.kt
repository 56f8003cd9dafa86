/*
 * Builds a themed lock screen on top of PwdBoardView by inflating ythb_lock_view2 into itself,
 * recording a portrait and a landscape ConstraintSet, and handing one LiveThemeData to the
 * background, icon, password and keypad child views. Keypad callbacks feed digits, deletions and
 * commits into the password view. Its change callback runs checkPwd and locks input once that
 * returns true. The lifecycle and board-state overrides each call super first, then forward to the
 * child views. setLandscape swaps between the two constraint sets, which initTheme fills during
 * init.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import app.android.extensions.getDrawableSafe
import app.device.DisplayUtils
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.PwdBoardView
import com.elnonor.applock.kernel.lo.anim.AnimationLayout

class ThemedLockView2(context: Context) : PwdBoardView(context) {
    /**
     * Filled in initTheme by cloning the freshly inflated root, so it holds the constraints of the
     * portrait layout as inflated.
     */
    private val constraintPort: ConstraintSet by lazy { ConstraintSet() }
    /**
     * Filled in initTheme from the separate landscape layout resource, then given a
     * status-bar-sized top margin for the hint.
     */
    private val constraintLand: ConstraintSet by lazy { ConstraintSet() }
    /**
     * Created on first access, which is in initTheme, reading themeRes and themePkg at that
     * moment; the same instance is shared by four child views and only has its cache cleared on
     * detach.
     */
    private val data: LiveThemeData by lazy { LiveThemeData(themeRes, themePkg) }

    // Set while the layout is being built so the first land-state change is not forwarded to the views.
    private var skipFirstAnim = false

    init {
        initTheme(context)
    }

    override fun onPrepare() {
        super.onPrepare()
        findViewById<BlView>(ViewIds.lvBg).onResume()
        findViewById<LIView>(ViewIds.lvIcon).onResume()
        findViewById<NLView>(ViewIds.nbvBoardView).onResume()
    }

    override val animView: AnimationLayout get() = findViewById(ViewIds.ctRootView)

    override val boardView: View get() = findViewById<NLView>(ViewIds.nbvBoardView)

    /**
     * The fpMain view's visibility is set by onPwdBoardVisibility, so toolbar support follows
     * whether the password board is shown.
     */
    override fun supportsToolbar(): Boolean = findViewById<FkukkoView>(ViewIds.fpMain).visibility == View.VISIBLE

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<BlView>(ViewIds.lvBg).onPause()
        findViewById<LIView>(ViewIds.lvIcon).onPause()
        findViewById<NLView>(ViewIds.nbvBoardView).onPause()
        // The hint text is reset from pwdHint on every attach, and its visibility is recomputed
        // afterwards.
        findViewById<TextView>(ViewIds.tvHint).text = pwdHint
        updateHintVisibility(findViewById<TextView>(ViewIds.tvHint))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<BlView>(ViewIds.lvBg).onResume()
        findViewById<LIView>(ViewIds.lvIcon).onResume()
        findViewById<NLView>(ViewIds.nbvBoardView).onResume()
        data.clearCache()
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        icon ?: let {
            findViewById<LIView>(ViewIds.lvIcon).setAppIcon(context.getDrawableSafe(R.drawable.ic_def_unlockicon))
            return
        }
        findViewById<LIView>(ViewIds.lvIcon).setAppIcon(icon)
    }

    override fun onLockShown() {
        super.onLockShown()
        findViewById<BlView>(ViewIds.lvBg).onDetach()
        findViewById<LIView>(ViewIds.lvIcon).onDetach()
        findViewById<NLView>(ViewIds.nbvBoardView).onDetach()
    }

    override fun onLockDestroyed() {
        super.onLockDestroyed()
        findViewById<BlView>(ViewIds.lvBg).onAttach()
        findViewById<LIView>(ViewIds.lvIcon).onAttach()
        findViewById<NLView>(ViewIds.nbvBoardView).onAttach()
    }

    override fun prepareViews() {
        super.prepareViews()
        findViewById<LIView>(ViewIds.lvIcon).setShowIcon(true)
    }

    override fun onToolbarAction(action: Int) {
        super.onToolbarAction(action)
        if (supportsToolbar()) {
            findViewById<FkukkoView>(ViewIds.fpMain).state = action
        }
    }

    override fun setHasPwdBoardState(hasPwd: Boolean) {
        super.setHasPwdBoardState(hasPwd)
        // GONE rather than INVISIBLE, so a lock without a password gives up the space of both the
        // input row and the keypad.
        findViewById<View>(ViewIds.passwordView).visibility = if (hasPwd) View.VISIBLE else View.GONE
        findViewById<View>(ViewIds.nbvBoardView).visibility = if (hasPwd) View.VISIBLE else View.GONE
        // Recomputed after the board views change, since the hint's visibility is decided with the
        // new board state in place.
        updateHintVisibility(findViewById<TextView>(ViewIds.tvHint))
    }

    private fun initTheme(context: Context) {
        skipFirstAnim = true

        // Inflation must come before the portrait clone below, because that clone copies
        // constraints from the inflated root view.
        LayoutInflater.from(context).inflate(R.layout.ythb_lock_view2, this, true)
        constraintPort.clone(findViewById<AnimationLayout>(ViewIds.ctRootView))
        constraintLand.clone(context, R.layout.ythb_lock_view2_land)
        // For example, a status bar height of 72 px places the hint 72 px below the top of the
        // root in landscape only; the portrait set is left unchanged.
        constraintLand.setMargin(ViewIds.tvHint, ConstraintSet.TOP, DisplayUtils.getStatusBarHeight(context))

        findViewById<BlView>(ViewIds.lvBg).setData(data)
        findViewById<LIView>(ViewIds.lvIcon).setData(data)
        findViewById<PLNView>(ViewIds.passwordView).setData(data)
        findViewById<NLView>(ViewIds.nbvBoardView).setData(data)
        data.applyBackground(findViewById<PLNView>(ViewIds.passwordView), "anim_num_input_bg")

        findViewById<PLNView>(ViewIds.passwordView).doOnPwdChanged = {
            if (checkPwd(it)) {
                findViewById<PLNView>(ViewIds.passwordView).disableInput.set(true)
            }
            updateHintVisibility(findViewById<TextView>(ViewIds.tvHint), it)
        }
        findViewById<NLView>(ViewIds.nbvBoardView).tactileFeedback = isTactileFeedback
        // Keypad wiring: back calls notifyShown, a tap on delete removes one digit, a long press
        // on delete commits the input, and each number is appended as a digit.
        findViewById<NLView>(ViewIds.nbvBoardView).doOnClickBack = { notifyShown() }
        findViewById<NLView>(ViewIds.nbvBoardView).doOnClickDelete = { findViewById<PLNView>(ViewIds.passwordView).deleteLast() }
        findViewById<NLView>(ViewIds.nbvBoardView).doOnLongPressDelete = { findViewById<PLNView>(ViewIds.passwordView).commitInput() }
        findViewById<NLView>(ViewIds.nbvBoardView).doOnClickNumber = { findViewById<PLNView>(ViewIds.passwordView).addDigit(it) }
        findViewById<FkukkoView>(ViewIds.fpMain).doOnNeedRetry = { onDismissed() }
    }

    override fun onPwdBoardVisibility(visible: Boolean) {
        super.onPwdBoardVisibility(visible)
        // This also drives supportsToolbar, so toolbar actions only reach fpMain while the board
        // is visible.
        findViewById<FkukkoView>(ViewIds.fpMain).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun applyLockedApp(pkg: String) {
        super.applyLockedApp(pkg)
        findViewById<LIView>(ViewIds.lvIcon).setAppIcon(AppLister.getAppIcon(context, pkg))
    }

    override fun applyLandState(land: Boolean, animated: Boolean) {
        super.applyLandState(land, animated)
        // Only the first call after construction is swallowed; each later call forwards land to
        // the background and icon views.
        if (skipFirstAnim) {
            skipFirstAnim = false
            return
        }
        findViewById<BlView>(ViewIds.lvBg).onVisibilityChanged(land)
        findViewById<LIView>(ViewIds.lvIcon).onVisibilityChanged(land)
    }

    override fun setLandscape(land: Boolean) {
        // Branches on the land field, not on the argument, so the layout follows whatever land
        // holds at the time of the call.
        if (this.isLand) {
            constraintLand.applyTo(findViewById(ViewIds.ctRootView))
            // The layout is requested again after applyTo so that the swapped constraints take
            // effect.
            findViewById<AnimationLayout>(ViewIds.ctRootView).requestLayout()
        } else {
            constraintPort.applyTo(findViewById(ViewIds.ctRootView))
            findViewById<AnimationLayout>(ViewIds.ctRootView).requestLayout()
        }
    }

    override fun showLandLayout() {

    }

    override fun showPortLayout() {

    }

    override fun applyPortRes(res: Resources) {

    }

    override fun applyLandRes(res: Resources) {

    }
}
