/*
 * Supplies the active theme string for a BaseLockView from ThemeHelper, on demand.
 */
package com.elnonor.applock.kernel.lock

import com.elnonor.applock.util.ThemeHelper

internal class ThemeBgPathSupplier(private val lockView: BaseLockView) : () -> String {

    override fun invoke() = lockView.context.let(ThemeHelper::getActiveThemeOrEmpty)
}
