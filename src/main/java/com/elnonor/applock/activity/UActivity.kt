/*
 * Shows a full-screen lock view and, once unlocked, sends the user on to a place chosen by the
 * launching intent's action and extras. The companion starts it with extras and action copied from
 * another intent. The lock view is built in onCreate and rebuilt whenever a password-update or
 * theme-change broadcast arrives; that receiver is registered in onCreate and unregistered in
 * onDestroy. Fingerprint listening starts in every onResume and stops in onPause, and success
 * leads through onSucceeded to onUnlocked. The unlockHandled flag makes the routing in
 * onUnlocked run once and lets onStop tell whether the screen was left without unlocking.
 */
package com.elnonor.applock.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import app.device.DisplayUtils as AppIconLoader
import app.android.extensions.applyEnterFade
import app.android.extensions.applyExitFade
import app.android.extensions.setImmersiveStatusBar
import app.android.extensions.setTranslucentNavigation
import app.android.extensions.showToast
import com.elnonor.applock.R
import com.elnonor.applock.kernel.fingerprint.FingerprintAuthenticatorFactory
import com.elnonor.applock.kernel.fingerprint.FingerprintCallback
import com.elnonor.applock.kernel.lock.BaseLockView
import com.elnonor.applock.kernel.lock.LockViewController
import com.elnonor.applock.kernel.lock.LockViewFactory
import com.elnonor.applock.pohja.AcActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore
import kotlinx.android.synthetic.main.activity_unlock_boot.*
import kotlin.math.abs

open class UActivity : AcActivity(), LockViewController, FingerprintCallback {

    /**
     * Set only by the first onUnlocked call and never cleared. It stops a second success
     * callback from routing again, and onStop reads it to send the forbid broadcast or start a
     * shortcut only when no unlock happened.
     */
    private var unlockHandled = false

    /**
     * Read once per activity instance, so a change to the fingerprint setting while this screen is
     * alive has no effect until it is recreated.
     */
    private val isFingerprintAuthEnabled: Boolean by lazy { SettingsStore.isFingerprintEnabled(this) }

    /**
     * Created on first use. showBoard touches it even when fingerprint is disabled, so it can be
     * built in that case too.
     */
    private val fingerprintLock by lazy { FingerprintAuthenticatorFactory.createAuthenticator(this).apply { listener = this@UActivity } }

    private var lockView: BaseLockView? = null

