/*
 * Drives the lock settings screen, where each row is a LockItemView whose switch or visibility
 * comes from SettingsStore, LockPrefs, FlagStore and AppLister values. onViewCreated wires the
 * click handlers, loads the switch states and registers a receiver for the password-update action.
 * That receiver and every successful activity result lead to reload, which re-reads all the
 * stores. Rows that change the password, the hidden icon or the fake style start other activities
 * with request codes 1001, 1002, 1004 and 1005, while simple toggles write their store directly
 * and send a broadcast. The fingerprint toggle also posts message 1003 so that its switch is
 * re-synced after 300 ms.
 */
package com.elnonor.applock.ydin.ad

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.android.extensions.FragmentUtils
import app.android.extensions.HandlerUtils
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.activity.CAActivity
import com.elnonor.applock.activity.FFActivity
import com.elnonor.applock.activity.NPActivity
import com.elnonor.applock.activity.RHActivity
import com.elnonor.applock.activity.RSSActivity
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.fingerprint.FingerprintAuthenticatorFactory
import com.elnonor.applock.pohja.AbFragment
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.safeContext
import com.elnonor.applock.vekotin.LockItemView
import com.elnonor.applock.vekotin.dialog.AeDialog

class LSFragment : AbFragment() {
    private inner class PasswordUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // reload goes through requireView, so the attached check keeps broadcasts that arrive
            // while the fragment is detached from reaching it.
            if (!FragmentUtils.isAttached(this@LSFragment)) return
            if (intent.action == "com.elnonor.applock.ACTION_PASSWORD_UPDATE") {
                this@LSFragment.reload()
            }
        }
    }

    /**
     * A cached copy of SettingsStore.isPatternLockActive, refreshed by loadSwitchStates; it
     * decides which rows updateVisibility shows and guards the 1001 and 1002 results.
     */
    private var patternMode = false // true: pattern lock, false: number lock
    private val passwordReceiver = PasswordUpdateReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration made in onViewCreated.
        BroadcastSender.unregisterReceiver2(passwordReceiver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_lock_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners come first; loadSwitchStates then sets the switches and row visibility, and
        // only after that can the receiver trigger a reload.
        bindClickListeners()
        loadSwitchStates()
        registerReceiver()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed screens leave every row as it is.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // Number password result: this applies only when a number password now exists and the
            // screen was in pattern mode. The flag set here is overwritten when reload reads
            // isPatternLockActive again, so the rows follow the stored mode.
            1001 -> if (LockPrefs.hasNumberPassword(safeContext) && patternMode) {
                patternMode = false; this.reload()
            }

            // Pattern result: the mirror case, which applies only when a pattern password exists
            // and the screen was in number mode.
            1002 -> if (SettingsStore.hasPassword(safeContext) && !patternMode) {
                patternMode = true; this.reload()
            }

            // Hide-app and fake-style screens always reload, so their switches pick up whatever
            // those screens saved.
            1004, 1005 -> this.reload()
        }
    }

    /**
     * Every switch is read from storage, never from the views, so calling this again is enough to
     * refresh the whole screen.
     */
    private fun loadSwitchStates() {
        patternMode = SettingsStore.isPatternLockActive(safeContext)
        requireView().findViewById<LockItemView>(ViewIds.ovVisiblePattern)
            .setSwitchChecked(SettingsStore.isPatternEnabled(safeContext))
        requireView().findViewById<LockItemView>(ViewIds.ovRandomNum)
            .setSwitchChecked(SettingsStore.isRandomBoard(safeContext))
        requireView().findViewById<LockItemView>(ViewIds.ovFingerprint)
            .setSwitchChecked(SettingsStore.isFingerprintEnabled(safeContext))
        requireView().findViewById<LockItemView>(ViewIds.ovHideApp)
            .setSwitchChecked(FlagStore.getAppIconType(this.safeContext) != 0)
        requireView().findViewById<LockItemView>(ViewIds.ovFake)
            .setSwitchChecked(LockPrefs.getFakeStyleType(safeContext) != "com.elnonor.applock.camouflage.DefaultCamouflageStyle")
        val autoLockTime = SettingsStore.getLeaveExitTime(safeContext)
        requireView().findViewById<LockItemView>(ViewIds.ovShortExit)
            .setSwitchChecked(AppLister.parseDelayMillis(autoLockTime) > 0)
        requireView().findViewById<LockItemView>(ViewIds.ovShortExit)
            .setDesc(AppLister.delayLabel(safeContext, autoLockTime))
        updateVisibility()
    }

    private fun bindClickListeners() {
        requireView().findViewById<LockItemView>(ViewIds.ovNowUnlockPattern).setOnClickListener {
            // The row is visible only in pattern mode, so a tap in number mode does nothing.
            if (SettingsStore.isPatternLockActive(safeContext)) {
                // Pattern mode: switch to a number password
                NPActivity.launch(safeContext, this, 1001)
            }
        }

        requireView().findViewById<LockItemView>(ViewIds.ovChangePattern).setOnClickListener {
            RHActivity.startForResultFromFragment(safeContext, this, 1002)
        }
        requireView().findViewById<LockItemView>(ViewIds.ovVisiblePattern)
            .setOnClickListener {
                // The new value is the stored value inverted, not the switch state, so the switch
                // cannot drift from storage.
                val newAlive = !SettingsStore.isPatternEnabled(safeContext)
                SettingsStore.setPatternEnabled(safeContext, newAlive)
                requireView().findViewById<LockItemView>(ViewIds.ovVisiblePattern)
                    .setSwitchChecked(newAlive)
                BroadcastSender.sendPasswordUpdate()
            }
        requireView().findViewById<LockItemView>(ViewIds.ovNowUnlockNum).setOnClickListener {
            if (!SettingsStore.isPatternLockActive(safeContext)) {
                // Number mode: switch to a pattern
                RHActivity.startForResultFromFragment(safeContext, this, 1002)
            }
        }

        requireView().findViewById<LockItemView>(ViewIds.ovChangeNum).setOnClickListener {
            NPActivity.launch(safeContext, this, 1001)
        }
        requireView().findViewById<LockItemView>(ViewIds.ovRandomNum).setOnClickListener {
            // The random keypad toggle works the same way, but it announces a lock background
            // change instead of a password update.
            val newAlive = !SettingsStore.isRandomBoard(safeContext)
            SettingsStore.setRandomBoard(safeContext, newAlive)
            requireView().findViewById<LockItemView>(ViewIds.ovRandomNum)
                .setSwitchChecked(newAlive)
            BroadcastSender.sendLockBackgroundChanged()
        }
        requireView().findViewById<LockItemView>(ViewIds.ovSecuritySettings).setOnClickListener {
            RSSActivity.startWithSkipMode(safeContext, false)
        }
        requireView().findViewById<LockItemView>(ViewIds.ovFingerprint).setOnClickListener {
            applyFingerprintToggle(requireView().findViewById<LockItemView>(ViewIds.ovFingerprint))
        }
        requireView().findViewById<LockItemView>(ViewIds.ovShortExit).setOnClickListener {
            showShortExitDialog(requireView().findViewById<LockItemView>(ViewIds.ovShortExit))
        }
        requireView().findViewById<LockItemView>(ViewIds.ovHideApp).setOnClickListener {
            CAActivity.start(safeContext, this, 1004)
        }
        requireView().findViewById<LockItemView>(ViewIds.ovFake).setOnClickListener {
            // Default style: open the style picker; otherwise reset to the default style.
            val current = LockPrefs.getFakeStyleType(safeContext)
            if (current == "com.elnonor.applock.camouflage.DefaultCamouflageStyle") {
                FFActivity.start(safeContext, this, 1005)
            } else {
                LockPrefs.setFakeStyleType(
                    safeContext,
                    "com.elnonor.applock.camouflage.DefaultCamouflageStyle"
                )
                // Only this switch is updated here; no reload runs.
                requireView().findViewById<LockItemView>(ViewIds.ovFake).setSwitchChecked(false)
            }
        }
    }

    /**
     * Exactly one group is shown: the three pattern rows in pattern mode, or the number rows and
     * the random keypad row in number mode.
     */
    private fun updateVisibility() {
        requireView().findViewById<LockItemView>(ViewIds.ovNowUnlockPattern).visibility =
            if (this.patternMode) View.VISIBLE else View.GONE
        requireView().findViewById<LockItemView>(ViewIds.ovChangePattern).visibility =
            if (this.patternMode) View.VISIBLE else View.GONE
        requireView().findViewById<LockItemView>(ViewIds.ovVisiblePattern).visibility =
            if (this.patternMode) View.VISIBLE else View.GONE
        requireView().findViewById<LockItemView>(ViewIds.ovNowUnlockNum).visibility =
            if (!this.patternMode) View.VISIBLE else View.GONE
        requireView().findViewById<LockItemView>(ViewIds.ovChangeNum).visibility =
            if (!this.patternMode) View.VISIBLE else View.GONE
        requireView().findViewById<LockItemView>(ViewIds.ovRandomNum).visibility =
            if (this.patternMode) View.GONE else View.VISIBLE
    }

    private fun reload() {
        loadSwitchStates()
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.elnonor.applock.ACTION_PASSWORD_UPDATE")
        BroadcastSender.registerReceiver2(this.passwordReceiver, filter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Message 1003 comes from applyFingerprintToggle; it re-reads the stored fingerprint flag so
     * the switch shows what was actually saved.
     */
    override fun handleMessage5(msg: Message) {
        super.handleMessage5(msg)
        when (msg.what) {
            1003 -> {
                requireView().findViewById<LockItemView>(ViewIds.ovFingerprint)
                    .setSwitchChecked(
                        SettingsStore.isFingerprintEnabled(
                            safeContext
                        )
                    )
            }
        }
    }

    private fun applyFingerprintToggle(fingerPrint: LockItemView) {
        // With no password of either kind, the toggle only shows a dialog and changes nothing.
        if (!LockPrefs.hasAnyPassword(safeContext)) {
            DialogHelper.showFingerprintDisableDialog(
                safeContext,
                childFragmentManager,
                EmptyAction
            )
            return
        }
        // The switch's current state is taken as the current value, and the toggle flips it.
        val isOn = fingerPrint.isSwitchChecked()
        if (isOn) {
            fingerPrint.setSwitchChecked(false)
            SettingsStore.setFingerprintEnabled(safeContext, false)
            AppRuntime.getInstance2().fingerprintEnabled = false
            // The store, the runtime flag and the switch change together; the delayed 1003 message
            // then re-checks the switch against the store after 300 ms.
            HandlerUtils.resendEmptyMessageDelayed(this.getHandler5(), 1003, 300)
        } else {
            // Turning fingerprint on requires an enrolled fingerprint; otherwise a dialog is shown
            // and the switch stays off.
            if (!FingerprintAuthenticatorFactory.hasEnrolledFingerprints2(safeContext)) {
                DialogHelper.showFingerprintFirstDialog(safeContext, childFragmentManager)
                return
            }
            fingerPrint.setSwitchChecked(true)
            SettingsStore.setFingerprintEnabled(safeContext, true)
            AppRuntime.getInstance2().fingerprintEnabled = true
            HandlerUtils.resendEmptyMessageDelayed(this.getHandler5(), 1003, 300)
        }
    }

    private fun showShortExitDialog(shortExit: LockItemView) {
        AeDialog
            .create(this.childFragmentManager)
            .selectionCallback = { label ->
                val millis = AppLister.parseDelayMillis(label)
                SettingsStore.setLeaveExitTime(this.safeContext, label)
                shortExit.setDesc(AppLister.delayLabel(this.safeContext, label))
                shortExit.setSwitchChecked(millis > 0)
                AppRuntime.getInstance2().refreshLockCount(this.safeContext)
            }
    }

    /**
     * A no-op callback handed to the fingerprint-disable dialog.
     */
    private object EmptyAction : () -> Unit {
        fun doNothing() {
        }

        override fun invoke() {
            doNothing()
        }
    }

    companion object
}
