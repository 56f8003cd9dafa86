package com.elnonor.applock.util

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import android.widget.ImageView
import android.widget.Toast
import app.device.DisplayUtils
import app.device.PermissionHelper
import app.device.ServiceUtil
import app.imageloader.ImageManager
import com.elnonor.applock.R
import com.elnonor.applock.activity.MAeActivity
import com.elnonor.applock.activity.common.AActivity
import com.elnonor.applock.activity.common.DActivity
import com.elnonor.applock.activity.common.RActivity
import com.elnonor.applock.kernel.data.AppInfo
import com.elnonor.applock.kernel.data.LockDB
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.data.Scene
import com.elnonor.applock.receiver.AnReceiver
import com.elnonor.applock.service.LbService

/**
 * App-wide helpers: orientation, labels, the lock service, device admin, components and the scene
 * shortcuts that start MAeActivity with the scene's id.
 */
object AppLockHelper {
    private const val ACTION_START_SCENE_MODE = "com.elnonor.applock.ACTION_START_SCENE_MODE"
    private const val EXTRA_PROFILE_ID = "com.elnonor.applock.EXTRA_PROFILE_ID"
    private const val EXTRA_PROFILE_NAME = "com.elnonor.applock.EXTRA_PROFILE_NAME"
    private const val EXTRA_PROFILE_MESSAGE = "com.elnonor.applock.EXTRA_PROFILE_MESSAGE"

    // -------- Screen --------

    fun isLandscape(ctx: Context): Boolean = ScreenHelper.isLandscape(ctx)

    /** Reads the display rotation now rather than the configuration: rotations 1 and 3 are landscape. */
    fun isLandscapeNow(ctx: Context): Boolean = getScreenRotation(ctx) % 2 == 1

    fun getScreenRotation(ctx: Context): Int = ScreenHelper.getRotation(ctx)

    // -------- Labels and icons --------

    fun loadAppLabel(ctx: Context, pkg: String = ctx.packageName): String = DisplayUtils.getAppLabel(ctx, pkg)

    fun getAppLabel(ctx: Context, pkg: String = ctx.packageName): String = loadAppLabel(ctx, pkg)

    fun bindAppIcon(view: ImageView, app: AppInfo) {
        ImageManager.createRequest(view.context).loadResource(app.packageName).into(view)
    }

    // -------- Lock service --------

    fun isServiceRunning(ctx: Context, serviceName: String): Boolean =
        ServiceUtil.isServiceRunning(ctx, serviceName)

    /** Starts the lock service that puts the lock over protected apps. */
    fun startLockActivity(ctx: Context) {
        LbService.start(ctx)
    }

    /** Starts the lock service when protection is on and a password has been set. */
    fun showLockIfNeeded(ctx: Context) {
        if (SettingsStore.isProtectTag(ctx) && LockPrefs.hasAnyPassword(ctx)) {
            startLockActivity(ctx)
        }
    }

    fun dismissOverlay() {
        LockManager.instance.dismissOverlay()
    }

    /** Asks whether a newly installed app should be locked. */
    fun promptLockApp(ctx: Context, pkg: String) {
        DActivity.start(ctx, 1003, pkg, true)
    }

    /** Usage access and overlay permission are both granted. */
    fun isProtectionActive(ctx: Context): Boolean =
        PermissionHelper.hasUsageStatsPermission(ctx) && PermissionHelper.canDrawOverlays(ctx)

    fun canSkipPermissionCheck(ctx: Context): Boolean = isProtectionActive(ctx)

    // -------- Boost shortcut on the lock view --------

    /** Records the tap; the boost time itself is written by BoostResultView when the boost it opens ends. */
    fun recordAttempt(ctx: Context) {
        FlagStore.setExitAppBoostTime(ctx, System.currentTimeMillis())
    }

    /** More than 30 minutes since the last boost (abs: a last-boost time in the future counts as elapsed). */
    fun isCooldownElapsed(ctx: Context): Boolean =
        Math.abs(System.currentTimeMillis() - LockPrefs.getLastBoostTime(ctx)) > 1800000L

