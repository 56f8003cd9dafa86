/*
 * Abstract lock screen that a subclass fills with its landscape and portrait layouts, with a
 * LockOverlayView on top that shows the locked app's icon, toolbar and panel. On attach it
 * registers an orientation broadcast receiver, adds the overlay, decides from settings whether the
 * password board and fingerprint toolbar show, and applies the current orientation; detach removes
 * the receiver and overlay. Unlocking is guarded by the closing flag: it removes the overlay and
 * tells the listener, and for another app's package it also sends a verified broadcast and plays
 * an exit animation whose end clears the flag. Messages on the view's handler re-apply the
 * orientation or forward attach and hint requests to the listener.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Message
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.view.ViewCompat
import app.android.extensions.removeFromSuperview
import app.android.extensions.showToast
import app.device.DisplayUtils
import com.elnonor.applock.R
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.kernel.fingerprint.FingerprintAuthenticatorFactory
import com.elnonor.applock.kernel.lo.anim.AnimationLayout
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper
import org.nortatec.special.base.sipuli.view.base.BaseHandlerLayout
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseLockView(context: Context) : BaseHandlerLayout(context), LockOverlayView.OverlayListener {

    var listener: LockViewController? = null
    /**
     * The "" initializer writes the backing field without running this setter. Each later
     * assignment pushes the package into the overlay and reloads its icon and panel, and the first
     * assignment also creates the lazy overlay.
     */
    var lockPkg: String = ""
        set(value) {
            field = value
            overView.lockPkg = value
            applyLockedApp(lockPkg)
        }
    var isLand = false
    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so each attach
     * pairs with one detach.
     */
    private val receiver = OrientationReceiver(this)
    /**
     * Read once; animateOut uses it to choose between the AnimationLayout animation and a plain
     * alpha fade.
     */
    protected val isAnimated: Boolean by lazy { ThemeHelper.isAnimEnabled(context, themePkg) }
    val themePkg: String by lazy { ThemeHelper.getActiveThemeOrEmpty(context) }
    protected var hasTheme = false
    /**
     * Starts as this app's resources; loadTheme replaces it when a theme resource set is found.
     * applyLandState uses it only when hasTheme is true.
     */
    var themeRes: Resources = this.context.resources
    protected var hasPwdBoard = false
    protected val isTactileFeedback: Boolean by lazy { SettingsStore.isTactileFeedback(context) }
    protected val bgImageLand: Bitmap? by lazy { SettingsStore.loadCachedBitmap(context, true) }
    protected val bgImagePort: Bitmap? by lazy { SettingsStore.loadCachedBitmap(context, false) }
    protected abstract fun applyLandRes(res: Resources)
    protected abstract fun applyPortRes(res: Resources)
    protected abstract fun setLandscape(b: Boolean)
    protected abstract fun showLandLayout()

    protected abstract fun showPortLayout()
    open fun setAppIcon(icon: Drawable?) {
        overView.setAppIcon(icon)
    }

    fun setTopLayer(value: Boolean) {
        overView.setTopLayer(value)
    }

    open fun onPrepare() {}
    fun unlock() {
        performUnlock()
    }

    protected val inNavHeight: Int by lazy { DisplayUtils.getNavBarHeightOrDefault(context) }
    protected open fun getLandRightOffset(): Int {
        // When getScreenRotation returns 3 the offset is 1; for any other value it is the
        // navigation bar height.
        return if (AppLockHelper.getScreenRotation(context) == 3) 1 else inNavHeight
    }

    protected open fun prepareViews() {}

    /**
     * Fingerprint counts only if it is enabled in settings and a fingerprint is enrolled. Example:
     * enabled, enrolled, a password set and the hide setting off, so every early return is skipped
     * and it ends with hasPwdBoard true and the toolbar shown.
     */
    protected open fun refreshLockState() {
        val fpEnabled = SettingsStore.isFingerprintEnabled(context) && FingerprintAuthenticatorFactory.hasEnrolledFingerprints2(context)
        val hasPwd = LockPrefs.hasAnyPassword(context)
        if (!fpEnabled) {
            setHasPwdBoardState(hasPwd)
            onPwdBoardVisibility(false)
            setToolbarVisible(false)
            applyFlags(fpEnabled, hasPwd, false)
            return
        }
        // This is checked before the password test, so hiding the fingerprint wins even when a
        // password exists.
        if (SettingsStore.isHideFingerprint(context)) {
            setHasPwdBoardState(false)
            onPwdBoardVisibility(true)
            setToolbarVisible(false)
            applyFlags(fpEnabled, hasPwd, true)
            return
        }
        if (!hasPwd) {
            setHasPwdBoardState(false)
            onPwdBoardVisibility(true)
            setToolbarVisible(false)
            applyFlags(fpEnabled, hasPwd, true)
            return
        }
        setHasPwdBoardState(hasPwd)
        onPwdBoardVisibility(false)
        setToolbarVisible(true)
        applyFlags(fpEnabled, hasPwd, false)
    }

    open fun onToolbarAction(action: Int) {
        overView.getToolbar().setFingerprintState(action)
        // The toolbar always gets the state, but failure handling runs only in subclasses whose
        // supportsToolbar returns true.
        if (!supportsToolbar()) return
        if (action == 2) {
            onFingerprintFailed()
        }
    }

    protected open fun supportsToolbar(): Boolean {
        return false
    }

    protected open fun onFingerprintFailed() {}
    protected open fun onPwdBoardVisibility(visible: Boolean) {
    }

    protected val bgPart: Drawable? by lazy { ThemeHelper.getThemeDrawable(context, false) }
    protected val bgLand: Drawable? by lazy { ThemeHelper.getThemeDrawable(context, true) }

    private val overView: LockOverlayView by lazy { LockOverlayView(context) }

    private fun addOverView() {
        // Detaching from any earlier parent first lets addView succeed when the overlay is
        // re-added on a later attach, since Android refuses a child that still has a parent.
        overView.removeFromSuperview()
        overView.listener = this
        addView(overView, -1, -1)
        overView.bindAlertClick(true)
    }

    private fun removeOverView() {
        // Errors are ignored because both performUnlock and onDetachedFromWindow call this for the
        // same overlay.
        try {
            removeView(overView)
        } catch (tr: Throwable) {
        }
    }

    protected abstract val animView: AnimationLayout

    protected abstract val boardView: View

    private fun resetBoardTransform() {
        boardView.scaleY = 1f
        boardView.scaleX = 1f
        boardView.alpha = 1f
    }

    @Synchronized
    protected open fun applyLandState(land: Boolean, anim: Boolean) {
        System.currentTimeMillis()
        this.isLand = land
        when {
            land -> if (hasTheme) applyLandRes(themeRes) else showLandLayout()
            !land -> if (hasTheme) applyPortRes(themeRes) else showPortLayout()
        }
        // Receives the animation flag, not the orientation; the orientation is already stored in
        // isLand.
        setLandscape(anim)
        overView.setLandscape(this.isLand)
        // Scale and alpha go back to 1 so a board left shrunk or faded by an animation shows in
        // full in the new layout.
        resetBoardTransform()
    }

    protected open fun needsPassword(): Boolean {
        return AppLockHelper.isLandscapeNow(context)
    }

    private fun applyFlags(fp: Boolean, hasPwd: Boolean, pwd: Boolean) {
        if (!fp) return//不存在指纹或没有开启指纹都是不显示的
    }

    protected open fun verifyOwnPackage() {
        if (isOwnPackage()) return
    }

    protected open fun performUnlock() {
        // Runs before the guard, so it runs on every call, even one that the closing flag then
        // ignores.
        onPrepare()
        if (closing.get()) return//一次unlock就够了
        closing.set(true)
        removeOverView()
        listener?.onUnlocked(this)

        // For this app's own package the flag stays set after this return, until a detach or a new
        // attach clears it.
        if (isOwnPackage()) {
            return
        }

        // This broadcast is sent only after the overlay is removed and the listener told of the unlock,
        // and only for another app's package.
        BroadcastSender.sendVerifiedBroadcast(lockPkg)

        listener?.showHint(this)
        animateOut()
    }

    protected open fun animateOut() {
        if (isAnimated) {
            animView.startAnimation(isLand)
            // Both branches end in onAnimatedOut, which clears the closing flag.
            animView.doOnAnimationEnd = {
                onAnimatedOut()
            }
        } else {
            // Cancels any fade still running before a new 400 ms fade of alpha to 0.
            ViewCompat.animate(animView).cancel()
            ViewCompat.animate(animView).setInterpolator(DecelerateInterpolator()).withEndAction {
                onAnimatedOut()
            }.setDuration(400).alpha(0f).start()
        }
    }

    protected open fun onAnimatedOut() {
        // Clearing the flag lets a later performUnlock proceed; the hint it showed is hidden here.
        closing.set(false)
        listener?.hideHint(this)
    }

    protected open fun isOwnPackage(): Boolean {
        // When this is true, the broadcast, exit animation and error toast are all skipped.
        return context.packageName == lockPkg
    }

    protected open fun onAttemptFailed() {
        listener?.onAttemptFailed(this)
        if (isOwnPackage()) return

    }

    open fun onLockShown() {
    }

    open fun onLockHidden() {
    }

    open fun onLockDestroyed() {
        // 子类可重写
    }

    protected open fun notifyShown() {
        listener?.detachView(this)
    }

    protected open fun onDismissed() {
        listener?.showBoard(this)
    }

    protected open fun onUnlockFailed() {
        // The listener re-attaches the view in every case; the toast and the cleared overlay page
        // are only for other apps.
        listener?.attachView(this)
        if (isOwnPackage()) {
            return
        }
        context.showToast(context.getString(R.string.unlock_error_tips))
        overView.clearPage()
    }

    protected open fun setToolbarVisible(inside: Boolean) {
        overView.getToolbar().setFingerprintEnabled(inside)
    }

    protected fun setPreviewMode(preview: Boolean) {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        closing.set(false)
        System.currentTimeMillis()
        BroadcastSender.registerReceiver2(
            receiver,
            IntentFilter().apply { addAction("com.elnonor.applock.ACTION_SCREEN_ORIENTATION_CHANGED") }
        )
        // Subclass views are prepared before the overlay is added, so the overlay is added after
        // them and draws on top. Lock state is set before the orientation is applied, without
        // animation.
        prepareViews()
        addOverView()
        refreshLockState()
        // needsPassword by default reports whether the device is in landscape now, so the first
        // layout follows the current orientation.
        applyLandState(needsPassword(), false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        closing.set(false)
        BroadcastSender.unregisterReceiver2(receiver)

        removeOverView()
    }

    override fun onDismissed(view: LockOverlayView) {

        listener?.showBoard(this)
    }

    override fun onHidden(view: LockOverlayView) {
        listener?.hideBoard(this)
    }

    override fun onShown(view: LockOverlayView) {
        listener?.resetView(this)
    }

    protected open fun applyLockedApp(pkg: String) {

        overView.setAppIcon(AppLister.getAppIcon(context, pkg))
        // The panel is always hidden for the settings package; for any other package it shows only
        // while AppRuntime reports the overlay permission as not granted.
        if (AppLister.isSettingsPackage(pkg)) {
            overView.setPanelVisible(false)
        } else {
            overView.setPanelVisible(!AppRuntime.getInstance2().overlayGranted, false)
        }
    }

    protected open fun setHasPwdBoardState(boolean: Boolean) {
        hasPwdBoard = boolean
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            // Re-applies the stored isLand with animation; the orientation value itself is not
            // read from the message.
            MSG_LAND -> applyLandState(isLand, true)
            MSG_ATTACH -> listener?.attachViewAnimated(this, isLand)
            MSG_HINT -> listener?.hideHint(this)
        }
    }

    private fun loadTheme(context: Context) {
        isLand = AppLockHelper.isLandscapeNow(context)
        // This theme always uses this app's own resources. Any other theme counts only if its
        // package differs from this app's and its resources load; otherwise hasTheme stays false.
        if (ThemeHelper.isQunyWallTheme(themePkg)) {
            hasTheme = true
            themeRes = resources
        } else {
            val res = ThemeHelper.getThemeResources(this.context, themePkg)
            if (themePkg != context.packageName && res != null) {
                hasTheme = true
                themeRes = res
            }
        }
    }

    /**
     * Declared before the init block, so it is created before loadTheme runs.
     */
    private val closing = AtomicBoolean(false)

    /**
     * Placed after every property initializer because Kotlin runs initializers and init blocks in
     * order. If it came earlier, the themeRes initializer would run afterwards and overwrite the
     * theme resources.
     */
    init {
        loadTheme(context)
    }

    companion object {
        fun handlerOf(view: BaseLockView) = view.usHandler
        /**
         * The message codes that handleMessage dispatches on; any other code does nothing beyond
         * the superclass handling.
         */
        const val MSG_LAND = 8001
        const val MSG_ATTACH = 8002
        const val MSG_HINT = 8003
    }
}
