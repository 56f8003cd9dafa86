/*
 * Device-admin receiver that keeps the advanced-protection preference and a system-status
 * broadcast in step with the admin state. Enabling turns protection on. Disabling clears it only
 * while AppRuntime is paused. A disable request reports user activity and returns the warning text
 * the system shows the user.
 */
package com.elnonor.applock.receiver

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.elnonor.applock.R
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.LockPrefs

class AnReceiver : DeviceAdminReceiver() {

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        LbService.onUserActivity(context)

        return context.getString(R.string.device_admin_disabled_warning)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)

        BroadcastSender.sendAction("com.elnonor.syslock.ACTION_SYS_STATUS_CHANGED")

        // When the runtime is not paused, the advanced-protection preference stays set after admin
        // is removed.
        if (AppRuntime.getInstance().paused) {
            LockPrefs.setAdvancedProtection(context, false)
        }
    }

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)

        // The preference is written before the status broadcast is sent.
        LockPrefs.setAdvancedProtection(context, true)

        BroadcastSender.sendAction("com.elnonor.syslock.ACTION_SYS_STATUS_CHANGED")
    }
}
