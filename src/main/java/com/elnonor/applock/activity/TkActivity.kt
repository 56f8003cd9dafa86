/*
 * Shows an unlock screen for one app package, opened for a result, and finishes with RESULT_OK
 * once the user unlocks with the keypad or a fingerprint. onCreate sets up the views, then the
 * keypad view from LockViewFactory, then fingerprint listening if the setting allows it.
 * Fingerprint results come back through the FingerprintCallback methods at the end. Each one
 * forwards a code to the keypad view and may update the FkukkoView panel. Both unlock paths end in
 * finishWithResult.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import app.android.extensions.ActivityUtils
import app.android.extensions.ContextUtils
import app.device.DisplayUtils
import com.elnonor.applock.R
import com.elnonor.applock.kernel.fingerprint.BaseFingerprintAuthenticator
import com.elnonor.applock.kernel.fingerprint.FingerprintAuthenticatorFactory
import com.elnonor.applock.kernel.fingerprint.FingerprintCallback
import com.elnonor.applock.kernel.fingerprint.FkukkoView
import com.elnonor.applock.kernel.lock.LockViewFactory
import com.elnonor.applock.kernel.lo.lockscreen.BaseKeypadView
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.leaveContextSafety

class TkActivity : AiActivity(), FingerprintCallback {

    /**
     * This is read once, on first use. Start, stop and panel visibility therefore agree on one
     * value for the life of the activity, even if the setting changes meanwhile.
     */
    private val isFingerprintAuthEnabled: Boolean by lazy {
        SettingsStore.isFingerprintEnabled(this)
    }
    /**
     * The authenticator is built on first access with this activity as its listener, so every
     * outcome arrives in the callback overrides below.
     */
    private val fingerprintLock: BaseFingerprintAuthenticator by lazy {
        FingerprintAuthenticatorFactory.createAuthenticator(this).apply {
            this.listener = this@TkActivity
        }
    }

    private var lockView: BaseKeypadView? = null
    private var packageName: String = ""

    companion object Launcher {
        /**
         * The caller gets RESULT_OK back under its own requestCode only after an unlock. The
         * package travels under the same extra key that initViews reads.
         */
        fun start(act: Activity, requestCode: Int, pkg: String) {
            act.leaveContextSafety()
            val intent = Intent(act, TkActivity::class.java)
            intent.putExtra("EXTRA_PKG_NAME", pkg)
            act.startActivityForResult(intent, requestCode)
        }
    }

    private fun initViews() {
        val statusHeight = DisplayUtils.getStatusBarHeight(this)
        // The window draws under the status bar, so the back button and the fingerprint panel are
        // pushed below it. Their top margin is the status bar height plus a dimension resource.
        val topMargin = statusHeight + ActivityUtils.getPixelSize(
            this,
            R.dimen.fingerprint_top_margin
        )
        findViewById<ImageButton>(R.id.btnBack).also { btnBack ->
            val lp = btnBack.layoutParams as FrameLayout.LayoutParams
            lp.topMargin = topMargin
            btnBack.setOnClickListener {
                onBackPressed()
            }
        }
        findViewById<FkukkoView>(R.id.fpMain).also { fpMain ->
            val lp = fpMain.layoutParams as FrameLayout.LayoutParams
            lp.topMargin = topMargin
        }
        // A missing extra becomes an empty string. This must run before setupLockView, which
        // builds the keypad for this package.
        packageName = intent.getStringExtra("EXTRA_PKG_NAME") ?: ""
    }

    private fun setupLockView() {
        val lockView = LockViewFactory.newInstance(this, packageName, R.drawable.ic_default_app)
        lockView.doOnUnlockSuccess = {
            finishWithResult()
        }
        // Backing out of the keypad finishes without setting a result, unlike an unlock.
        lockView.doOnClickBack = {
            finishWithTransition()
        }
        // The fingerprint panel appears only with the password board and only when the setting is
        // on. Otherwise it is GONE, so the state changes in onSucceeded and onFailed skip it.
        lockView.doOnPwdBoardShown = {
            findViewById<FkukkoView>(R.id.fpMain).visibility =
                if (isFingerprintAuthEnabled) View.VISIBLE else View.GONE
        }
        lockView.doOnFpNeedRetry = {
            fingerprintLock.setStopped(true)
        }
        findViewById<FrameLayout>(R.id.container).addView(lockView)
        this.lockView = lockView
    }

    private fun startFingerprintIfEnabled() {
        if (isFingerprintAuthEnabled) {
            fingerprintLock.startListeningDelayed()
        }
    }

    /**
     * The result is set before finishing so that the caller's onActivityResult sees success.
     */
    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finishWithTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtils.setTranslucentNavigation(this)
        setContentView(R.layout.activity_theme_unlock)
        ActivityUtils.setImmersiveStatusBar(this)
        initViews()
        setupLockView()
        // Listening starts last, after the keypad view exists to receive the codes that the
        // callbacks forward.
        startFingerprintIfEnabled()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The guard means a disabled setting never creates the authenticator here.
        if (isFingerprintAuthEnabled) {
            fingerprintLock.stop()
        }
    }

    override fun onPause() {
        super.onPause()
        this.lockView?.onBoardShown()
    }

    override fun onResume() {
        // Portrait is forced before super.onResume runs.
        ActivityUtils.setPortrait(this)
        super.onResume()
    }

    override fun onResumed() {
        super.onResumed()
        this.lockView?.onBoardHidden()
    }

    //fingerprint callback
    override fun onSucceeded() {
        // Listening stops at once so that no further callbacks arrive while the success animation
        // runs.
        if (isFingerprintAuthEnabled) {
            fingerprintLock.stop()
        }
        val fpMain = findViewById<FkukkoView>(R.id.fpMain)
        if (fpMain.visibility == View.VISIBLE) {
            fpMain.state = 1
        }
        // Finishing is delayed so the panel's success state stays visible. The arguments are
        // passed through as given.
        postDelayed(1000, 400) {
            finishWithResult()
        }
        // Callbacks map to codes for the keypad view: success 1, lockout 2, error 3, retries
        // exhausted 4.
        this.lockView?.onDigitEntered(1)
    }

    override fun onError(sequence: CharSequence?) {
        this.lockView?.onDigitEntered(3)
        // A null message still forwards code 3 but shows no toast.
        if (sequence != null) {
            ContextUtils.showToast(this, sequence)
        }
    }

    override fun onReady() {
    }

    override fun onStopped() {
    }

    override fun onRetriesExhausted() {
        this.lockView?.onDigitEntered(4)
    }

    override fun onFailed() {
        val fpMain = findViewById<FkukkoView>(R.id.fpMain)
        if (fpMain.visibility == View.VISIBLE) {
            fpMain.state = 2
        }
        this.lockView?.onDigitEntered(2)
    }

}
