/*
 * Broadcast receiver that LockOverlayView registers while it is attached; onReceive only reads the
 * intent's action.
 */
package com.elnonor.applock.kernel.lock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ActionReceiver internal constructor() : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        intent.action
    }
}
