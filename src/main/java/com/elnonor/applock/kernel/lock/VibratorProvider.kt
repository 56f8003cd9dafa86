/*
 * Looks up the system vibrator through the board view's context and returns null when the service
 * is not a Vibrator.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.os.Vibrator

internal class VibratorProvider(private val view: PwdBoardView) : () -> Vibrator? {
    override fun invoke(): Vibrator? {
        val systemService = view.context.getSystemService(Context.VIBRATOR_SERVICE)
        return if (systemService is Vibrator) systemService else null
    }
}
