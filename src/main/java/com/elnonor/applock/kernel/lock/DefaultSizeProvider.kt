/*
 * Supplies the screen width for the host view's context as a size.
 */
package com.elnonor.applock.kernel.lock

import app.device.ScreenUtil

internal class DefaultSizeProvider(private val host: BaseLockView) : Function0<Int> {
    override fun invoke(): Int = computeSize()

    fun computeSize(): Int {
        return ScreenUtil.getScreenWidth(host.context)
    }
}
