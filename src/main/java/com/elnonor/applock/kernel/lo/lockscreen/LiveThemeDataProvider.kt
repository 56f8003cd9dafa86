/*
 * Supplies a LiveThemeData built from the panel's current themeRes and themePkg on each call.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import com.elnonor.applock.kernel.animation.LiveThemeData

internal class LiveThemeDataProvider(private val panel: NumberLockPanel) : () -> LiveThemeData {
    override fun invoke(): LiveThemeData = LiveThemeData(panel.themeRes, panel.themePkg)
}
