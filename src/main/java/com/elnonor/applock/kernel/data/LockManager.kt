/*
 * Acts as the single lock controller for the process. It covers a locked app with either an
 * overlay window or LkActivity, keeps one lock view cached for reuse, and runs a fingerprint
 * authenticator whose callbacks update that view. An in-memory list of locked packages mirrors
 * LockDB, with companion packages added or removed alongside certain entries, and it is rebuilt
 * when the protect-list broadcast arrives. Lock view callbacks come back here: showing the board
 * restarts the fingerprint check, and hiding it tears the lock down after a delay. Handler
 * messages 100 and 101 are cleared both by each new lock request and by dismissLock.
 */
package com.elnonor.applock.kernel.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.android.extensions.removeFromSuperview
import app.android.extensions.sendEmptyMessageDelayedX
import app.android.extensions.showToast
import app.common.kit.core.android.handler.HandlerHost
import app.device.IntentUtils
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.activity.FActivity
import com.elnonor.applock.activity.LkActivity
import com.elnonor.applock.kernel.permission.UsageAccessChecker
import com.elnonor.applock.kernel.fingerprint.BaseFingerprintAuthenticator
import com.elnonor.applock.kernel.fingerprint.FingerprintAuthenticatorFactory
import com.elnonor.applock.kernel.fingerprint.FingerprintCallback
import com.elnonor.applock.kernel.lock.BaseLockView
import com.elnonor.applock.kernel.lock.LockViewController
import com.elnonor.applock.kernel.lock.LockViewFactory
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.overlay.OverlayWindow
import com.elnonor.applock.overlay.PopupOverlay
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.NotificationHelper
import com.elnonor.applock.util.SettingsStore
import org.nortatec.special.make.admob.AdActivityChecker

/**
 * Only one instance exists because the constructor is private, so init registers the receiver and
 * loads the package lists exactly once, on first access.
 */
class LockManager private constructor() : HandlerHost(), LockViewController, FingerprintCallback {

    companion object {
        /**
         * The three accessors all return the same lazily built instance, so Java and Kotlin
         * callers share it.
         */
        @get:JvmName("instanceValue")
        val instance: LockManager by lazy { LockManager() }

        @JvmStatic
        fun getInstance(): LockManager = instance

        fun instance(): LockManager = instance
    }

    /**
     * While this is null, the next showLockView builds a new view through LockViewFactory.
     */
    private var lockView: BaseLockView? = null
    /**
     * A non-null value means the overlay lock is on screen; hasPendingLock and isOverlayClear read
     * it.
     */
    private var overlay: OverlayWindow? = null
    private var pendingOverlay: PopupOverlay? = null
    private var lockActivity: LkActivity? = null
    private var fActivity: FActivity? = null
    /**
     * This is created on demand in showFloatingLock and released only by dismissFloatingLock.
     */
    private var floatingLock: BaseFingerprintAuthenticator? = null

