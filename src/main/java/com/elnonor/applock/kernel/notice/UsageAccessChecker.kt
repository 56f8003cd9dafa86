package com.elnonor.applock.kernel.notice

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Opens the target of a stored notice.
 */
object UsageAccessChecker {

    /** Sends the notice's own content intent while it is alive, otherwise launches its app. */
    fun openNotice(ctx: Context, info: NotificationInfo) {
        val pending = NoticeManager.getInstance().getContentIntent(info)
        if (pending != null) {
            try {
                pending.send()
                return
            } catch (e: PendingIntent.CanceledException) {
                e.printStackTrace()
            }
        }
        val launch = ctx.packageManager.getLaunchIntentForPackage(info.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(launch)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
