/*
 * Supplies the number password stored in LockPrefs, read through the board view's context.
 */
package com.elnonor.applock.kernel.lock

import com.elnonor.applock.util.LockPrefs

internal class PackageNameProvider(private val view: PwdBoardView) : () -> String {
    override fun invoke(): String {
        return LockPrefs.getNumberPassword(view.context)
    }
}
