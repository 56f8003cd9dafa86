/*
 * Lazy initializer for LockOverlayView's nav-bar size; it reads the navigation bar height, or
 * DisplayUtils' default, from the view's context.
 */
package com.elnonor.applock.kernel.lock

import app.device.DisplayUtils

class NavHeightSupplier internal constructor(private val value: LockOverlayView) : Function0<Int> {
    override fun invoke(): Int {
        return this.readNavHeight()
    }

    fun readNavHeight(): Int {
        return DisplayUtils.getNavBarHeightOrDefault(this.value.getContext())
    }
}
