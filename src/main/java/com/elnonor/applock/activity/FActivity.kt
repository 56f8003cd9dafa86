/*
 * Hosts the lock view. On creation it registers itself with LockManager and asks LockManager to
 * show the lock view. On API levels below 28 it finishes right after doing so. It is launched as a
 * fresh task. instanceHash keeps an older instance that is destroyed late from clearing the
 * reference held for a newer one.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.elnonor.applock.R
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.pohja.AlActivity
import app.device.IntentUtils
import app.android.extensions.ActivityUtils
import app.android.extensions.ContextUtils

class FActivity : AlActivity() {

    companion object Launcher {
        // Hash of the latest created instance; only that one clears the reference on destroy
        private var instanceHash = -1

        fun start(ctx: Context) {
            val intent: Intent = Intent(ctx, FActivity::class.java)
            // NEW_TASK allows starting from a context that is not an activity. CLEAR_TASK removes
            // any activities already in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hash is recorded before registration so that onDestroy can tell whether this is
        // still the latest instance.
        instanceHash = hashCode()
        ActivityUtils.setStatusBarColor(this, ContextUtils.getColorCompat(this, R.color.fake_status_bar))
        LockManager.instance.setFActivity(this)
        LockManager.instance.showFloatingLock(this)
        // On API 28 and above the activity stays open with the lock view. Below that, it finishes
        // immediately.
        if (Build.VERSION.SDK_INT >= 28) return
        finish()
    }

    override fun onResume() {
        super.onResume()
        ActivityUtils.resumeWindow(this)
    }

    override fun onBackPressed() {
        if (Build.VERSION.SDK_INT >= 28) {
            // On API 28 and above back first sends the user to the home screen, and then this
            // activity finishes.
            IntentUtils.goHome(this)
        }
        finish()
    }

    override fun finish() {
        super.finish()
        ActivityUtils.applyExitTransition(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // When a newer instance has overwritten instanceHash, this instance's destruction leaves
        // LockManager's reference alone.
        if (instanceHash != hashCode()) return
        LockManager.instance.setFActivity(null)
    }
}
