/*
 * Non-visual routing entry that always finishes itself. onCreate reads the source id, broadcasts
 * the hide-theme action and sets the hide flag. If the lock database is not ready, it hands off to
 * DActivity and stops there. Otherwise it refreshes runtime state, the service and the
 * notification, and quits early when asked not to open anything. Finally it routes to the
 * agreement screen, a media detail page, or UActivity, depending on the source id.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.android.extensions.ContextUtils
import com.elnonor.applock.activity.common.DActivity
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.kernel.album.MediaStorage
import com.elnonor.applock.kernel.data.LockDB
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.pohja.AcActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.NotificationHelper

class TActivity : AcActivity() {

    companion object TaLauncher {
        fun startVault(ctx: Context) {
            val intent = Intent(ctx, TActivity::class.java)
            intent.putExtra("com.elnonor.applock.EXTRA_OPEN_ACTIVITY", "com.elnonor.applock.VaultActivity")
            // CLEAR_TASK together with NEW_TASK clears the existing task, so this activity starts
            // as the root of a fresh one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }
        fun startSafely(ctx: Context, intent: Intent) {
            try {
                ctx.startActivity(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        fun createIntent(ctx: Context, srcId: String, newTask: Boolean): Intent {
            val intent = Intent(ctx, TActivity::class.java)
            if (newTask) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            intent.putExtra("EXTRA_SRC_ID", srcId)
            return intent
        }

        fun startWithSource(ctx: Context, srcId: String, newTask: Boolean = false) {
            startSafely(ctx, createIntent(ctx, srcId, newTask))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing source id becomes "into_none", which falls to the else branch in
        // routeByAction.
        val srcId = intent.getStringExtra("EXTRA_SRC_ID") ?: "into_none"
        ContextUtils.sendBroadcastExport(this, "com.elnonor.applock.ACTION_HIDE_THEME")
        FlagStore.setHideAppFlag(this)
        // When the database is not ready, DActivity is started with request code 1001, and none of
        // the service, notification or routing steps run.
        if (!LockDB.get().isReady) {
            DActivity.start(this, 1001)
            finish()
            return
        }
        if (!checkPrerequisites()) return
        routeByAction(srcId)
        finish()
    }

    private fun checkPrerequisites(): Boolean {
        AppRuntime.getInstance2().refreshState(this)
        LbService.start(this)
        NotificationHelper.updateNotification(this)
        // The service and the notification are refreshed before this check, so even a launch that
        // opens nothing still updates them.
        if (intent.getBooleanExtra("com.elnonor.syslock.EXTRA_NOT_OPEN_ACTIVITY", false)) {
            finish()
            return false
        }
        return true
    }

    private fun routeByAction(srcId: String) {
        // The agreement screen takes priority over every other route until the user has agreed.
        if (!FlagStore.isAgreeToUse(this)) {
            CLActivity.start(this)
            finish()
            return
        }
        // When a detail page opens, the reset, the broadcast and the UActivity launch are skipped;
        // onCreate still finishes this activity afterwards.
        if (MediaStorage.openDetailPage(this)) return
        LockManager.instance.dismissLock()
        BroadcastSender.sendMainFinish()
        // The three listed source ids use the callback launch, and every other id, including the
        // "into_none" default, uses startWithExtras; both receive this activity's own intent.
        when (srcId) {
            "into_start", "into_we", "into_s_app" -> {
                UActivity.startWithCallback(this, intent)
            }
            else -> {
                UActivity.startWithExtras(this, intent)
            }
        }
    }
}
