package com.elnonor.applock.kernel.lock

import app.device.DisplayUtils

/**
 * Supplies the display size for the host view's context as a lazily callable Int.
 */
internal class DefaultSizeProvider(private val host: BaseLockView) : Function0<Int> {
    override fun invoke(): Int = computeSize()

    fun computeSize(): Int {
        return DisplayUtils.getDisplaySize(host.context)
    }
}
