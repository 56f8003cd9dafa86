package com.elnonor.applock.kernel.animation

import com.elnonor.applock.R
import app.android.extensions.ContextUtils

/**
 * Gives the lockIconSize dimension in pixels for the outer view's context.
 */
internal class DimensionFactory(private val outer: LockScreenView) : () -> Int {
    override fun invoke(): Int {
        return ContextUtils.getPixelSize(outer.context, R.dimen.lockIconSize)
    }
}
