/*
 * Reacts to system broadcasts about locale and package changes, plus a scene-mode request, by
 * dispatching on the intent action. A locale change restarts the foreground state of the running
 * LbService, if there is one. Removing a package may broadcast a theme-changed success when
 * ThemeHelper reports the theme as missing. Add, replace and restart events for this app's own
 * package run showLockIfNeeded. A fresh install of a skin package is applied as the theme, and
 * other fresh installs may prompt the user to lock them.
 */
package com.elnonor.applock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.elnonor.applock.activity.UActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.ThemeHelper
import app.device.PermissionHelper
import app.android.extensions.sendBroadcastExport

/**
 * Handles package changes, locale changes and scene mode requests.
 */
class AbReceiver : BroadcastReceiver() {

    companion object {

        // Use for starting receiver.
        fun sendStartBroadcast(ctx: Context) {
            // The broadcast carries only the action string, with no extras.
            ctx.sendBroadcastExport("com.elnonor.applock.START_RECEIVER")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // True only for ACTION_PACKAGE_ADDED, so in the shared branch below, REPLACED and
        // RESTARTED events skip both the theme step and the lock prompt.
        val isInstalled = Intent.ACTION_PACKAGE_ADDED == intent.action

        // A null action returns at once, and unknown actions match no branch and do nothing.
        when (intent.action ?: return) {
            Intent.ACTION_LOCALE_CHANGED -> {
                // getInstance() is null when the service is not running, and then the locale
                // change is dropped.
                LbService.getInstance()?.restartForeground()
            }
            Intent.ACTION_PACKAGE_REMOVED -> {
                // Any throwable from the theme check is swallowed, so handling a removal never
                // crashes the receiver.
                try {
                    if (ThemeHelper.isThemeMissing(context)) {
                        BroadcastSender.sendAction("com.elnonor.applock.ACTION_THEME_CHANGED_SUCCESS")
                    }
                } catch (e: Throwable) {
                    // Ignore.
                }
            }
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_RESTARTED -> {
                try {
                    val data = intent.data ?: return

                    // The data URI "package:com.example.app" becomes "com.example.app". The
                    // lowercase copy is used only for the self check, while the theme prefix check
                    // and the prompt use the original case.
                    val str = data.toString()
                    val pkgName = str.replace("package:", "")
                    val pkgNameReplace = pkgName.lowercase()

                    // Returning here means this app never offers to lock itself or treats itself
                    // as a theme.
                    if ("com.elnonor.applock" == pkgNameReplace) {
                        AppLockHelper.showLockIfNeeded(context)
                        return
                    }

                    // A theme is installed.
                    if (isInstalled && pkgName.startsWith("com.elnonor.skin.")) {
                        // Only fresh installs whose name has the case-sensitive skin prefix reach
                        // this point. The hide broadcast goes out before the theme is applied, and
                        // the return keeps theme packages out of the lock prompt.
                        context.sendBroadcastExport("com.elnonor.applock.ACTION_HIDE_THEME")
                        ThemeHelper.applyTheme(context, pkgName)
                        return
                    }

                    // The lock-installed-apps setting must be on, and the device must either run
                    // KitKat or lower or have usage stats permission.
                    val showPrompt = SettingsStore.isLockInstalledApp(context)
                            && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                            || PermissionHelper.hasUsageStatsPermission(context))

                    // EXTRA_REPLACING is true when the ADDED broadcast belongs to an update, and
                    // those events are skipped. A missing extra counts as false.
                    if (isInstalled && showPrompt
                            && FlagStore.isAgreeToUse(context)
                            && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        AppLockHelper.promptLockApp(context, pkgName)
                    }

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            "com.elnonor.applock.ACTION_START_SCENE_MODE" -> {
                // The incoming extras are copied to UActivity. FLAG_ACTIVITY_NEW_TASK is needed
                // because a receiver context has no task to start the activity in.
                val start = Intent(context, UActivity::class.java)
                start.action = "com.elnonor.applock.ACTION_START_SCENE_MODE"
                start.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                start.putExtras(intent)

                context.startActivity(start)
            }
        }
    }
}
