/*
 * Shows a settings page of four switch rows and keeps each switch in step with stored preferences,
 * the LaService state and the device admin state. onViewCreated binds the click handlers, copies
 * the current state into the rows, and then registers a receiver for two status broadcasts. Each
 * broadcast re-runs syncSwitchStates after a delay, and the power-save broadcast also queues a
 * message that handleMessage5 turns into a toast. A device admin click either confirms disabling
 * through a dialog or starts a request flow, and a successful result from that flow re-enters the
 * same flow.
 */
package com.elnonor.applock.ydin.ad

import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.android.extensions.isAttached
import app.android.extensions.resendEmptyMessageDelayed
import app.android.extensions.sendBroadcastSafe
import app.android.extensions.showToast
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.activity.RSSActivity
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.pohja.AbFragment
import com.elnonor.applock.service.LaService
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.getSafeContext
import com.elnonor.applock.vekotin.LockItemView

class ASFragment : AbFragment() {
    /**
     * Set only by the dismiss callback of the save-mode activation dialog, and only when its
     * result is handled.
     */
    private var powerSaveConfirmed = false

    /**
     * Listens for the two actions added in registerStatusReceiver, which covers the time from
     * onViewCreated until onDestroy.
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Later steps call getString and requireView, which need an attached fragment with a
            // view, so broadcasts that arrive after detaching are dropped.
            if (!this@ASFragment.isAttached()) {
                return
            }
            val action = intent.action
            if (action != null) {
                // Matches the action's hash first, then confirms the exact string
                when (action.hashCode()) {
                    509732715 -> {
                        if (action == ACTION_POWER_SAVE_MODE_CHANGED) {
                            onSysStatusChanged()
                            // A second later, handleMessage5 reads the service state again and
                            // shows a toast for either outcome.
                            getHandler5().resendEmptyMessageDelayed(MSG_CHECK_SWITCH_STATE, 1000L)
                        }
                        return
                    }

                    989600538 -> {
                        if (action == ACTION_SYS_STATUS_CHANGED) {
                            // The resync is deferred by 500 ms, so the rows read the state after
                            // the sender has had time to apply it.
                            postDelayedBlock(MSG_SYS_STATUS_CHANGED, 500L) { onSysStatusChanged() }
                        }
                        return
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mission_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering the receiver after the first sync means any broadcast resyncs rows that
        // already have their listeners.
        bindClickListeners()
        syncSwitchStates()
        registerStatusReceiver()
    }

    private fun bindClickListeners() {
        requireView().findViewById<LockItemView>(ViewIds.ovPowerMode).setOnClickListener { togglePowerSaveMode() }
        requireView().findViewById<LockItemView>(ViewIds.ovDeviceAdmin).setOnClickListener {
            val ovDeviceAdmin = requireView().findViewById<LockItemView>(ViewIds.ovDeviceAdmin)
            handleDeviceAdminClick(ovDeviceAdmin)
        }
        requireView().findViewById<LockItemView>(ViewIds.ovQuickSwitch).setOnClickListener {
            // The new value is the inverse of the switch as shown, not of the stored preference.
            // For example, a switch showing off gives true, which sets the "on" description,
            // checks the switch and stores true.
            val newValue: Boolean = !requireView().findViewById<LockItemView>(ViewIds.ovQuickSwitch).isSwitchChecked()
            requireView().findViewById<LockItemView>(ViewIds.ovQuickSwitch).setDesc(if (newValue) getString(R.string.quick_switch_state_on) else getString(R.string.quick_switch_state_off))
            requireView().findViewById<LockItemView>(ViewIds.ovQuickSwitch).setSwitchChecked(newValue)
            LockPrefs.setShowNotification(getSafeContext(this), newValue)
            // The preference is written before the broadcast, so any receiver that reads it sees
            // the new value.
            getSafeContext(this).sendBroadcastSafe(Intent("com.elnonor.syslock.action.NOTIFICATION_CHANGE"))
        }
        requireView().findViewById<LockItemView>(ViewIds.ovLockNew).setOnClickListener {
            val newValue: Boolean = !requireView().findViewById<LockItemView>(ViewIds.ovLockNew).isSwitchChecked()
            SettingsStore.setLockInstalledApp(getSafeContext(this), newValue)
            requireView().findViewById<LockItemView>(ViewIds.ovLockNew).setSwitchChecked(newValue)
        }
    }

    /**
     * Reads every row from stored or system state and overwrites whatever the switches show, so it
     * also corrects any switch changed only in the UI.
     */
    private fun syncSwitchStates() {
        requireView().findViewById<LockItemView>(ViewIds.ovPowerMode).setSwitchChecked(LaService.isServiceEnabled(getSafeContext(this)))
        val isAdmin: Boolean = AppLockHelper.isAdminAndAccessible(getSafeContext(this))
        requireView().findViewById<LockItemView>(ViewIds.ovDeviceAdmin).setDesc(getString(if (isAdmin) R.string.device_admin_desc_enabled else R.string.device_admin_desc_disabled))
        requireView().findViewById<LockItemView>(ViewIds.ovDeviceAdmin).setSwitchChecked(isAdmin)
        requireView().findViewById<LockItemView>(ViewIds.ovQuickSwitch).setSwitchChecked(LockPrefs.isShowNotification(getSafeContext(this)))
        requireView().findViewById<LockItemView>(ViewIds.ovLockNew).setSwitchChecked(SettingsStore.isLockInstalledApp(getSafeContext(this)))
    }

