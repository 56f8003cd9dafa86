/*
 * Reads a type code and a package name from the launch intent, then builds one dialog whose
 * callbacks decide when the activity closes. start builds the intent, and onCreate sends each type
 * to its own show method. The two package dialogs share protectPackage as their lock action. The
 * type is read once into launchType, and every close goes through the overridden finish, so the
 * exit fade always follows.
 */
package com.elnonor.applock.activity.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.elnonor.applock.R
import com.elnonor.applock.activity.TActivity
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.pohja.AcActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.vekotin.dialog.AdDialog
import app.android.extensions.ActivityUtils
import app.device.IntentUtils

/** Hosts the prompt dialog chosen by [EXTRA_TYPE]. */
class DActivity : AcActivity() {
    private var launchType = 0
    /**
     * Empty, so the base startPeriodicCheck work is skipped for this screen.
     */
    override fun startPeriodicCheck() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtils.setImmersiveStatusBar(this)
        launchType = intent.getIntExtra(EXTRA_TYPE, 0)
        // A missing package extra becomes an empty string, so both package dialogs always receive
        // a non-null name.
        val str = intent.getStringExtra(EXTRA_PKG_NAME).orEmpty()
        when (launchType) {
            TYPE_LOCK_MEDIA_DELETE -> showMediaDeleteDialog()
            TYPE_LOCK_ERROR        -> showDatabaseErrorDialog()
            TYPE_LOCK_APP_LOCKED   -> showAppLockDialog(str)
            TYPE_LOCK_APP_AUTH     -> showAppAuthDialog(str)
        }
    }

    /**
     * Returns LbService's isCurrentLocked flag; when no LbService instance exists the result falls
     * back to true, so the auth dialog is still shown.
     */
    private fun isServiceActive(): Boolean =
        LbService.getInstance()?.isCurrentLocked() ?: true

    private fun showDatabaseErrorDialog() {
        val title = getString(R.string.common_tip)
        val msg = getString(R.string.dialog_message_error_format, getString(R.string.app_name))
        val confirm = getString(android.R.string.ok)
        val aaDig = AaDig.create(supportFragmentManager, title = title, message = msg, confirm = confirm)
        // Any dismissal also closes this activity; confirming additionally calls
        // IntentUtils.installApk.
        aaDig.dismissCallback = {
            finish()
        }
        aaDig.onConfirm = {
            IntentUtils.installApk(this, applicationInfo.sourceDir)
        }
    }

    private fun showMediaDeleteDialog() {
        val title = getString(R.string.common_tip)
        val msg = getString(R.string.media_safe_file_delete_tips)
        val cancel = getString(R.string.close)
        val confirm = getString(R.string.intruder_remind_check)
        val aaDig = AaDig.create(supportFragmentManager, title = title, message = msg, cancel = cancel, confirm = confirm)
        aaDig.dismissCallback = { finish() }
        // Sends the main-finish broadcast before opening the vault through TActivity.startVault,
        // then closes this host.
        aaDig.onConfirm = {
            BroadcastSender.sendMainFinish()
            TActivity.startVault(this)
            finish()
        }
    }

    private fun showAppLockDialog(str: String) {
        val adDialog = AdDialog.create(supportFragmentManager, str, true)
        // The activity closes on dismiss only when the returned object's isKeyEnabled() is true;
        // after Lock it is false, and protectPackage closes it instead.
        adDialog.dismissCallback = { s -> if (s.keyEnabled) finish() }
        adDialog.lockCallback = { protectPackage(str) }
    }

    private fun showAppAuthDialog(str: String) {
        // Closes without a dialog when LbService reports isCurrentLocked false, or when the
        // package is already locked, so a protected app is never offered again.
        if (!isServiceActive()) {
            finish()
            return
        }
        if (LockManager.instance.isPkgLocked(str)) {
            finish()
            return
        }
        val adDialog = AdDialog.create(supportFragmentManager, str)
        adDialog.dismissCallback = { s -> if (s.keyEnabled) finish() }
        adDialog.lockCallback = { protectPackage(str) }
    }

    /**
     * The lock list is updated before the PROTECT_LIST_CHANGE broadcast goes out, so receivers see
     * the new entry; then this host closes.
     */
    private fun protectPackage(str: String) {
        LockManager.instance.addPkgToLock(this, str, 1)
        BroadcastSender.sendAction("com.elnonor.syslock.PROTECT_LIST_CHANGE")
        finish()
    }

    companion object {
        private const val EXTRA_TYPE = "EXTRA_TYPE"
        private const val TYPE_LOCK_MEDIA_DELETE = 1000
        private const val TYPE_LOCK_ERROR = 1001
        private const val TYPE_LOCK_APP_LOCKED = 1002
        private const val TYPE_LOCK_APP_AUTH = 1003
        private const val EXTRA_PKG_NAME = "EXTRA_PKG_NAME"

        /**
         * With newTask, NEW_TASK and CLEAR_TASK are added, which a non-activity context needs to
         * start an activity. Any launch exception is printed and swallowed, and the call returns
         * Unit either way.
         */
        fun start(context: Context, type: Int, pkg: String = "", newTask: Boolean = false) =
            runCatching {
                val i = Intent(context, DActivity::class.java)
                i.putExtra(EXTRA_TYPE, type)
                i.putExtra(EXTRA_PKG_NAME, pkg)
                if (newTask) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(i)
            }.getOrElse {
                it.printStackTrace()
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        super.onActivityResult(requestCode, resultCode, data)

    override fun finish() {
        super.finish()
        ActivityUtils.applyExitFade(this)
    }

    override fun onResume() {
        super.onResume()
        ActivityUtils.applyEnterFade(this)
    }
}
