/*
 * Accessibility service that turns window-state-changed events into foreground-app reports for
 * LbService. Events from the "android" package and windows matched by isIgnoredWindow are dropped.
 * From Lollipop on, the source window type is read as well: input-method windows are skipped,
 * system windows are flagged as overlays, and events with no known window type from other apps
 * trigger a delayed check instead. When connected, the service turns on power-saving mode, marks
 * lockServiceRunning and starts the lock activity. onDestroy reverses the first two.
 */
package com.elnonor.applock.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.LockPrefs
import app.device.PermissionHelper
import app.device.ServiceUtil

class LaService : AccessibilityService() {

    companion object {

        // Ignore window event.
        fun isIgnoredWindow(pkgName: CharSequence, clsName: CharSequence?): Boolean {
            // A null or empty class name is never ignored. All checks below are case-sensitive
            // substring matches, so "com.android.systemui.statusbar.phone.X" from systemui is
            // ignored, but other systemui classes are not.
            if (clsName == null || clsName.isEmpty()) return false

            // Ignore not-important windows.
            if (("com.android.systemui" == pkgName)
                    && ((TextUtils.indexOf(clsName, "statusbar") >= 0) || (TextUtils.indexOf(clsName, "FrameLayout") >= 0))) {
                // Statusbar event.
                return true
            }
            // This matches only when both the installer package and a "permission.ui" class are
            // present.
            if ("com.google.android.packageinstaller" == pkgName && (TextUtils.indexOf(clsName, "permission.ui") >= 0)) {
                // Permission grant screen.
                return true
            }
            // These three substrings are ignored for any package, for example
            // "android.app.Dialog".
            if ((TextUtils.indexOf(clsName, "VolumeDialog") >= 0)
                    || (TextUtils.indexOf(clsName, "android.inputmethodservice") >= 0)
                    || (TextUtils.indexOf(clsName, "android.app.Dialog") >= 0)) {
                // Ignore the following window.
                return true
            }

            return false
        }

        // Is this service enabled?
        fun isServiceEnabled(ctx: Context): Boolean {
            return PermissionHelper.isAccessibilityServiceEnabled(ctx, LaService::class.java.name)
        }

        // Is service running?
        fun isServiceActive(ctx: Context): Boolean {
            // The service counts as active only when it is both enabled in settings and found
            // running by class name.
            return isServiceEnabled(ctx) && ServiceUtil.isServiceRunning(ctx, LaService::class.java.name)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // configureServiceInfo also subscribes to content-changed events, but those and all other
        // event types end here.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Do nothing.
            return
        }

        // Exceptions are caught so that one bad event does not stop later events from being
        // handled.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                handleWindowEvent(event)
            } else {
                handleEvent(event)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        super.onDestroy()

        BroadcastSender.sendPowerSaveModeChanged(false)
        // The runtime flag is always cleared, but the power-saving preference is reset only while
        // AppRuntime reports that it is running.
        AppRuntime.getInstance().lockServiceRunning = false

        if (AppRuntime.getInstance().running) {
            LockPrefs.setPowerSavingMode(this, false)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()

        // Update preferences.
        LockPrefs.setPowerSavingMode(this, true)
        // The preference is written before the power-save broadcast and the runtime flag are
        // updated.
        BroadcastSender.sendPowerSaveModeChanged(true)
        AppRuntime.getInstance().lockServiceRunning = true

        // FLAG_RETRIEVE_INTERACTIVE_WINDOWS and the window lookup used later both need Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configureServiceInfo()
        }

        // The lock activity starts only after the state above is recorded.
        AppLockHelper.startLockActivity(this)
    }

    /**
     * Pre-Lollipop path: it has no window type and always forwards without an overlay flag. A null
     * class name is sent as "".
     */
    private fun handleEvent(event: AccessibilityEvent) {
        val packageName = event.packageName ?: return
        if ("android" == packageName) return // ignore the system event.

        val className = event.className

        if (isIgnoredWindow(packageName, className)) return

        val pkg = packageName.toString()
        val cls = className?.toString() ?: ""

        forwardEvent(pkg, cls)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleWindowEvent(event: AccessibilityEvent) {
        val packageName = event.packageName ?: return
        val pkg = packageName.toString()
        if ("android" == pkg) return // ignore the system event.

        val className = event.className
        val cls = className?.toString() ?: ""

        if (isIgnoredWindow(pkg, cls)) return

        // Window type.
        val windowType = event.source?.window?.type

        // windowType is null when the event has no source node or the node has no window.
        forwardWindowEvent(windowType, pkg, cls)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun configureServiceInfo() {
        // The service info is left alone when it is null.
        val info = serviceInfo ?: return

        val eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        val flags = AccessibilityServiceInfo.DEFAULT or
                AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS or
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS

        // When both the event types and flags already match, nothing is written back. Otherwise
        // only the differing fields change, and the whole info is reassigned.
        if ((info.eventTypes == eventTypes) && (info.flags == flags)) return

        if (info.eventTypes != eventTypes) {
            info.eventTypes = eventTypes
        }
        if (info.flags != flags) {
            info.flags = flags
        }

        // Assigning serviceInfo applies the new event types and flags to the running service.
        serviceInfo = info
    }

    private fun forwardEvent(pkg: String, cls: String) {
        LbService.getInstance()?.onForegroundChanged(pkg, cls)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun forwardWindowEvent(windowType: Int?, pkg: String, cls: String) {
        // For example, a null type from another app asks LbService to check again after 1000 ms
        // and forwards nothing. A null type from this app falls through with isOverlays false.
        if (windowType == null && "com.elnonor.applock" != pkg) {
            // Delay check.
            LbService.getInstance()?.checkDelayed(1000L, false)
            return
        }

        // Keyboard windows are never reported as a foreground change.
        if (windowType != null && windowType == AccessibilityWindowInfo.TYPE_INPUT_METHOD) return

        // Only TYPE_SYSTEM windows are marked as overlays.
        val isOverlays = windowType != null && windowType == AccessibilityWindowInfo.TYPE_SYSTEM
        LbService.getInstance()?.onForegroundChanged(pkg, cls, isOverlays)
    }
}
