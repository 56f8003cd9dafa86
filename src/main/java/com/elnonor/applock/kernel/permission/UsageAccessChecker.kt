package com.elnonor.applock.kernel.permission

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.elnonor.applock.service.LdService

/**
 * Notification access for LdService, which the notification lock (com.elnonor.notification)
 * needs.
 */
object UsageAccessChecker {

    fun isGranted(ctx: Context): Boolean {
        val cn = ComponentName(ctx, LdService::class.java)
        if (Build.VERSION.SDK_INT >= 27) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
            return nm.isNotificationListenerAccessGranted(cn)
        }
        val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: return false
        return flat.split(":").any { ComponentName.unflattenFromString(it) == cn }
    }

    fun hasUsageAccess(ctx: Context): Boolean = isGranted(ctx)

    /** Opens the system page where notification access is granted. */
    fun requestAccess(ctx: Context) {
        val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
