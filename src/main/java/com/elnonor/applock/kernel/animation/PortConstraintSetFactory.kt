/*
 * Returns a fresh, empty ConstraintSet each time this function object is invoked.
 */
package com.elnonor.applock.kernel.animation

import androidx.constraintlayout.widget.ConstraintSet

internal object PortConstraintSetFactory : () -> ConstraintSet {
    override fun invoke(): ConstraintSet {
        return ConstraintSet()
    }
}
