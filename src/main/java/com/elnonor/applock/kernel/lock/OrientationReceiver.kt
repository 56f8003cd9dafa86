/*
 * Listens for the orientation-changed broadcast and stores the landscape flag on the host lock
 * view. It then queues two delayed messages on the host's handler so the host can react after the
 * change.
 */
package com.elnonor.applock.kernel.lock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.android.extensions.sendEmptyMessageDelayedX

internal class OrientationReceiver(private val host: BaseLockView) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if ("com.elnonor.applock.ACTION_SCREEN_ORIENTATION_CHANGED" == intent.action) {
            // A broadcast without the extra counts as portrait, because the default is false.
            host.isLand = intent.getBooleanExtra("IS_LANDSCAPE", false)
            // 8002 is queued 50 ms ahead of 8001, so the host handles them in that order.
            BaseLockView.handlerOf(host).sendEmptyMessageDelayedX(
                    8002, 200L)
            BaseLockView.handlerOf(host).sendEmptyMessageDelayedX(
                    8001, 250L)
        }
    }

}
