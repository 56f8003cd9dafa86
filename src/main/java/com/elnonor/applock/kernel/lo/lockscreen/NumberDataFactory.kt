/*
 * Builds a fresh LiveThemeData from the owning GestureLockPanel's themeRes and themePkg on every
 * invocation.
 */
package com.elnonor.applock.kernel.lo.lockscreen

import com.elnonor.applock.kernel.animation.LiveThemeData

/**
 * 创建主题数据
 */
internal class NumberDataFactory(
    val owner: GestureLockPanel,
) : () -> LiveThemeData {
    override fun invoke(): LiveThemeData {
        return LiveThemeData(
            owner.themeRes,
            owner.themePkg
        )
    }
}
