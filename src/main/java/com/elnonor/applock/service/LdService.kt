package com.elnonor.applock.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.elnonor.applock.R
import com.elnonor.applock.activity.UActivity
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.notice.NoticeManager
import com.elnonor.applock.kernel.notice.NoticeSource
import com.elnonor.applock.kernel.notice.NotificationInfo
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.NotificationHelper

/**
 * Notification listener of the notification lock: while com.elnonor.notification is locked, a
 * notification posted by a locked app is taken off the shade and stored for NRActivity.
 */
class LdService : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        // PIActivity (type 101) waits for this to close its guidance.
        BroadcastSender.sendAction("com.elnonor.applock.ACTION_NOTI_SERVICE_CONNECTED")
        update(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        try {
            val pkg = sbn.packageName
            if (pkg == packageName || !sbn.isClearable) return
            val manager = LockManager.getInstance()
            if (!manager.isPkgLocked("com.elnonor.notification") || !manager.isPkgLocked(pkg)) return
            val n = sbn.notification
            val info = NotificationInfo()
            info.logicId = sbn.key
            info.notificationId = sbn.id
            info.packageName = pkg
            info.postTime = sbn.postTime
            info.title = n.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
            info.message = n.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
            NoticeManager.getInstance().addNotice(this, info, n.contentIntent)
            cancelNotification(sbn.key)
            update(this)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    companion object {
        private const val NOTICE_ID = 1007

        /** Shows how many notices are held (opening NRActivity after unlock), or removes the note when none are. */
        fun update(ctx: Context) {
            val count = NoticeSource.count()
            if (count == 0) {
                NotificationHelper.cancelNotification(ctx, NOTICE_ID)
                return
            }
            val intent = Intent(ctx, UActivity::class.java)
            intent.putExtra("com.elnonor.syslock.EXTRA_NOTIFICATION_LOCK", true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
            val builder = NotificationHelper.createBuilder(ctx)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(ctx.getString(R.string.notification_lock_title))
                .setContentText(ctx.resources.getQuantityString(R.plurals.notice_hidden_count, count, count))
                .setContentIntent(PendingIntent.getActivity(ctx, NOTICE_ID, intent, flags))
                .setAutoCancel(true)
            NotificationHelper.postNotification(ctx, NOTICE_ID, builder.build())
        }
    }
}
