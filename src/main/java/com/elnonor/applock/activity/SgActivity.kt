/*
 * Settings screen with a single switch row. onCreate inflates the layout, wires the toolbar's back
 * navigation, attaches the row's click handler and then copies the stored flag into the switch, so
 * the row opens matching the saved preference. Each tap writes the new value to LockPrefs and
 * AppLockHelper before the switch is redrawn, which keeps the preference, the component state and
 * the view in step.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.android.extensions.ActivityUtils
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.vekotin.LockItemView

class SgActivity : AiActivity() {

    companion object SgLauncher {
        fun start(ctx: Context) {
            // stopAppService runs only when the caller is an AiActivity; a plain Context just
            // starts the screen.
            if (ctx is AiActivity) ctx.stopAppService()
            ctx.startActivity(Intent(ctx, SgActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vault_setting)
        setupToolbar()
        setupClickListeners()
        syncSwitchState()
    }

    override fun onResume() {
        ActivityUtils.setPortrait(this)
        super.onResume()
    }

    override fun onDestroy() = super.onDestroy()

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        val bar = findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.toolbar)
        bar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupClickListeners() {
        findViewById<LockItemView>(ViewIds.ovEnableAction).setOnClickListener {
            // The new value is the inverse of what the switch currently shows, so the view decides
            // each tap: a switch showing off yields v = true.
            val v = !findViewById<LockItemView>(ViewIds.ovEnableAction).isSwitchChecked()
            LockPrefs.setShareImgEnabled(this, v)
            AppLockHelper.setRActivityEnabled(this, v)
            findViewById<LockItemView>(ViewIds.ovEnableAction).setSwitchChecked(v)
        }
    }

    private fun syncSwitchState() {
        findViewById<LockItemView>(ViewIds.ovEnableAction).setSwitchChecked(LockPrefs.isShareImgEnabled(this))
    }
}
