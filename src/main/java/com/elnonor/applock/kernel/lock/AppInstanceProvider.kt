/*
 * Factory function that builds a new LockOverlayView from the host view's context on every call.
 */
package com.elnonor.applock.kernel.lock

internal class AppInstanceProvider(private val host: BaseLockView) : () -> LockOverlayView {
    override fun invoke(): LockOverlayView {
        return LockOverlayView(host.context)
    }
}
