/*
 * Previews the force-close camouflage and lets the user apply it by holding its confirm button.
 * DFView receives this activity as its view listener, and its active view receives it as the hold
 * listener. A confirmed hold posts message 1002 after a delay. onMessage then stores the style
 * name in LockPrefs, shows a toast, sets result -1 and closes. Cancelling or plainly clicking does
 * nothing, so only a confirmed hold applies the style. Like CAActivity, this screen stops the app
 * service and is opened for a result from a fragment.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.lo.toiminto.DFView
import com.elnonor.applock.kernel.lo.toiminto.HoldButtonView
import com.elnonor.applock.kernel.lo.toiminto.LockBaseView
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.LockPrefs
import app.android.extensions.ActivityUtils
import app.android.extensions.ContextUtils

class FFActivity : AiActivity(), LockBaseView.ViewListener, HoldButtonView.HoldListener {

    companion object Launcher {
        fun start(ctx: Context, fragment: Fragment, requestCode: Int) {
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            fragment.startActivityForResult(Intent(ctx, FFActivity::class.java), requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fake_style)
        setupToolbar()
        setupDoorView()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { view -> onBackPressed() }
    }

    private fun setupDoorView() {
        findViewById<DFView>(ViewIds.fcDoorView).listener = this
        // Two listeners are needed: the outer DFView reports view events, and its active view
        // reports the hold button events handled below.
        findViewById<DFView>(ViewIds.fcDoorView).activeView.listener = this
        findViewById<DFView>(ViewIds.fcDoorView).setBgColor(
            ContextUtils.getColorCompat(this, R.color.fake_door_bg),
        )
        findViewById<DFView>(ViewIds.fcDoorView).setTipEnable(true)
        findViewById<DFView>(ViewIds.fcDoorView).playScaleDown()
        // R.string.fake_page_howto
        val howto: String = getString(R.string.fake_page_howto)
        // The system OK label is wrapped in quotes with a space on each side, so "OK" becomes `
        // "OK" `, and is inserted into the how-to format string.
        val textOk: String = " \"" + getString(android.R.string.ok) + "\" "
        findViewById<TextView>(ViewIds.tvHowto).setText(String.format(howto, textOk))
    }

    override fun onHandlerMessage(msg: Message) {
        super.onHandlerMessage(msg)
        // super handles the message first, and only what 1002 triggers here.
        if (msg.what == 1002) {
            LockPrefs.setFakeStyleType(this, "com.elnonor.applock.camouflage.ForceCloseCamouflageStyle")
            // R.string.applied_theme
            val string: String = getString(R.string.applied_theme)
            val label: String = getString(R.string.fake_force_close)
            // The camouflage label is formatted into the applied_theme text for the toast.
            val message: String = String.format(string, label)
            ActivityUtils.showToast(this, message)
            // -1 is Activity.RESULT_OK, so the launching fragment's onActivityResult sees success
            // for its requestCode.
            setResult(-1)
            finishWithTransition()
        }
    }

    override fun onConfirmed(view: HoldButtonView) {
        // The message is sent 400 after a confirmed hold through the UI handler, so the style is
        // applied in onMessage and not in this callback.
        handler.sendEmptyMessageDelayed(1002, 400)
    }

    override fun onCancelled(view: HoldButtonView) {
    }

    override fun onClicked(view: HoldButtonView) {
    }
}
