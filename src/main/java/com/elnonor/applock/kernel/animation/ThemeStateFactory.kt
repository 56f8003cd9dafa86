/*
 * Each invocation builds a new WallAnimThemeData from the owner's theme resources and theme
 * package, read through WallAnimLockView's accessors.
 */
package com.elnonor.applock.kernel.animation

internal class ThemeStateFactory(private val owner: WallAnimLockView) : () -> WallAnimThemeData {
    override fun invoke(): WallAnimThemeData = WallAnimThemeData(
        WallAnimLockView.themeResOf(owner),
        WallAnimLockView.themePkgOf(owner)
    )
}
