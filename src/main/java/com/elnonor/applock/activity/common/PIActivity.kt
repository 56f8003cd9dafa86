/*
 * Sends the user to a settings page chosen by a type code, waits for a sign of the grant, then
 * relaunches itself with EXTRA_ENABLE so that it closes. The overlay path polls, the usage path
 * uses a stats watcher, and the other two paths wait for a broadcast on the shared actionReceiver;
 * all of them end in relaunchWithEnable. Most paths also post scheduleResult, which opens
 * PTActivity for request code 10.
 */
package com.elnonor.applock.activity.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import app.android.extensions.ActivityUtils
import app.device.PermissionHelper
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.kernel.permission.UsageAccessChecker
import com.elnonor.applock.pohja.AcActivity
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.BroadcastSender

class PIActivity : AcActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtils.setTranslucentStatusBar(this)
        val type = intent.getIntExtra(EXTRA_TYPE, 0)
        // Every type listens for the main-finish action, which relaunches straight away; type
        // branches may register the same receiver for one more action.
        BroadcastSender.registerReceiver2(
            actionReceiver,
            IntentFilter().apply { addAction("com.elnonor.applock.ACTION_MAIN_FINSH") }
        )
        when (type) {
            TYPE_ACCESSIBILITY_SETTINGS -> registerServiceReceiver()
            TYPE_DETAILS_SETTINGS       -> registerPowerSaveReceiver()
            TYPE_OVERLAY_SETTINGS       -> startPendingCheck()
            TYPE_USAGE_ACCESS_SETTINGS  -> checkUsageAccess()
            else                        -> finish()
        }
    }

    /**
     * The relaunch intent carries no EXTRA_TYPE, so a fresh instance reads 0 and finishes in
     * onCreate; an instance handed that intent here finishes on EXTRA_ENABLE instead.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_ENABLE, false)) {
            finish()
        }
    }

    /**
     * The first check runs after a 1200 delay, then waitForPermissionThenStart re-posts itself
     * every 600 until canDrawOverlays is true; both posts use id MSG_WAIT_OVERLAY_PERM.
     */
    private fun startPendingCheck() {
        AppRuntime.getInstance2().updateLevel(-1)
        PermissionHelper.openOverlaySettings(this)
        postDelayed(MSG_WAIT_OVERLAY_PERM, 1200) { waitForPermissionThenStart() }
    }

    private fun waitForPermissionThenStart() {
        if (PermissionHelper.canDrawOverlays(this)) {
            relaunchWithEnable()
        } else {
            postDelayed(MSG_WAIT_OVERLAY_PERM, 600) { waitForPermissionThenStart() }
        }
    }

    /** Opens the settings page, watches for the grant and shows the tip screen. */
    private fun checkUsageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (PermissionHelper.openUsageAccessSettings(this)) {
                PermissionHelper.watchUsageStats(this) { waitForServiceThenNotify() }
                scheduleResult(MSG_WAIT_CONFIRM_USAGE)
            } else finish()
        }
    }

    /** Requests access, waits for the service connection broadcast and shows the tip screen. */
    private fun registerServiceReceiver() {
        // A failure in requestAccess is swallowed, so the receiver and the tip screen are still
        // set up.
        runCatching { UsageAccessChecker.requestAccess(this) }
        BroadcastSender.registerReceiver2(
            actionReceiver,
            IntentFilter().apply { addAction("com.elnonor.applock.ACTION_NOTI_SERVICE_CONNECTED") }
        )
        scheduleResult(MSG_WAIT_USAGE_ACCESS)
    }

    private fun waitForServiceThenNotify() {
        postDelayed(MSG_WAIT_OVERLAY_FINISH, 600) { relaunchWithEnable() }
    }

    private fun relaunchWithEnable() {
        startActivity(
            Intent(this, PIActivity::class.java).apply { putExtra(EXTRA_ENABLE, true) }
        )
    }

    /** Opens the settings page and waits for the power save mode change broadcast. */
    private fun registerPowerSaveReceiver() {
        if (PermissionHelper.openAccessibilitySettings(this)) {
            BroadcastSender.registerReceiver2(
                actionReceiver,
                IntentFilter().apply { addAction("com.elnonor.applock.ACTION_POWER_SAVE_MODE_CHANGED") }
            )
            scheduleResult(MSG_WAIT_POWER_SAVE_SETTINGS)
        } else finish()
    }

    private fun scheduleResult(msg: Int) = postDelayed(105, 1200) { PTActivity.start(this, msg, 10) }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        super.onActivityResult(requestCode, resultCode, data).also {
            // Request code 10 matches scheduleResult. A cancelled PTActivity, from a back press, a
            // tap or its timeout, ends this flow too, because RESULT_CANCELED is also an
            // activity's default result.
            if (requestCode == 10 && resultCode == RESULT_CANCELED) finish()
        }

    override fun finish() {
        super.finish()
        ActivityUtils.applyExitFade(this)
    }

    /**
     * Coming back to this activity after it was stopped, for example after leaving a settings
     * page, restarts it and so closes it.
     */
    override fun onRestart() {
        super.onRestart()
        finish()
    }

    override fun onDestroy() = super.onDestroy().also {
        BroadcastSender.unregisterReceiver2(actionReceiver)
    }

    /** Routes action broadcasts to the relevant handler. */
    private inner class ActionReceiver : BroadcastReceiver() {
        /**
         * Service-connected and power-save changes go through the 600 delay in
         * waitForServiceThenNotify.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.elnonor.applock.ACTION_MAIN_FINSH"               -> relaunchWithEnable()
                "com.elnonor.applock.ACTION_NOTI_SERVICE_CONNECTED"   -> waitForServiceThenNotify()
                "com.elnonor.applock.ACTION_POWER_SAVE_MODE_CHANGED"  -> waitForServiceThenNotify()
            }
        }
    }

    /**
     * Built at construction, before onCreate registers it; onDestroy unregisters this same object.
     */
    private val actionReceiver = ActionReceiver()

    companion object {
        private const val TYPE_ACCESSIBILITY_SETTINGS = 101
        private const val TYPE_OVERLAY_SETTINGS = 103
        // MSG_WAIT_OVERLAY_PERM and MSG_WAIT_OVERLAY_FINISH serve as postDelayed ids; the other
        // MSG values are type codes passed to PTActivity.
        private const val MSG_WAIT_OVERLAY_PERM = 103
        private const val MSG_WAIT_OVERLAY_FINISH = 100
        private const val MSG_WAIT_CONFIRM_USAGE = 100
        private const val MSG_WAIT_USAGE_ACCESS = 101
        private const val MSG_WAIT_POWER_SAVE_SETTINGS = 102
        private const val TYPE_DETAILS_SETTINGS = 102
        private const val EXTRA_TYPE = "EXTRA_TYPE"
        private const val EXTRA_ENABLE = "EXTRA_ENABLE"
        private const val TYPE_USAGE_ACCESS_SETTINGS = 100

        // Marks LbService unlocked if an instance exists, and calls stopAppService when launched
        // from an AiActivity, before starting the flow.
        fun start(context: Context, type: Int) {
            LbService.getInstance()?.markUnlockPending()
            if (context is AiActivity) context.stopAppService()
            val i = Intent(context, PIActivity::class.java).apply { putExtra(EXTRA_TYPE, type) }
            context.startActivity(i)
        }
    }
}
