/*
 * Supplies NumpadLockView's theme image path string from ThemeHelper.getNowThemeJson, on demand.
 */
package com.elnonor.applock.kernel.lock

import com.elnonor.applock.util.ThemeHelper

internal class ThemeImgPathSupplier(private val numpadLockView: NumpadLockView) : () -> String {

    override fun invoke() = numpadLockView.context.let(ThemeHelper::getNowThemeJson)
}