    // Drops the cached lock view when its look or password changes
    private val lockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.elnonor.applock.ACTION_THEME_CHANGED_SUCCESS",
                "com.elnonor.applock.ACTION_LOCK_BACKGROUND_CHANGED",
                "com.elnonor.applock.ACTION_PASSWORD_UPDATE",
                "com.elnonor.applock.ACTION_LOCK_VIEW_RESET" -> {
                    // Only the reference is dropped and a visible view stays attached, so the next
                    // showLockView builds a view with the new theme or password.
                    lockView = null
                }
                "com.elnonor.syslock.PROTECT_LIST_CHANGE" -> reloadLockedPkgs()
            }
        }
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            // Message 100 is queued 50 ms after startLockCheck on the pre-28 fingerprint path, and
            // lockPackage and dismissLock cancel it.
            100 -> FActivity.start(AsuraApp.instance)
        }
    }

    /**
     * Each authenticator callback maps to a toolbar code on the cached view: 0 ready, 1 succeeded,
     * 2 failed, 3 error, 4 retries exhausted. Each does nothing when no view is cached.
     */
    override fun onRetriesExhausted() {
        lockView?.onToolbarAction(4)
    }

    override fun onFailed() {
        lockView?.onToolbarAction(2)
    }

    override fun onReady() {
        lockView?.onToolbarAction(0)
    }

    override fun onError(hint: CharSequence?) {
        lockView?.onToolbarAction(3)
        if (hint != null) AsuraApp.instance.showToast(hint)
    }

    override fun onSucceeded() {
        lockView?.onToolbarAction(1)
        // lockView is read when the 400 ms delay ends, so if the view was dropped in the meantime,
        // no unlock happens.
        Handler(Looper.getMainLooper()).postDelayed({ lockView?.unlock() }, 400L)
    }

    override fun onStopped() {}

    override fun attachView(view: BaseLockView) {
        // Attaching stops the running authenticator instead of starting one.
        refreshFloatingLock()
    }

    override fun attachViewAnimated(view: BaseLockView, animate: Boolean) {
        overlay?.updateLayout(animate)
    }

    override fun detachView(view: BaseLockView) {
        // Detaching sends the user to the home screen and leaves lock state untouched.
        IntentUtils.goHome(view.context)
    }

    override fun showBoard(view: BaseLockView) {
        resumeLock(view.context)
    }

    override fun hideBoard(view: BaseLockView) {
        // The dismissal waits 300 ms under id 101, so a lockPackage call arriving in that window
        // cancels it. LbService, if it is running, re-checks after 1000 ms.
        runDelayed(101, 300L) { dismissLock() }
        val lb = LbService.getInstance()
        if (lb != null) lb.checkDelayed(1000L)
    }

    override fun onAttemptFailed(view: BaseLockView) {}

    override fun onUnlocked(view: BaseLockView) {
        view.lockPkg
    }

    override fun resetView(view: BaseLockView) {}

    override fun showHint(view: BaseLockView) {}

    override fun hideHint(view: BaseLockView) {
        // Both the main lock and the popup overlay are torn down here, and dismissOverlay stops
        // the authenticator a second time.
        dismissLock()
        dismissOverlay()
    }

    fun isPkgLocked(pkg: String): Boolean = lockedPkgs.contains(pkg)
    /**
     * This returns true only when pkg is a known launcher package and is also the current default
     * launcher. For example, with launchers A and B installed and A as default, pkg B gives false.
     * An empty pkg gives false.
     */
    fun isSelfPackage(ctx: Context, pkg: String, clz: String = ""): Boolean {
        if (pkg.isEmpty()) return false
        if (launcherPkgs.contains(pkg)) {
            return IntentUtils.getDefaultLauncher(ctx).packageName == pkg
        }
        return false
    }

    /**
     * These are plain lists, so addPkgToLock can store the same package twice, and one remove call
     * deletes only one copy.
     */
    private val lockedPkgs: ArrayList<String> by lazy { ArrayList() }
    private val launcherPkgs: ArrayList<String> by lazy { ArrayList() }
    private val adminPkgs: ArrayList<String> by lazy { ArrayList() }

    init {
        val filter = IntentFilter()
        filter.addAction("com.elnonor.applock.ACTION_THEME_CHANGED_SUCCESS")
        filter.addAction("com.elnonor.applock.ACTION_LOCK_BACKGROUND_CHANGED")
        filter.addAction("com.elnonor.applock.ACTION_PASSWORD_UPDATE")
        filter.addAction("com.elnonor.applock.ACTION_LOCK_VIEW_RESET")
        filter.addAction("com.elnonor.applock.ACTION_POWER_SAVE_MODE_CHANGED")
        filter.addAction("com.elnonor.syslock.PROTECT_LIST_CHANGE")
        BroadcastSender.registerReceiver2(lockReceiver, filter)
        // The receiver is registered before the lists load, so a protect-list broadcast can
        // trigger reloadLockedPkgs at any later time.
        reloadLockedPkgs()
        reloadPkgLists()
    }

    fun reloadLockedPkgs() {
        // The returned list is changed in place before it is copied into lockedPkgs.
        val pkgs = LockDB.getInstance().listPackages()
        // Locking the store also locks both installer packages, in memory only.
        if (pkgs.contains("com.android.vending")) {
            pkgs.add("com.android.packageinstaller")
            pkgs.add("com.google.android.packageinstaller")
        }
        if (pkgs.contains("com.android.systemui")) {
            pkgs.add("com.vivo.upslide")
            pkgs.add("com.coloros.recents")
        }
        val ctx = AsuraApp.instance
        // Without usage access, com.elnonor.notification is left out of the in-memory set, even
        // though LockDB still lists it.
        if (pkgs.contains("com.elnonor.notification") && !UsageAccessChecker.isGranted(ctx)) {
            pkgs.remove("com.elnonor.notification")
        }
        // Clearing and refilling replaces the list contents, and the broadcast goes out only after
        // the new set is in place.
        lockedPkgs.clear()
        lockedPkgs.addAll(pkgs)
        BroadcastSender.sendAction("com.elnonor.applock.ACTION_MAIN_APPS_CHANGED")
    }

    /**
     * Launcher and excluded-package lists are loaded only in init, or when this is called again.
     */
    fun reloadPkgLists() {
        val ctx = AsuraApp.instance
        launcherPkgs.clear()
        launcherPkgs.addAll(IntentUtils.getHomeLauncherPackages(ctx))
        adminPkgs.clear()
        adminPkgs.addAll(AppLister.getExcludedPackages(ctx))
    }

    fun isAdminPkg(pkg: String): Boolean = adminPkgs.contains(pkg)
    fun isLauncherPkg(pkg: String): Boolean = launcherPkgs.contains(pkg)

    /**
     * There are three paths. With the lock service running, fingerprint listening starts normally.
     * Otherwise, on API 28+, startListening(true) is used. Otherwise, if fingerprint is enabled,
     * FActivity opens after 50 ms.
     */
    fun startLockCheck(ctx: Context) {
        if (AppRuntime.instance.lockServiceRunning) {
            showFloatingLock(ctx)
        } else if (Build.VERSION.SDK_INT >= 28) {
            showFloatingLock(ctx, true)
        } else if (AppRuntime.instance.fingerprintEnabled) {
            val lb = LbService.getInstance()
            if (lb != null) lb.markTouch()
            handler.sendEmptyMessageDelayedX(100, 50L)
        }
    }

    fun lockPackage(ctx: Context, pkg: String, hasMap: Boolean) {
        AppRuntime.instance.refreshAccessibilityState(ctx)
        // Cancelling 100 and 101 stops a delayed dismissal or FActivity start from the previous
        // lock from acting on this one.
        handler.removeMessages(100)
        handler.removeMessages(101)
        // Without overlay permission, the lock is shown in LkActivity instead of the overlay.
        // The cached view is reused without detaching it from its parent.
        if (!AppRuntime.instance.overlayGranted) {
            showLockView(ctx, pkg, false)
            LkActivity.start(ctx, pkg)
        } else if (Build.VERSION.SDK_INT >= 26 && (AppLister.isSettingsPackage(pkg) || isAdminPkg(pkg))) {
            overlay?.removeOverlay()
            overlay = null
            showOverlayLock(ctx, pkg, hasMap, true)
        } else {
            showOverlayLock(ctx, pkg, hasMap)
        }
    }

    /**
     * With no overlay, a new window is built around a detached view. If an overlay exists but the
     * view was dropped, only the overlay's package changes. Otherwise the attached view is
     * retargeted in place.
     */
    fun showOverlayLock(ctx: Context, pkg: String, hasMap: Boolean = false, forceUpdate: Boolean = false) {
        lockActivity?.closeLock()
        val existing = overlay
        if (existing == null) {
            val view = showLockView(ctx, pkg)
            view.setTopLayer(true)
            val ov = OverlayWindow(ctx)
            overlay = ov
            ov.show(view, hasMap, forceUpdate)
            startLockCheck(ctx)
        } else if (lockView == null) {
            existing.setLockPackage(pkg)
            startLockCheck(ctx)
        } else {
            // Passing false keeps the cached view attached inside the existing overlay.
            showLockView(ctx, pkg, false)
            startLockCheck(ctx)
        }
    }

    /**
     * With allowHeavy true, a reused view is detached from its parent first so the caller can add
     * it to a new window. A new view gets this manager as its listener.
     */
    fun showLockView(ctx: Context, pkg: String, allowHeavy: Boolean = true): BaseLockView {
        var v = lockView
        if (v == null) {
            v = LockViewFactory.createLockView(ctx)
            v.listener = this
        } else if (allowHeavy) {
            v.removeFromSuperview()
        }
        v.lockPkg = pkg
        lockView = v
        return v
    }

    /**
     * The same authenticator is reused across calls, and monitorType is passed straight to
     * startListening.
     */
    fun showFloatingLock(ctx: Context, monitorType: Boolean = false) {
        // With fingerprint unlock off, no authenticator is created or started.
        if (!AppRuntime.instance.fingerprintEnabled) return
        if (floatingLock == null) {
            floatingLock = FingerprintAuthenticatorFactory.createAuthenticator(ctx)
            floatingLock?.listener = this
        }
        floatingLock?.startListening(monitorType)
    }

    /**
     * The authenticator is stopped but kept, so the next showFloatingLock restarts the same
     * instance.
     */
    fun refreshFloatingLock() {
        if (!AppRuntime.instance.fingerprintEnabled) return
        floatingLock?.stop()
    }

    fun dismissFloatingLock() {
        floatingLock?.stop()
        floatingLock = null
    }

    /**
     * The overlay path goes through startLockCheck. The activity path starts fingerprint only
     * while an LkActivity is registered, and with neither present nothing runs.
     */
    fun resumeLock(ctx: Context) {
        if (overlay != null) {
            startLockCheck(ctx)
        } else {
            if (lockActivity != null) showFloatingLock(ctx)
        }
    }

    fun checkScreenOffRelock(ctx: Context) {
        if (!AppRuntime.instance.hasLockPackage) return
        if (SettingsStore.getLeaveExitTime(ctx) == "SCREEN_OFF") {}
    }

    /**
     * The overlay, activity, authenticator and FActivity are all closed before pending messages
     * are cleared. The finish broadcast is sent last.
     */
    fun dismissLock() {
        overlay?.removeOverlay()
        overlay = null
        lockActivity?.closeLock()
        dismissFloatingLock()
        fActivity?.finish()
        handler.removeMessages(100)
        handler.removeMessages(101)
        BroadcastSender.sendAction("com.elnonor.applock.ACTION_LOCK_ACTIVITY_FINISH")
    }

    /**
     * A lock counts as pending while the overlay exists or LkActivity reports itself in the
     * foreground.
     */
    fun hasPendingLock(): Boolean = overlay != null || isLockActivityBusy()

    fun isOverlayClear(): Boolean = overlay == null

    fun dismissOverlay() {
        pendingOverlay?.dismiss()
        pendingOverlay = null
        dismissFloatingLock()
    }

    fun hasFActivity(): Boolean = fActivity != null

    fun isLockActivityBusy(): Boolean {
        // This gives false when no activity is registered or its flag is null.
        return lockActivity?.isForeground?.get() == true
    }

    /**
     * Activities register themselves here, and the reference is held until they pass null.
     */
    fun setFActivity(activity: FActivity?) { fActivity = activity }
    fun setLockActivity(activity: LkActivity?) { lockActivity = activity }

    /**
     * This locks settings, five system and security packages, and each excluded package, all with
     * type -1.
     */
    fun initDefaultWhitelist(ctx: Context) {
        addPkgToLock(ctx, "com.android.settings", -1)
        addSystemWhitelist(ctx)
        adminPkgs.forEach { pkg -> addPkgToLock(ctx, pkg, -1, false) }
    }

    /**
     * Type -1 companion packages go into memory only. Type 1 for the downloads UI writes
     * documentsui to LockDB but not to lockedPkgs until the next reload. Every call ends in
     * clearLockState, so initDefaultWhitelist restarts the service once per package.
     */
    fun addPkgToLock(ctx: Context, pkg: String, type: Int, notify: Boolean = true) {
        lockedPkgs.add(pkg)
        when (type) {
            -1 -> {
                when (pkg) {
                    "com.android.vending" -> {
                        lockedPkgs.add("com.android.packageinstaller")
                        lockedPkgs.add("com.google.android.packageinstaller")
                    }
                    "com.android.systemui" -> {
                        lockedPkgs.add("com.vivo.upslide")
                        lockedPkgs.add("com.coloros.recents")
                    }
                    "com.android.phone" -> SettingsStore.setCallLocked(ctx, true)
                }
            }
            1 -> {
                if (Build.VERSION.SDK_INT >= 21 && "com.android.providers.downloads.ui" == pkg) {
                    LockDB.getInstance().addLock("com.android.documentsui", 1)
                }
            }
        }
        LockDB.getInstance().addLock(pkg, type)
        clearLockState(ctx)
    }

    /**
     * This mirrors addPkgToLock. Removing the Google installer deletes
     * com.android.packageinstaller from LockDB but leaves it in lockedPkgs.
     */
    fun removePkgFromLock(ctx: Context, pkg: String, type: Int) {
        lockedPkgs.remove(pkg)
        when (type) {
            -1 -> {
                when (pkg) {
                    "com.android.vending" -> {
                        lockedPkgs.remove("com.android.packageinstaller")
                        lockedPkgs.remove("com.google.android.packageinstaller")
                    }
                    "com.google.android.packageinstaller" ->
                        LockDB.getInstance().removeLocks("com.android.packageinstaller")
                    "com.android.systemui" -> {
                        lockedPkgs.remove("com.vivo.upslide")
                        lockedPkgs.remove("com.coloros.recents")
                    }
                    "com.android.phone" -> SettingsStore.setCallLocked(ctx, false)
                }
            }
            1 -> {
                if (Build.VERSION.SDK_INT >= 21 && pkg == "com.android.providers.downloads.ui") {
                    LockDB.getInstance().removeLocks("com.android.documentsui")
                }
            }
        }
        LockDB.getInstance().removeLocks(pkg)
        clearLockState(ctx)
    }

    private fun clearLockState(ctx: Context) {
        // The enable mode is reset to -100 and the protect tag is set before LbService is started
        // and the notification refreshed.
        SettingsStore.setEnableMode(ctx, -100L)
        val lb = LbService.getInstance()
        if (lb != null) lb.updateNoProtectList(false)
        SettingsStore.setProtectTag(ctx, true)
        LbService.start(ctx)
        NotificationHelper.updateNotification(ctx)
    }

    private fun addSystemWhitelist(ctx: Context) {
        addPkgToLock(ctx, "com.android.vending", -1)
        addPkgToLock(ctx, "com.sec.android.app.controlpanel", -1)
        addPkgToLock(ctx, "com.coloros.safecenter", -1)
        addPkgToLock(ctx, "com.miui.securitycenter", -1)
        addPkgToLock(ctx, "com.vivo.permissionmanager", -1)
    }

    fun checkAdmobPkg(pkg: String = "") {
        if (AdActivityChecker.isAdActivity(pkg)) {}
    }
}
