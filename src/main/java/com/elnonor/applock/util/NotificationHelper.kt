/*
 * Builds and posts the app's notifications: an ongoing "running" notification, an alert that opens
 * DActivity, and a lock-status notification whose title, icon and tap action follow the protection
 * state. On API 26+ each builder first registers its channel, "AppLock_ONE" or
 * "AppLock_Foreground"; registering an existing channel again leaves the user's settings for it in
 * place. Posting and cancelling go through postNotification and cancelNotification with fixed IDs,
 * 1002 for the alert and 1006 for lock status, so later posts replace earlier ones in place.
 * Errors are caught, and a failed build falls back to an empty Notification.
 */
package com.elnonor.applock.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.elnonor.applock.R
import com.elnonor.applock.activity.TActivity
import com.elnonor.applock.activity.UActivity
import com.elnonor.applock.activity.common.DActivity
import kotlin.jvm.JvmStatic

object NotificationHelper {
    /**
     * On API 26+ registers "AppLock_ONE" with no vibration, sound or badge; the builder must use
     * the same channel ID or the notification is not shown there. Earlier versions use the builder
     * without a channel.
     */
    @JvmStatic
    fun createBuilder(ctx: Context): NotificationCompat.Builder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val channel = NotificationChannel("AppLock_ONE", ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = ""
            channel.enableVibration(false)
            channel.setSound(null, null)
            channel.setShowBadge(false)
            nm?.createNotificationChannel(channel)
            NotificationCompat.Builder(ctx, "AppLock_ONE")
        } else {
            NotificationCompat.Builder(ctx)
        }
    }

    /**
     * Same pattern for "AppLock_Foreground", the channel used by both running-notification
     * builders.
     */
    private fun createForegroundBuilder(ctx: Context): NotificationCompat.Builder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val channel = NotificationChannel("AppLock_Foreground", ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = ""
            channel.enableVibration(false)
            channel.setSound(null, null)
            channel.setShowBadge(false)
            nm?.createNotificationChannel(channel)
            NotificationCompat.Builder(ctx, "AppLock_Foreground")
        } else {
            NotificationCompat.Builder(ctx)
        }
    }

    /**
     * Pre-O branch of buildNotification. Below API 17 it returns a bare Notification. Otherwise
     * the tap action depends on LockPrefs.isDisabledFeature: a broadcast when true, or TActivity
     * opened with "into_tulo_not" when false. Any Throwable also yields a bare Notification.
     */
    private fun buildLegacyNotification(context: Context): Notification {
        return try {
            if (Build.VERSION.SDK_INT < 17) {
                Notification()
            } else {
                val pendingIntent = if (LockPrefs.isDisabledFeature(context)) {
                    PendingIntent.getBroadcast(context, 0, Intent(""), PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getActivity(context, 0, TActivity.createIntent(context, "into_tulo_not", true), PendingIntent.FLAG_IMMUTABLE)
                }
                val b = createForegroundBuilder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.txt_applock_desc))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.applock_badge_status)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                if (Build.VERSION.SDK_INT >= 16) {
                    b.setPriority(-2)
                }
                b.build()
            }
        } catch (t: Throwable) {
            Notification()
        }
    }

    /**
     * O-only ongoing notification titled with notify_title_running and the app name; ongoing and
     * not auto-cancelled, so tapping or swiping does not remove it. The tap action follows the
     * same isDisabledFeature rule as the legacy builder.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun buildForegroundNotification(ctx: Context): Notification {
        return try {
            val pendingIntent = if (LockPrefs.isDisabledFeature(ctx)) {
                PendingIntent.getBroadcast(ctx, 0, Intent(""), PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getActivity(ctx, 0, TActivity.createIntent(ctx, "into_tulo_not", true), PendingIntent.FLAG_IMMUTABLE)
            }
            val applabel = ctx.getString(R.string.app_name)
            val b = createForegroundBuilder(ctx)
                .setContentTitle(ctx.getString(R.string.notify_title_running, applabel))
                .setContentText(ctx.getString(R.string.txt_applock_desc))
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.mipmap.applock_badge_launch_status))
                .setSmallIcon(R.mipmap.applock_badge_status)
            val n = b.build()
            n.defaults = n.defaults or 32
            n
        } catch (t: Throwable) {
            Notification()
        }
    }

    /**
     * Dispatches by API level so that buildForegroundNotification, which needs O, is only reached
     * on O and later.
     */
    fun buildNotification(ctx: Context): Notification {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildForegroundNotification(ctx)
        } else {
            buildLegacyNotification(ctx)
        }
    }

    /**
     * 发送状态栏通知
     */
    fun showAlertNotification(ctx: Context) {
        // Tapping opens DActivity with EXTRA_TYPE 1000. FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing request-code-0 PendingIntent, and ID 1002 makes repeat calls replace the
        // alert rather than stack. The alert auto-cancels on tap.
        try {
            val intent = Intent(ctx, DActivity::class.java)
            intent.putExtra("EXTRA_TYPE", 1000)
            val pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val builder = createBuilder(ctx)
                .apply {
                    setAutoCancel(true)
                    setOngoing(false)
                    setSmallIcon(R.mipmap.applock_badge_status)
                    setContentTitle(ctx.getString(R.string.app_name))
                    setContentText(ctx.getString(R.string.txt_alertNotification_text))
                    setContentIntent(pendingIntent)
                    setWhen(System.currentTimeMillis())
                }
            postNotification(ctx, 1002, builder.build())
        } catch (e: Throwable) {
        }
    }

    /**
     * A missing NotificationManager makes this do nothing; posting again with the same ID replaces
     * the earlier notification.
     */
    fun postNotification(context: Context, id: Int, n: Notification) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.notify(id, n)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * State table: protect tag off gives the stopped title with the unlock icon; tag on with mode
     * -1 gives stopped with the setup icon; tag on with any other mode gives running with the lock
     * icon.
     */
    private fun showLockStatusNotification(ctx: Context) {
        var title: String
        var content: String
        var smallIcon: Int
        val mode = SettingsStore.getEnableMode(ctx)
        val appName = ctx.getString(R.string.app_name)
        var b = false
        val isProtectTag = SettingsStore.isProtectTag(ctx)
        if (isProtectTag) {
            if (mode == -1L) {
                title = ctx.getString(R.string.notify_title_stopped, appName)
                content = ctx.getString(R.string.notify_open_lock, appName)
                smallIcon = R.mipmap.icon_setup_status
            } else {
                title = ctx.getString(R.string.notify_title_running, appName)
                content = ctx.getString(R.string.notify_close_lock, appName)
                smallIcon = R.mipmap.applock_lock_status
            }
        } else {
            title = ctx.getString(R.string.notify_title_stopped, appName)
            content = ctx.getString(R.string.notify_open_lock, appName)
            smallIcon = R.mipmap.applock_unlock_status
        }
        var intent: Intent
        // When stopped, a tap sends ACTION_START_SCENE_MODE as a broadcast with profile -2 and
        // auto-start true; when running, it opens UActivity with profile -1. In each branch the
        // message extra is the title of the opposite state.
        val pendingIntent = if (mode == -1L || !isProtectTag) {
            val ac = ctx.getString(R.string.notify_title_running, appName)
            intent = Intent("com.elnonor.applock.ACTION_START_SCENE_MODE")
            // Limited to this app so the manifest receiver AbReceiver gets it on API 26+.
            intent.setPackage(ctx.packageName)
            intent.putExtra("com.elnonor.applock.EXTRA_PROFILE_ID", -2L)
            intent.putExtra("com.elnonor.applock.EXTRA_PROFILE_MESSAGE", ac)
            intent.putExtra("com.elnonor.applock.EXTRA_AUTO_START", true)
            PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            val ac = ctx.getString(R.string.notify_title_stopped, appName)
            intent = Intent(ctx, UActivity::class.java)
            intent.action = "com.elnonor.applock.ACTION_START_SCENE_MODE"
            intent.flags = 268435456
            intent.putExtra("com.elnonor.applock.EXTRA_PROFILE_ID", -1L)
            intent.putExtra("com.elnonor.applock.EXTRA_PROFILE_NAME", ctx.getString(R.string.who_are_you))
            intent.putExtra("com.elnonor.applock.EXTRA_PROFILE_MESSAGE", ac)
            intent.putExtra("com.elnonor.applock.EXTRA_AUTO_STARTUP_GUEST", b)
            PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        // b is still false, so the notification is not auto-cancelled and stays until
        // cancelLockStatus removes ID 1006.
        try {
            val n = createBuilder(ctx)
                .setAutoCancel(b)
                .setOngoing(true)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.mipmap.applock_badge_launch_status))
                .setContentText(content)
                .setContentTitle(title)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build()
            n.defaults = n.defaults or 32
            postNotification(ctx, 1006, n)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Removes a notification by ID; a missing manager or a Throwable leaves it as is.
     */
    fun cancelNotification(context: Context, id: Int) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.cancel(id)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun cancelLockStatus(ctx: Context) {
        cancelNotification(ctx, 1006)
    }

    /**
     * Call after changing the show-notification preference or the protection state, so that
     * notification 1006 is redrawn or removed to match.
     */
    fun updateNotification(ctx: Context) {
        if (LockPrefs.isShowNotification(ctx)) {
            showLockStatusNotification(ctx)
        } else {
            cancelLockStatus(ctx)
        }
    }
}
