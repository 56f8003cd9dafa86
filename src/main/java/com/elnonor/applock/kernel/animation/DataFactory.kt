/*
 * Builds a fresh WallAnimThemeData from the owner view's resources and package name on each call.
 */
package com.elnonor.applock.kernel.animation

internal class DataFactory(private val owner: ThemedLockView) : () -> WallAnimThemeData {

    override fun invoke(): WallAnimThemeData {
        return WallAnimThemeData(owner.resources, owner.context.packageName)
    }
}
