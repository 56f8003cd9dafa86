package com.elnonor.applock.kernel.animation

/**
 * Builds LiveThemeData from the outer view's current theme resources and package each time it is
 * called.
 */
internal class SessionFactory(private val outer: ThemedLockView2) : () -> LiveThemeData {

    override fun invoke(): LiveThemeData {
        return LiveThemeData(outer.themeRes, outer.themePkg)
    }

}
