/*
 * Lock-screen overlay holding a fingerprint indicator, a theme shortcut and a boost shortcut, each
 * an ILView, plus constraint sets for portrait and landscape. Clicks and fingerprint retry
 * requests are forwarded to the Listener. Attaching recomputes boost visibility from
 * AppLockHelper.isCooldownElapsed and hides the theme shortcut. The fingerprint indicator shows
 * only after setFingerprintEnabled(true), and updateLayout swaps between the constraint sets,
 * optionally animated.
 */
package com.elnonor.applock.kernel.lo.toiminto

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.util.AppLockHelper
import org.nortatec.special.base.sipuli.view.common.BaseViewGroup

class ILLView : BaseViewGroup {

    interface Listener {
        fun onRetry(view: ILLView)
        fun onThemeSelected(view: ILLView)
        fun onBoostSelected(view: ILLView)
    }

    private var fpVisible: Boolean = false
    /**
     * Created lazily, but init fills both before updateLayout can use them. The portrait set is
     * cloned from the inflated root and the landscape set from a separate layout.
     */
    private val constraintPort by lazy { ConstraintSet() }
    private val constraintLand by lazy { ConstraintSet() }
    var listener: Listener? = null
    private var themeVisible = false
    private var boostVisible = false

    constructor(context: Context) : super(context) {
        AppLockHelper.isLandscapeNow(context)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        AppLockHelper.isLandscapeNow(context)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        AppLockHelper.isLandscapeNow(context)
        init(context)
    }

    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.lock_toolbar_overlay, this, true)

        constraintPort.clone(findViewById<ConstraintLayout>(ViewIds.ctRootView))
        constraintLand.clone(context, R.layout.lock_toolbar_overlay_land)
        findViewById<ILView>(ViewIds.ovFingerprint).showFpState()

        findViewById<ILView>(ViewIds.tivThemeNew).addIconView()
        findViewById<ILView>(ViewIds.tivThemeNew).setImageResource(R.drawable.ic_theme_new)
        findViewById<ILView>(ViewIds.tivThemeNew).setOnClickListener { onThemeClicked() }

        findViewById<ILView>(ViewIds.llBoost).addIconView()
        findViewById<ILView>(ViewIds.llBoost).setOnClickListener { onBoostClicked() }
    }

    private fun refreshFingerprint() {
        // Each toggle resets the indicator to state 0 and re-registers the retry callback. The
        // callback stays set even while the indicator is hidden.
        findViewById<ILView>(ViewIds.ovFingerprint).visibility = if (fpVisible) View.VISIBLE else View.GONE
        fpStateView.state = 0
        fpStateView.doOnNeedRetry = {
            listener?.onRetry(this@ILLView)
        }
    }

    private fun updateBoostVisibility() {
        findViewById<View>(ViewIds.tivThemeNew).visibility = if (themeVisible) View.VISIBLE else View.GONE
        if (boostVisible) {
            findViewById<View>(ViewIds.llBoost).visibility = View.VISIBLE
            // Rotation runs only while the boost shortcut is shown, and hiding it resets the icon.
            findViewById<ILView>(ViewIds.llBoost).startRotation()
        } else {
            findViewById<View>(ViewIds.llBoost).visibility = View.GONE
            findViewById<ILView>(ViewIds.llBoost).resetIcon()
        }
    }

    private fun onBoostClicked() {
        listener?.onBoostSelected(this)
        // The shortcut hides at once, after the listener has run. On the next attach its
        // visibility comes again from isCooldownElapsed.
        boostVisible = false
        findViewById<ILView>(ViewIds.llBoost).resetIcon()
        findViewById<View>(ViewIds.llBoost).visibility = View.GONE
        AppLockHelper.recordAttempt(context)
    }

    private fun onThemeClicked() {
        listener?.onThemeSelected(this)
        hideTheme()
    }
    fun setFingerprintState(state: Int) {
        // States sent while the indicator is disabled are dropped, not queued, so they are lost
        // until setFingerprintEnabled(true) is called.
        if (fpVisible) {
            fpStateView.state = state
        }
    }

    fun hideFingerprint() {
        findViewById<ILView>(ViewIds.ovFingerprint).visibility = View.GONE
        // fpVisible is left unchanged, so setFingerprintState keeps updating the now hidden
        // indicator.
        fpStateView.state = 0
    }

    fun hideTheme() {
        themeVisible = false
        findViewById<View>(ViewIds.tivThemeNew).visibility = View.GONE
    }

    /**
     * Fetched from the fingerprint ILView on every access instead of being cached.
     */
    val fpStateView: FkukkoView
        get() = findViewById<ILView>(ViewIds.ovFingerprint).fpStateView

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        themeVisible = false
        boostVisible = AppLockHelper.isCooldownElapsed(context)
        updateBoostVisibility()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        themeVisible = false
        // The flags are cleared, but the views keep their visibility until onAttachedToWindow
        // recomputes it.
        boostVisible = false
    }

    fun setFingerprintEnabled(enabled: Boolean) {
        fpVisible = enabled
        refreshFingerprint()
    }

    fun updateLayout(landscape: Boolean, animate: Boolean = false) {
        if (animate) {
            // With animate set, the constraint change below runs as a 400 ms linear
            // AutoTransition. This only works because beginDelayedTransition is called before
            // applyTo.
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(ViewIds.ctRootView), AutoTransition().apply {
                setDuration(400)
                setInterpolator(LinearInterpolator())
            })
        }
        if (landscape) {
            constraintLand.applyTo(findViewById<ConstraintLayout>(ViewIds.ctRootView))
        } else {
            constraintPort.applyTo(findViewById<ConstraintLayout>(ViewIds.ctRootView))
        }
    }

    companion object
}