    private fun registerStatusReceiver() {
        val filter: IntentFilter = IntentFilter()
        filter.addAction(ACTION_POWER_SAVE_MODE_CHANGED)
        filter.addAction(ACTION_SYS_STATUS_CHANGED)
        BroadcastSender.registerReceiver2(statusReceiver, filter)
    }

    /**
     * When admin is active, the dialog's onCancel handler pauses the runtime, disables the app
     * lock, unchecks the switch and resyncs after 500 ms. Otherwise the switch is left as it is,
     * and the request flow starts.
     */
    private fun handleDeviceAdminClick(item: LockItemView) {
        if (AppLockHelper.isAdminAndAccessible(getSafeContext(this))) {
            DialogHelper.showDeviceAdminDisabledDialog(getSafeContext(this), childFragmentManager).onCancel = { _ ->
                AppRuntime.getInstance2().paused = true
                AppLockHelper.disableAppLock(getSafeContext(this))
                item.setSwitchChecked(false)
                postDelayedBlock(MSG_SYS_STATUS_CHANGED, 500L) { onSysStatusChanged() }
            }
            return
        }
        requestAdminPermission()
    }

    private fun requestAdminPermission() {
        // With no safety question stored, RSSActivity is started for REQUEST_ADMIN. When it
        // returns OK, onActivityResult calls this method again, and it opens the main activity if
        // a question has been stored by then.
        if (LockPrefs.getSafeQuestion(getSafeContext(this)).isEmpty()) {
            RSSActivity.startForResultFromFragment(getSafeContext(this), this, REQUEST_ADMIN)
        } else {
            AppLockHelper.openMainActivity(getSafeContext(this))
        }
    }

    private fun togglePowerSaveMode() {
        // When the service is already enabled, only the power-save dialog is shown, and this
        // method neither changes the switch nor sets powerSaveConfirmed.
        if (LaService.isServiceEnabled(getSafeContext(this))) {
            DialogHelper.showPowerSaveModeDialog(getSafeContext(this), childFragmentManager)
        } else {
            DialogHelper.showSaveModeActivateDialog(getSafeContext(this), childFragmentManager).dismissCallback = { result ->
                if (result.handled) {
                    powerSaveConfirmed = true
                }
            }
        }
    }

    private fun onSysStatusChanged() {
        // This method also runs from delayed blocks and broadcasts, which can come after the view
        // is destroyed, so it checks the view before syncSwitchStates calls requireView.
        if (view == null) {
            return
        }
        syncSwitchStates()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled result, is ignored. A 150 ms delay comes before
        // the request flow runs again.
        if (resultCode == RESULT_OK && requestCode == REQUEST_ADMIN) {
            postDelayedBlock(MSG_RESTORE_ADMIN, 150L) { requestAdminPermission() }
        }
    }

    override fun handleMessage5(msg: Message) {
        super.handleMessage5(msg)
        when (msg.what) {
            MSG_CHECK_SWITCH_STATE -> if (LaService.isServiceEnabled(getSafeContext(this))) {
                showToast(R.string.power_mode_enabled)
            } else {
                // The page title string is formatted into the message text.
                showToast(String.format(getString(R.string.power_save_mode_disabled), getString(R.string.page_title_sys)))
            }

            MSG_POWER_SAVE_FAILED -> showToast(String.format(getString(R.string.power_save_mode_failed), getString(R.string.page_title_sys)))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver that onViewCreated registered.
        BroadcastSender.unregisterReceiver2(statusReceiver)
    }

    companion object {
        /**
         * REQUEST_ADMIN identifies the RSSActivity result. The MSG_ values are handler message
         * codes, which handleMessage5 matches on and which are passed to postDelayedBlock.
         */
        private const val REQUEST_ADMIN = 1001
        private const val MSG_CHECK_SWITCH_STATE = 1002
        private const val MSG_POWER_SAVE_FAILED = 1003
        private const val MSG_SYS_STATUS_CHANGED = 1004
        private const val MSG_RESTORE_ADMIN = 1005
        /**
         * Both strings must match the actions the senders broadcast, because the receiver compares
         * them exactly after the hash check.
         */
        private const val ACTION_POWER_SAVE_MODE_CHANGED = "com.elnonor.applock.ACTION_POWER_SAVE_MODE_CHANGED"
        private const val ACTION_SYS_STATUS_CHANGED = "com.elnonor.syslock.ACTION_SYS_STATUS_CHANGED"
    }
}
