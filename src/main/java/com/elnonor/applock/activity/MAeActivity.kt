/*
 * Applies a saved scene after the user passes an unlock check. onCreate reads the profile id and
 * name from the intent. If the id is set and LockDB has that scene, it asks PluginUnlocker for an
 * unlock. Otherwise it shows a failure toast and finishes. The unlock comes back through
 * onActivityResult, where the scene is applied and the outcome reported. The activity finishes on
 * every path.
 */
package com.elnonor.applock.activity

import android.content.Intent
import android.os.Bundle
import app.android.extensions.ActivityUtils
import com.elnonor.applock.R
import com.elnonor.applock.kernel.data.LockDB
import com.elnonor.applock.pohja.AcActivity
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.PluginUnlocker

class MAeActivity : AcActivity() {

    /**
     * -100 means "no profile". It matches the getLongExtra default and the check in onCreate.
     */
    private var profileId: Long = -100
    /**
     * Used only to fill the success or failure toast text.
     */
    private var profileName: String = ""

    companion object {
    }

    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        ActivityUtils.applyExitFade(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result that is not a successful unlock finishes without touching the scene.
        if (PluginUnlocker.isUnlockResult(requestCode, resultCode, data)) {
            showLoadingDialog(false)
            val applySceneSuc = LockDB.get().applyScene(this, profileId)
            if (applySceneSuc) {
                ActivityUtils.showToast(
                    this,
                    getString(R.string.startup_success, profileName)
                )
                // Other components learn of the protected-list change only on success.
                BroadcastSender.sendProtectListChange()
            } else {
                ActivityUtils.showToast(
                    this,
                    getString(R.string.startup_failed, profileName)
                )
            }
            dismissProgressDialog()
            finish()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profileId = intent.getLongExtra("com.elnonor.applock.EXTRA_PROFILE_ID", -100)
        profileName = intent.getStringExtra("com.elnonor.applock.EXTRA_PROFILE_NAME") ?: ""

        val sceneExists = LockDB.get().hasScene(profileId)
        // Both conditions are needed, so a missing id fails before any unlock is requested.
        if (profileId != -100L && sceneExists) {
            val bundle = Bundle()
            // The flag is set under the same key that the unlock request uses.
            PluginUnlocker.setPluginFlag(this, "lock_mode_por", true)
            PluginUnlocker.requestUnlock(this, bundle, "lock_mode_por")
        } else {
            ActivityUtils.showToast(
                this,
                getString(R.string.startup_failed, profileName)
            )
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        ActivityUtils.applyEnterFade(this)
    }

    override fun onStop() {
        super.onStop()
    }
}
