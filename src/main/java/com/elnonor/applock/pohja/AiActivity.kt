/*
 * Base for pages that read a page type from their launch intent and treat PAGE_TYPE_MAIN as the
 * main page. A local broadcast finishes main pages. Back presses and finishWithTransition go
 * through stopAppService, which resets the app-wide lock-pending state on main pages. Every resume
 * clears the current entry of LbService.
 */
package com.elnonor.applock.pohja

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.io.KeyboardHelper
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.BroadcastSender

abstract class AiActivity : AlActivity() {

    private var lockPending = false
    private var pageType: Int = AiActivity.PAGE_TYPE_MAIN

    private var needsRefresh = false

    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only main pages react, so secondary pages stay open when the finish broadcast
            // arrives.
            if ("com.elnonor.applock.ACTION_MAIN_FINSH" == intent.action && isMainPage()) {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        KeyboardHelper.hideKeyboard(this)
        // finishWithTransition calls stopAppService first, so a main page resets the lock-pending
        // state in AsuraApp before it closes.
        finishWithTransition()
    }

    open fun finishWithTransition() {
        stopAppService()
        ActivityCompat.finishAfterTransition(this)
    }

    protected open fun releasePendingLock() {
        if (lockPending) {
            lockPending = false
            LockManager.getInstance().dismissOverlay()
        }
    }

    open fun isMainPage(): Boolean = pageType == AiActivity.PAGE_TYPE_MAIN

    open fun stopAppService() {
        if (isMainPage()) {
            AsuraApp.getInstance().resetLockPending()
        }
    }

    protected open fun onStartHook() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so isMainPage is correct from the start. A missing extra
        // counts as the main page.
        pageType = intent.getIntExtra(EXTRA_PAGE_TYPE, AiActivity.PAGE_TYPE_MAIN)
        super.onCreate(savedInstanceState)
        val filter = IntentFilter().apply { addAction("com.elnonor.applock.ACTION_MAIN_FINSH") }
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        BroadcastSender.unregisterReceiver2(finishReceiver)
    }

    override fun onStart() {
        super.onStart()
        onStartHook()
    }

    override fun onResume() {
        super.onResume()
        refreshService()
        if (needsRefresh) {
            needsRefresh = false
        }
    }

    override fun onStop() {
        super.onStop()
        releasePendingLock()
    }

    protected open fun refreshService() {
        // Runs on every resume, so returning to any of these pages clears the service's current
        // entry.
        LbService.getInstance()?.clearCurrent()
    }

    companion object {
        const val EXTRA_PAGE_TYPE = "EXTRA_PAGE_TYPE"
        const val PAGE_TYPE_MAIN = 1001
    }
}
