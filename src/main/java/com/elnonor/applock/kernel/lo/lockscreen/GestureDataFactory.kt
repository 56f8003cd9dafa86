/*
 * Builds a fresh WallAnimThemeData from the owning PasswordLockView's themeRes and themePkg on
 * every invocation.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import com.elnonor.applock.kernel.animation.WallAnimThemeData

/**
 * 创建主题数据
 */
internal class GestureDataFactory(
    val owner: PasswordLockView,
) : () -> WallAnimThemeData {
    override fun invoke(): WallAnimThemeData {
        return WallAnimThemeData(
            owner.themeRes,
            owner.themePkg
        )
    }
}
