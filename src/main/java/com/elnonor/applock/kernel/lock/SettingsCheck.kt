/*
 * Boolean function that reports SettingsStore.isTactileFeedback for the host view's context, with
 * invoke and isActive giving the same result.
 */
package com.elnonor.applock.kernel.lock

import com.elnonor.applock.util.SettingsStore

internal class SettingsCheck(private val host: BaseLockView) : () -> Boolean {
    override fun invoke(): Boolean = isActive()
    fun isActive(): Boolean = SettingsStore.isTactileFeedback(host.context)
}
