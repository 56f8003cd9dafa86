/*
 * Returns the lockIconSize dimension in pixels, read from the view's context on each call.
 */
package com.elnonor.applock.kernel.animation

import com.elnonor.applock.R
import app.android.extensions.getPixelSize

internal class DimensionFactory(private val outer: LockScreenView) : () -> Int {
    override fun invoke(): Int {
        return outer.context.getPixelSize(R.dimen.lockIconSize)
    }
}
