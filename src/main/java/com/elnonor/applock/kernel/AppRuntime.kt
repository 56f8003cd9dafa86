package com.elnonor.applock.kernel

import android.content.Context
import android.os.Build
import app.android.extensions.getTotalMem
import app.android.common.utils.MemoryInfoProvider
import app.device.PermissionHelper
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.service.LaService
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.SettingsStore

/**
 * Singleton that holds the runtime state of the app.
 */
class AppRuntime private constructor() {

    var running: Boolean = false

    var paused: Boolean = false

    var serviceEnabled: Boolean = false
        private set

    var overlayGranted: Boolean = false
        private set

    var lockServiceRunning: Boolean = false

    var fingerprintEnabled: Boolean = false

    /**
     * While this is 0, isOverlayReady on O+ is true whatever fingerprintEnabled holds.
     */
    private var stateFlag: Int = 0   // set to 1 once refreshState has run

    var hasLockPackage: Boolean = false
        private set

    /**
     * Greater than zero exactly when hasLockPackage is true.
     */
    var lockCount: Int = 0
        private set

    /**
     * Cached memory usage percentage (0..100).
     * Refreshed on demand via [updateMemoryUsage].
     */
    private var memoryUsagePercent: Int = 0

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    /**
     * Registers observers for usage-stat / overlay permission changes and
     * fetches the initial lock state.
     */
    fun start(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // After any usage-stats change, onEnabled or onDisabled is sent to every listener,
            // matching whether the permission was granted or revoked.
            PermissionHelper.watchUsageStatsChanges(context) {
                serviceEnabled = PermissionHelper.hasUsageStatsPermission(context)
                listeners.forEach { if (serviceEnabled) it.onEnabled() else it.onDisabled() }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper.watchOverlayChanges(context) {
                // The value comes from canDrawOverlays; onEnabled is sent to every listener on
                // each change, granted or not.
                overlayGranted = PermissionHelper.canDrawOverlays(context)
                listeners.forEach { it.onEnabled() }
                // The field is read here after being assigned in the line above, so it reflects
                // the new permission state.
                if (overlayGranted) onContextChanged(context)
            }
        }

        refreshState(context)
    }

    /**
     * Called once the overlay permission is granted; currently does nothing.
     */
    private fun onContextChanged(context: Context) {
    }

    // -----------------------------------------------------------------------
    // Permission Checks
    // -----------------------------------------------------------------------

    val isOverlayReady: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before O the result is always true.
            stateFlag == 0 || fingerprintEnabled
        } else {
            true
        }

    /**
     * Re-reads the lock setting from prefs and updates [lockCount] and [hasLockPackage].
     */
    fun refreshLockCount(context: Context) {
        val pkg = SettingsStore.getLeaveExitTime(context)
        // A value that parses to zero or less leaves hasLockPackage false.
        lockCount = AppLister.parseDelayMillis(pkg)
        hasLockPackage = lockCount > 0
    }

    fun refreshState(context: Context) {
        serviceEnabled   = PermissionHelper.hasUsageStatsPermission(context)
        overlayGranted         = PermissionHelper.canDrawOverlays(context)
        lockServiceRunning     = LaService.isServiceActive(context)
        // fingerprintEnabled takes its value from the fingerprint setting, so isOverlayReady
        // follows that setting after the first refresh.
        fingerprintEnabled     = SettingsStore.isFingerprintEnabled(context)
        stateFlag              =  1
        refreshLockCount(context)
    }

    fun refreshAccessibilityState(context: Context) {
        overlayGranted = PermissionHelper.canDrawOverlays(context)
    }

    // -----------------------------------------------------------------------
    // Memory / smart-boost helpers
    // -----------------------------------------------------------------------

    /**
     * Reads current memory usage and stores a percentage in [memoryUsagePercent].
     */
    fun updateMemoryUsage(context: Context) {
        val info = MemoryInfoProvider.getMemoryInfo(context)
        if (info == null) {
            memoryUsagePercent = 0
            return
        }
        val total = info.getTotalMem()
        if (total <= 0L) {
            memoryUsagePercent = 0
            return
        }
        // abs prevents a negative used value when availMem is larger than total.
        val used = Math.abs(total - info.availMem)
        // For example, total 4000 MB and 1000 MB available give 3000 used, which is 75.
        memoryUsagePercent = (used.toFloat() / total * 100f).toInt()
    }

    /**
     * Determines whether we should show the "boost" prompt dialog.
     * Shows only if memory is >= 60% used AND last boost was > 30 min ago.
     */
    fun shouldPromptUser(context: Context, updateMemory: Boolean): Boolean {
        if (updateMemory) updateMemoryUsage(context)
        // When updateMemory is false, the cached percentage is used; it is 0 until the first
        // update.
        if (memoryUsagePercent < 60) return false
        return AppLockHelper.isCooldownElapsed(context)
    }

    /** Currently does nothing. */
    fun updateLevel(level: Int) {
    }

    // -----------------------------------------------------------------------
    // Listener registry
    // -----------------------------------------------------------------------

    interface StateListener {
        fun onEnabled()
        fun onDisabled()
    }

    /**
     * The add and remove calls are synchronized, but the forEach calls in start() iterate without
     * the lock.
     */
    private val listeners: MutableList<StateListener> by lazy { mutableListOf() }

    @Synchronized
    fun addListener(listener: StateListener) {
        // A listener is stored at most once; adding it again does nothing.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @Synchronized
    fun removeListener(listener: StateListener) {
        if (listeners.contains(listener)) listeners.remove(listener)
    }

    // -----------------------------------------------------------------------
    // Singleton
    // -----------------------------------------------------------------------

    companion object {
        /**
         * Created on first access and shared by every caller.
         */
        @get:JvmName("instanceValue")
        val instance by lazy { AppRuntime() }
        fun getInstance2(): AppRuntime = instance
        fun getInstance(): AppRuntime = instance
        fun instance(): AppRuntime = instance
    }
}
