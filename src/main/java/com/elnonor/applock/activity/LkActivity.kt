/*
 * Shows the lock screen for one package. start launches it in a new, cleared task with the package
 * name as an extra. onCreate registers the activity with LockManager, hosts the view LockManager
 * builds for that package, and listens for a finish broadcast that closes it. The companion's
 * instanceHash records the newest instance, so a stale instance that is destroyed or stopped later
 * leaves the shared LockManager and service state alone. onResume shows the floating lock after a
 * delay, and onStop refreshes it and schedules a service check.
 */
package com.elnonor.applock.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import app.android.extensions.ActivityUtils
import app.device.IntentUtils
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.pohja.AlActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.BroadcastSender
import java.util.concurrent.atomic.AtomicBoolean

class LkActivity : AlActivity() {

    /**
     * Set true in onResume and false in onStop, but only the newest instance clears it.
     */
    val isForeground by lazy { AtomicBoolean(false) }

    companion object {
        // Hash of the most recently created instance; only that instance tears down shared state.
        private var instanceHash = -1

        fun start(ctx: Context, pkg: String) {
            val intent = Intent(ctx, LkActivity::class.java)
            intent.putExtra("EXTRA_PKG_NAME", pkg)
            // CLEAR_TASK drops any earlier activities in the task, so the lock screen becomes the
            // task's only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(intent)
        }
    }

    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        ActivityUtils.applyExitFade(this)
    }

    override fun onBackPressed() {
        // Back sends the user to the home screen instead of returning to the locked app
        // underneath.
        IntentUtils.goHome(this)
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ActivityUtils.setTranslucentNavigation(
            this,
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any other setup so onStop and onDestroy can tell whether this instance is
        // still the newest.
        instanceHash = hashCode()

        ActivityUtils.setTranslucentNavigation(this)
        LockManager.instance.setLockActivity(this)
        // A missing extra becomes an empty package name rather than null.
        val pkg = intent.getStringExtra("EXTRA_PKG_NAME") ?: ""
        val lockView = LockManager.instance.showLockView(this, pkg)
        setContentView(lockView)
        lockView.setTopLayer(false)

        ActivityUtils.setImmersiveStatusBar(this)
        registerUnlockReceiver()
    }

    private fun registerUnlockReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.elnonor.applock.ACTION_LOCK_ACTIVITY_FINISH")
        // Must be undone in onDestroy through unregisterReceiver2 with the same receiver object.
        BroadcastSender.registerReceiver2(lockStopReceiver, intentFilter)
    }

    private val lockStopReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.elnonor.applock.ACTION_LOCK_ACTIVITY_FINISH" -> {
                    // Triggered by another component sending this action through the broadcast
                    // channel.
                    closeLock()
                }
            }
        }
    }

    fun closeLock() {
        finishAllTasks()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each instance registered its own receiver, so each one unregisters it, the newest or not.
        BroadcastSender.unregisterReceiver2(lockStopReceiver)
        // An older instance can be destroyed after a newer one is created. Returning here keeps it
        // from clearing the lock activity the newer one set.
        if (instanceHash != hashCode()) {
            return
        }
        LockManager.instance.setLockActivity(null)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        isForeground.set(true)
        ActivityUtils.applyEnterFade(this)
        // The floating lock is shown in a delayed post instead of inside onResume itself.
        postDelayed(1001, 50) {
            LockManager.instance.showFloatingLock(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (instanceHash != hashCode()) {
            return
        }
        isForeground.set(false)
        LockManager.instance.refreshFloatingLock()
        // getInstance may return null, in which case no delayed check is scheduled.
        LbService.getInstance()?.checkDelayed(1000, true)
    }
}
