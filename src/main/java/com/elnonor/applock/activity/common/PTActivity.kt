/*
 * Shows a short tip screen chosen by a type code and closes it after a 5_000 delay, on any touch
 * of the container, or on back. 100 and 101 set the message text, and 102 sets the switch from
 * LaService.isServiceEnabled. Any other code closes the screen before the timer is posted. start launches
 * it for a result, so the caller's onActivityResult sees how it ended.
 */
package com.elnonor.applock.activity.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.android.extensions.ActivityUtils
import com.elnonor.applock.R
import com.elnonor.applock.pohja.AcActivity
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.service.LaService
import com.elnonor.applock.vekotin.ConstantLinearLayout

class PTActivity : AcActivity() {
    override fun finish() {
        super.finish()
        ActivityUtils.applyExitFade(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtils.setTranslucentStatusBar(this)
        setContentView(R.layout.activity_timeout)
        setupTimeoutScreen()
    }

    override fun onDestroy() = super.onDestroy()

    override fun onResume() {
        super.onResume()
        ActivityUtils.applyEnterFade(this)
    }

    private fun setupTimeoutScreen() {
        findViewById<ConstantLinearLayout>(R.id.container).setDoOnTouchEvent { finish() }
        when (intent.getIntExtra(EXTRA_TYPE, 0)) {
            MSG_WAIT_ACCESSIBILITY_SETTINGS       -> findViewById<TextView>(R.id.tvMessage).setText(R.string.hint_service_connected)
            MSG_WAIT_CONFIRM_USAGE_ACCESS         -> findViewById<TextView>(R.id.tvMessage).setText(R.string.hint_usage_access_granted)
            MSG_WAIT_POWER_SAVE_SETTINGS_CHANGES  -> findViewById<SwitchCompat>(R.id.stcSwitch).isChecked =
                LaService.isServiceEnabled(this)
            else                                   -> {
                finish()
                return
            }
        }
        // Only reached for a known type; the post with id 10 closes the screen once the delay
        // ends.
        postDelayed(10, 5_000) { finish() }
    }

    override fun onBackPressed() {
        // PIActivity treats this result on request code 10 as the end of its own flow.
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    companion object {
        private const val EXTRA_TYPE = "EXTRA_TYPE"
        private const val MSG_WAIT_ACCESSIBILITY_SETTINGS = 100
        private const val MSG_WAIT_CONFIRM_USAGE_ACCESS = 101
        private const val MSG_WAIT_POWER_SAVE_SETTINGS_CHANGES = 102

        fun start(activity: Activity, type: Int, requestCode: Int) {
            // Calls stopAppService first when the caller is an AiActivity; the type travels in
            // EXTRA_TYPE, and the request code comes back in the caller's onActivityResult.
            if (activity is AiActivity) activity.stopAppService()
            val i = Intent(activity, PTActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
            activity.startActivityForResult(i, requestCode)
        }
    }
}
