package com.elnonor.applock.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.elnonor.applock.R
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.NotificationHelper

/**
 * Guard service LbService restarts on API 22 to 25: it takes the foreground under LbService's
 * notification id, reports success and stops again.
 */
class LeService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        try {
            startForeground(R.id.notify_foreground, NotificationHelper.buildNotification(this))
            BroadcastSender.sendGuardServiceSuccess()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        stopSelf()
    }

    override fun onDestroy() {
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }
}