    // -------- Device admin --------

    private fun adminComponent(ctx: Context) = ComponentName(ctx, AnReceiver::class.java)

    fun isDeviceAdminActive(ctx: Context): Boolean {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return false
        return dpm.isAdminActive(adminComponent(ctx))
    }

    fun isAdminAndAccessible(ctx: Context): Boolean =
        isDeviceAdminActive(ctx) && LockPrefs.hasAdvancedProtection(ctx)

    /** Removes the device admin; AnReceiver stores the change when the system reports it. */
    fun disableAppLock(ctx: Context) {
        try {
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.removeActiveAdmin(adminComponent(ctx))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        LockPrefs.setAdvancedProtection(ctx, false)
    }

    /** Opens the system page that activates the app as device admin. */
    fun openMainActivity(ctx: Context) {
        try {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent(ctx))
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // -------- Components --------

    private fun setComponentEnabled(ctx: Context, clz: Class<*>, enabled: Boolean) {
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        ctx.packageManager.setComponentEnabledSetting(ComponentName(ctx, clz), state, PackageManager.DONT_KILL_APP)
    }

    /** Enables or disables RActivity, which takes images shared from other apps. */
    fun setRActivityEnabled(ctx: Context, enabled: Boolean) {
        setComponentEnabled(ctx, RActivity::class.java, enabled)
    }

    /** Keeps AActivity, the target of every launcher alias, enabled. */
    fun syncAActivityState(ctx: Context) {
        setComponentEnabled(ctx, AActivity::class.java, true)
    }

    fun shareApp(activity: Activity) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.packageName)
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // -------- Scene shortcuts --------

    private fun sceneIntent(ctx: Context, scene: Scene): Intent {
        val intent = Intent(ctx, MAeActivity::class.java)
        intent.action = ACTION_START_SCENE_MODE
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(EXTRA_PROFILE_ID, scene.id)
        intent.putExtra(EXTRA_PROFILE_NAME, scene.name)
        intent.putExtra(EXTRA_PROFILE_MESSAGE, scene.name)
        return intent
    }

    fun pinShortcut(ctx: Context, scene: Scene) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return
        if (!sm.isRequestPinShortcutSupported) return
        val info = ShortcutInfo.Builder(ctx, scene.idText)
            .setShortLabel(scene.name)
            .setIcon(scene.createIcon(ctx))
            .setIntent(sceneIntent(ctx, scene))
            .build()
        sm.requestPinShortcut(info, null)
    }

    fun removeShortcut(ctx: Context, scene: Scene) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return
        sm.disableShortcuts(listOf(scene.idText))
    }

    /** Pre-O launchers: asks the launcher to add the scene shortcut. */
    fun buildInstallShortcutIntent(ctx: Context, scene: Scene) {
        val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, scene.name)
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, sceneIntent(ctx, scene))
        intent.putExtra("duplicate", false)
        ctx.sendBroadcast(intent)
    }

    fun buildUninstallShortcutIntent(ctx: Context, scene: Scene) {
        val intent = Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, scene.name)
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, sceneIntent(ctx, scene))
        ctx.sendBroadcast(intent)
    }

    /** Asks the launcher to remove the app's own home shortcut. */
    fun removeHomeShortcut(ctx: Context) {
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        val intent = Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getString(R.string.app_name))
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch)
        ctx.sendBroadcast(intent)
    }

    /** Applies the scene a shortcut or the notification asked for, and says so. */
    fun startupFromShortcut(ctx: Context, intent: Intent) {
        val id = intent.getLongExtra(EXTRA_PROFILE_ID, -1L)
        if (LockDB.get().applyScene(ctx, id)) {
            LockManager.instance.reloadLockedPkgs()
            BroadcastSender.sendProtectListChange()
            val msg = intent.getStringExtra(EXTRA_PROFILE_MESSAGE)
            if (!msg.isNullOrEmpty()) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