    companion object Launcher {

        /**
         * NEW_TASK is needed when ctx is not an activity, and CLEAR_TASK makes this screen the
         * only one in its task. Any throwable is swallowed, so a failed start is silent.
         */
        fun startWithExtras(ctx: Context, src: Intent) = try {
            val ubIntent = Intent(ctx, UActivity::class.java)
            ubIntent.putExtras(src)
            ubIntent.action = src.action
            ubIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(ubIntent)
        } catch (ignored: Throwable) {
        }

        /**
         * The callback runs after the extras and action are copied but before the start, so it can
         * add or override anything on the intent.
         */
        fun startWithCallback(ctx: Context, intent: Intent? = null, callback: ((Intent) -> Unit)? = null) = try {
            val ubIntent = Intent(ctx, UActivity::class.java)
            if (null != intent) {
                ubIntent.putExtras(intent)
                ubIntent.action = intent.action
            }
            callback?.invoke(ubIntent)

            ctx.startActivity(ubIntent)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Clearing flLock first means a rebuilt lock view replaces the old one instead of stacking on
     * it. flLock comes from the layout, so this must run after setContentView.
     */
    private fun initLockView() {
        lockView?.listener = this
        lockView?.lockPkg = this.packageName
        lockView?.setTopLayer(false)

        flLock.removeAllViews()
        flLock.addView(lockView)
    }

    private fun showRateDialog() {
        RdActivity.start(this)
    }

    private fun applyAppIconFromIntent() {
        try {
            // In scene mode, or when going to background selection, no app icon is applied.
            val gotoSettings = ("com.elnonor.applock.ACTION_START_SCENE_MODE" == intent.action || intent.getBooleanExtra("com.elnonor.syslock.EXTRA_GOTO_CHOOSEBG", false))
            if (!gotoSettings) {
                val unlockApp = intent.getStringExtra("extra_unlock_app") ?: ""
                if (unlockApp.isNotEmpty()) {
                    val packageName = intent.getStringExtra("extra_package_name") ?: ""
                    // The icon comes from extra_package_name, which becomes an empty string when
                    // absent. Any loader failure is swallowed and leaves the default icon.
                    lockView?.setAppIcon(AppIconLoader.getAppIconDrawable(this@UActivity, packageName))
                }
            }
        } catch (ignored: Throwable) {
        }
    }

    private fun registerUnlockReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.elnonor.applock.ACTION_PASSWORD_UPDATE")
        filter.addAction("com.elnonor.applock.ACTION_THEME_CHANGED_SUCCESS")

        BroadcastSender.registerReceiver2(unlockReceiver, filter)
    }

    /**
     * Both actions are handled the same way: the old view is told it is hidden, and a new one is
     * created, placed and given the icon. attachView is not called again, so the recent-error
     * dialog check runs only from onCreate.
     */
    private val unlockReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (null != action) {
                when (action) {
                    "com.elnonor.applock.ACTION_PASSWORD_UPDATE", "com.elnonor.applock.ACTION_THEME_CHANGED_SUCCESS" -> {
                        lockView?.onLockHidden()
                        lockView = LockViewFactory.createLockView(context)
                        initLockView()
                        applyAppIconFromIntent()
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Navigation is made translucent only in portrait.
        setTranslucentNavigation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTranslucentNavigation()

        // The lock view can be created before the layout exists, but initLockView has to wait for
        // setContentView.
        lockView = LockViewFactory.createLockView(this)

        setContentView(R.layout.activity_unlock_boot)

        initLockView()
        applyAppIconFromIntent()

        registerUnlockReceiver()
        setImmersiveStatusBar()

        // Runs the recent-wrong-password check once per creation.
        lockView?.let { attachView(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        BroadcastSender.unregisterReceiver2(unlockReceiver)
    }

    override fun onPause() {
        super.onPause()
        lockView?.onLockShown()
        stopFingerprintAuth()
    }

    override fun onResume() {
        super.onResume()
        applyEnterFade()
        if (isFingerprintAuthEnabled) {
            // The listening is restarted on every resume, because onPause always stops it.
            fingerprintLock.startListeningDelayed()
        }
    }

    override fun onStop() {
        super.onStop()
        // This handles leaving the screen. A plugin unlock that never succeeded is refused with a
        // broadcast to the plugin's package and a cancelled result. Scene mode always finishes, so
        // that screen never stays in the background.
        when (intent.action) {
            "com.elnonor.applock.plugins.ACTION_PLUGIN_UNLOCK_APP" -> {
                if (!unlockHandled) {
                    val packageName = intent.getStringExtra("extra_package_name") ?: ""
                    val forbidIntent = Intent("com.elnonor.applock.plugins.ACTION_PLUGIN_UNLOCK_FORBID")
                    forbidIntent.setPackage(packageName)
                    sendBroadcast(forbidIntent)
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }
            "com.elnonor.applock.ACTION_START_SCENE_MODE" -> {
                // The extra defaults to true. The shortcut starts without an unlock only when it
                // is not explicitly false.
                val autoStartupGuest = intent.getBooleanExtra("com.elnonor.applock.EXTRA_AUTO_STARTUP_GUEST", true)
                if (!unlockHandled && autoStartupGuest) {
                    AppLockHelper.startupFromShortcut(this@UActivity, intent)
                }

                finish()
            }
        }
    }

    private fun stopFingerprintAuth() {
        if (isFingerprintAuthEnabled) {
            fingerprintLock.stop()
        }
    }

    override fun finish() {
        super.finish()
        applyExitFade()
    }

    override fun onUnlocked(view: BaseLockView) {
        // The first call wins, and later calls return at once.
        if (unlockHandled) {
            return
        } else {
            unlockHandled = true
        }

        // The result is OK and carries the original intent. The plugin branch later replaces it
        // with an OK result that has no data.
        setResult(RESULT_OK, intent)
        if (intent.getBooleanExtra("com.elnonor.syslock.EXTRA_NOTIFICATION_LOCK", false)) {
            NRActivity.start(this)
            finish()
        } else {
            when {
                "com.elnonor.applock.ACTION_START_SCENE_MODE" == intent.action -> {
                    AppLockHelper.startupFromShortcut(this@UActivity, intent)
                    finish()
                }
                "com.elnonor.applock.plugins.ACTION_PLUGIN_UNLOCK_APP" == intent.getStringExtra("extra_unlock_app") -> {
                    val packageName = intent.getStringExtra("extra_package_name") ?: ""
                    if (packageName.isNotEmpty()) {
                        val unlockIntent = Intent()
                        intent.extras?.let { unlockIntent.putExtras(intent.extras!!) }
                        unlockIntent.setPackage(packageName)
                        sendBroadcast(unlockIntent)
                    }
                    setResult(RESULT_OK)
                    finish()
                }
                else -> {
                    // A non-empty switcher action is saved as a true flag under that key. Storage
                    // errors are printed, and the screen finishes anyway.
                    val switcherAction = intent.getStringExtra("com.elnonor.syslock.EXTRA_SWITCHER_LOKC_ACTION") ?: ""
                    when {
                        switcherAction.isNotEmpty() -> {
                            try {
                                FlagStore.putPref(this@UActivity, switcherAction, true)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            finish()
                        }
                        intent.getBooleanExtra("com.elnonor.syslock.EXTRA_GOTO_CHOOSEBG", false) -> finish()

                        // GoToCore defaults to true. If it is explicitly false and no earlier case
                        // matched, nothing finishes the activity here.
                        intent.getBooleanExtra("GoToCore", true) -> {
                            val openPageExtra = intent.getStringExtra("com.elnonor.applock.EXTRA_OPEN_ACTIVITY") ?: ""
                            // The open-activity extra is always passed on, as an empty string when
                            // the launching intent lacks it.
                            MaActivity.launch(this@UActivity) { it.putExtra("com.elnonor.applock.EXTRA_OPEN_ACTIVITY", openPageExtra) }
                            LbService.start(this)
                            finish()
                        }
                    }
                }
            }
        }
    }

    override fun onFirstResume() {
        super.onFirstResume()
    }

    override fun onReady() {

    }

    override fun onResumed() {
        super.onResumed()
        lockView?.onLockDestroyed()
    }

    override fun onStopped() {

    }

    override fun detachView(view: BaseLockView) {
        finish()
    }

    override fun attachView(view: BaseLockView) {
        // A stored time of 0 means there was no recent error. Using abs makes a clock set
        // backwards count as recent too. For example, an error at t and now at t+120000 gives
        // 120000 ≤ 300000, so the dialog shows. The time is reset to 0 so it shows only once per
        // error.
        val lastRetry = LockPrefs.getInputPwdErrorTime(this)
        // Only when the last wrong password was entered within the past five minutes
        if (0L != lastRetry && abs(System.currentTimeMillis() - lastRetry) <= 300000L) {
            LockPrefs.setInputPwdErrorTime(this, 0L)
            DialogHelper.showEnableConfirmDialog(this, supportFragmentManager) { showRateDialog() }
        }
    }

    override fun attachViewAnimated(view: BaseLockView, animated: Boolean) {

    }

    override fun showBoard(view: BaseLockView) {
        // Once the input board is shown, the fingerprint authenticator is marked stopped.
        fingerprintLock.setStopped(true)
    }

    override fun hideBoard(view: BaseLockView) {

    }

    override fun showHint(view: BaseLockView) {

    }

    override fun hideHint(view: BaseLockView) {

    }

    override fun onAttemptFailed(view: BaseLockView) {

    }

    override fun onSucceeded() {
        lockView?.onToolbarAction(1)
        // onUnlocked is deferred through runDelayed instead of being called at once. The
        // unlockHandled guard still keeps the routing to a single run.
        lockView?.let { postDelayed(1000, 400L) { onUnlocked(it) } }
    }

    override fun onError(errString: CharSequence?) {
        lockView?.onToolbarAction(3)
        // A null error string updates only the toolbar and shows no toast.
        if (null != errString) showToast(errString)
    }

    override fun resetView(view: BaseLockView) {

    }

    override fun onRetriesExhausted() {
        lockView?.onToolbarAction(4)
    }

    override fun onFailed() {
        lockView?.onToolbarAction(2)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
