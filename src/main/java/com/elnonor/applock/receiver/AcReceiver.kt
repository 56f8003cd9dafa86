/*
 * Dispatches several broadcasts through one if/else chain on the action string. It intercepts
 * outgoing calls dialed as "#" plus the app password, handles boot and service-start events, and
 * refreshes the notification when the protect list changes. It also opens TActivity for a secret
 * code and reports user and network activity to LbService. A theme-start request is applied only
 * once per stored flag.
 */
package com.elnonor.applock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.elnonor.applock.activity.TActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.NotificationHelper
import com.elnonor.applock.util.ThemeHelper

class AcReceiver : BroadcastReceiver() {

    companion object {}

    // ***********************************************
    //
    // Events
    //
    // ***********************************************
    override fun onReceive(context: Context, intent: Intent) {
        // A null action becomes an empty string, which matches none of the branches.
        val action = intent.action ?: ""
        if (action == Intent.ACTION_NEW_OUTGOING_CALL) {
            // For ACTION_NEW_OUTGOING_CALL, resultData holds the dialed number, which is empty
            // when missing.
            var phoneNumber = resultData ?: ""
            if (phoneNumber.isNotEmpty() && phoneNumber.startsWith("#")) {// #1234
                // A lone "#" has length 1 and is skipped, so an empty password is never checked.
                // For "#1234", the string "1234" is checked.
                if (phoneNumber.length > 1) {
                    phoneNumber = phoneNumber.substring(1)

                    // check password.
                    if (LockPrefs.checkPassword(context, phoneNumber)) {
                        // Clearing resultData cancels the outgoing call, so the password is never
                        // dialed. TActivity then opens with the "into_pu" source.
                        resultData = null

                        TActivity.startWithSource(context, "into_pu", true)
                    }
                }
            }
        } else if (action == Intent.ACTION_BOOT_COMPLETED
                || action == "com.elnonor.applock.ACTION_START_SERVICE"
                || action == "android.intent.action.QUICKBOOT_POWERON") {
            // Both boot actions and the service-start action take this path. The home shortcut is
            // removed when the feature is disabled, before showLockIfNeeded runs.
            if (LockPrefs.isDisabledFeature(context)) {
                AppLockHelper.removeHomeShortcut(context)
            }

            AppLockHelper.showLockIfNeeded(context)
        } else if (action == "com.elnonor.syslock.PROTECT_LIST_CHANGE"
                || action == "com.elnonor.syslock.action.NOTIFICATION_CHANGE") {
            NotificationHelper.updateNotification(context)
        } else if (action == "android.provider.Telephony.SECRET_CODE") {
            // Unlike the call path, this opens TActivity with no source. NEW_TASK is needed when
            // starting from a receiver.
            val start = Intent(context, TActivity::class.java)
            start.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            context.startActivity(start)
        } else if (action == Intent.ACTION_USER_PRESENT
                || action == ConnectivityManager.CONNECTIVITY_ACTION
                || action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
            // Unlocking the device and any connectivity or Wi-Fi state change all count as user
            // activity for LbService.
            LbService.onUserActivity(context)
        } else if (action == "com.elnonor.applock.ACTION_START_USE_THEME") {
            // Do not start multiple times.
            if (FlagStore.getBooleanPref(context, action, false)) return

            // The action string itself is the preference key. The flag is stored before applyTheme
            // runs, so a repeated broadcast returns early even if applying the theme throws.
            val packageName = intent.getStringExtra("com.elnonor.applock.EXTRA_THEME_PACKAGE_NAME") ?: ""

            // Record the action.
            FlagStore.setBooleanPref(context, action, true)

            // Set theme.
            ThemeHelper.applyTheme(context, packageName)
        } else if (action == Intent.ACTION_PACKAGE_RESTARTED
                || action == Intent.ACTION_PACKAGE_REPLACED) {
            try {
                val str = intent.data?.toString() ?: ""
                val pkgName = str.replace("package:", "")

                // Ignore self.
                if (context.packageName == pkgName) return

            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
