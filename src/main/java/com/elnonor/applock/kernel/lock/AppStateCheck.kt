/*
 * Boolean function that reports LockPrefs.isLegacyDisabled for the host view's context, with
 * invoke and isAllowed giving the same result.
 */
package com.elnonor.applock.kernel.lock

import com.elnonor.applock.util.LockPrefs

internal class AppStateCheck(private val host: BaseLockView) : () -> Boolean {
    override fun invoke(): Boolean = isAllowed()
    fun isAllowed(): Boolean = LockPrefs.isLegacyDisabled(host.context)
}
