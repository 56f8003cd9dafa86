/*
 * Base lock-screen view that, each time it is attached to a window, decides from the fingerprint
 * settings, enrolled fingerprints and saved password whether the numeric password board shows.
 * Subclasses report results through the protected notify methods, which forward to host-assigned
 * callbacks. applyTheme sets the theme package and resources that subclasses read. updatePwdBoard
 * writes the shared hasPwdBoard flag.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import app.android.extensions.getDrawableSafe
import app.device.DisplayUtils
import com.elnonor.applock.kernel.fingerprint.FingerprintAuthenticatorFactory
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper

abstract class BaseKeypadView @JvmOverloads constructor(context: Context) : FrameLayout(context) {
    /**
     * Read once on first access, so a later settings change is not seen by this instance.
     */
    protected val isTactileFeedback: Boolean by lazy { SettingsStore.isTactileFeedback(context) }

    var themePkg: String = ""
        protected set
    /**
     * Holds the app's own resources until applyTheme finds themed ones.
     */
    var themeRes: Resources = context.resources
        protected set

    protected val inNavHeight by lazy {
        DisplayUtils.getNavBarHeightOrDefault(context)
    }

    protected val bgPart: Drawable? by lazy {
        ThemeHelper.getThemeDrawable(context, false)
    }

    protected val bgLand: Drawable? by lazy {
        ThemeHelper.getThemeDrawable(context, true)
    }

    /**
     * Each callback receives this view, and the notify methods below skip any left null.
     */
    open var doOnUnlockSuccess: ((BaseKeypadView) -> Unit)? = null
    open var doOnUnlockFailure: ((BaseKeypadView) -> Unit)? = null
    open var doOnPwdBoardShown: ((BaseKeypadView) -> Unit)? = null
    open var doOnFpNeedRetry: ((BaseKeypadView) -> Unit)? = null
    open var doOnClickBack: ((BaseKeypadView) -> Unit)? = null

    protected var hasPwdBoard = false

    protected open fun isInputEnabled(): Boolean = false

    protected var isPreviewMode = false

    init {
        setup(context)
    }

    open fun applyTheme(pkg: String) {
        themePkg = pkg
        // If no themed resources come back for the package, use the app's resources, so themeRes
        // stays non-null.
        themeRes = ThemeHelper.getThemeResources(context, themePkg) ?: context.resources
    }

    private fun setup(ctx: Context) {}

    /**
     * Fingerprint counts as usable only when it is enabled in settings and one is enrolled. If it
     * is unusable, the board shows only when a password exists, and visibility is false. If it is
     * usable but set hidden, or usable with no password, there is no board and visibility is true.
     * Otherwise the board shows and visibility is false.
     */
    protected open fun refreshBoardState() {
        val spFinger = SettingsStore.isFingerprintEnabled(context) && FingerprintAuthenticatorFactory.hasEnrolledFingerprints2(context)
        val hasPwd = LockPrefs.hasAnyPassword(context)

        if (!spFinger) {
            updatePwdBoard(hasPwd)
            onPwdVisibilityChanged(false)
            return
        }

        if (SettingsStore.isHideFingerprint(context)) {
            updatePwdBoard(false)
            onPwdVisibilityChanged(true)
            return
        }

        if (!hasPwd) {
            updatePwdBoard(false)
            onPwdVisibilityChanged(true)
            return
        }

        updatePwdBoard(hasPwd)
        onPwdVisibilityChanged(false)
    }

    protected open fun onPwdVisibilityChanged(visible: Boolean) {}

    protected open fun updatePwdBoard(value: Boolean) {
        hasPwdBoard = value
        // Only showing the board fires doOnPwdBoardShown; hiding it just clears the flag.
        if (value) doOnPwdBoardShown?.invoke(this)
    }

    open fun setAppIcon(icon: Drawable?) {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Board state is recomputed on every attach, so settings changed while detached take
        // effect the next time the view is shown.
        refreshBoardState()
    }

    open fun onDigitEntered(digit: Int) {
        if (!isInputEnabled()) return

        if (digit == 3) return
    }

    open fun onBoardShown() {}
    open fun onBoardHidden() {}

    open fun setAppIcon(@DrawableRes redId: Int) {
        setAppIcon(context.getDrawableSafe(redId))
    }

    open fun enablePreviewMode() {
        isPreviewMode = true
    }

    protected open fun notifyUnlockSuccess() {
        this.doOnUnlockSuccess?.invoke(this)
    }

    protected open fun notifyUnlockFailure() {
        doOnUnlockFailure?.invoke(this)
    }

    protected open fun notifyFpNeedRetry() {
        doOnFpNeedRetry?.invoke(this)
    }

    protected open fun notifyClickBack() {
        doOnClickBack?.invoke(this)
    }

}
