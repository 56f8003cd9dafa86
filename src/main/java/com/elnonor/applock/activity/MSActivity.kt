/*
 * Settings screen for intruder capture, with a switch backed by LockPrefs and a count row whose
 * value is picked in MonitorNumDialog. Turning the switch off needs nothing, but turning it on
 * needs camera permission. onIntruderClicked therefore enables directly, sends the user to the app
 * settings, or requests the permission. Every successful path ends in onCameraPermissionGranted,
 * which sets the flag and checks the switch, and onActivityResult re-checks the permission after a
 * settings trip.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.elnonor.applock.R
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.PermissionPrefs
import com.elnonor.applock.vekotin.LockItemView
import com.elnonor.applock.ydin.monitori.MonitorNumDialog
import app.device.IntentUtils
import app.device.PermissionHelper
import app.android.extensions.ActivityUtils

class MSActivity : AiActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitor_setting)
        setupToolbar()
        setupListeners()
        syncIntruderSwitch()
    }

    override fun onResume() {
        ActivityUtils.setPortrait(this)
        super.onResume()
    }

    override fun onDestroy() = super.onDestroy()

    override fun onBackPressed() = super.onBackPressed()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored, because only the current permission state decides whether to
        // enable.
        if (requestCode == REQ_SETTINGS &&
            PermissionHelper.hasCameraPermission(this)) {
            onCameraPermissionGranted()
        }
    }

    override fun onCameraPermissionGranted() {
        super.onCameraPermissionGranted()
        LockPrefs.setInvaderSafeFlag(this, true)
        // Keeps the switch in step with the flag that was just written.
        findViewById<LockItemView>(R.id.ovIntruder).setSwitchChecked(true)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupListeners() {
        findViewById<LockItemView>(R.id.ovIntruder)
            .setOnClickListener { onIntruderClicked() }
        findViewById<LockItemView>(R.id.ovIntruderCount)
            .setOnClickListener { showCountDialog() }

        // The stored count is shown once at creation, and showCountDialog rewrites the description
        // after each pick.
        val num = LockPrefs.getInvaderSafeNumFlag(this)
        findViewById<LockItemView>(R.id.ovIntruderCount)
            .setDesc(getString(R.string.intruder_num_text, num.toString()))
    }

    private fun syncIntruderSwitch() {
        findViewById<LockItemView>(R.id.ovIntruder)
            .setSwitchChecked(LockPrefs.isInvaderProtectionActive(this))
    }

    private fun onIntruderClicked() {
        val view = findViewById<LockItemView>(R.id.ovIntruder)
        when {
            // A checked switch always turns off with no permission check. Only the path from off
            // to on consults permissions, in the order granted, settings dialog, runtime request.
            view.isSwitchChecked() -> {
                LockPrefs.setInvaderSafeFlag(this, false)
                view.setSwitchChecked(false)
            }
            PermissionHelper.hasCameraPermission(this) ->
                onCameraPermissionGranted()
            // When PermissionPrefs reports 102 (a stored camera denial) and no rationale should be
            // shown, the dialog stops the app service and opens the app settings with
            // REQ_SETTINGS instead of asking again.
            PermissionPrefs.hasPermission(this, 102)
                    && !PermissionHelper.shouldShowCameraRationale(this) ->
                DialogHelper.showIntruderPermissionDialog(this, supportFragmentManager) {
                    stopAppService()
                    IntentUtils.openAppSettings(this, REQ_SETTINGS)
                }
            else ->
                checkCameraPermission()
        }
    }

    private fun showCountDialog() {
        MonitorNumDialog.show(supportFragmentManager)
            .onValueSelected = { value ->
                LockPrefs.setInvaderSafeNumFlag(this, value!!.toInt())
                findViewById<LockItemView>(R.id.ovIntruderCount)
                    .setDesc(getString(R.string.intruder_num_text, value))
            }
    }

    companion object {
        private const val REQ_SETTINGS = 1001

        fun start(ctx: Context) {
            (ctx as? AiActivity)?.stopAppService()
            ctx.startActivity(Intent(ctx, MSActivity::class.java))
        }
    }
}
