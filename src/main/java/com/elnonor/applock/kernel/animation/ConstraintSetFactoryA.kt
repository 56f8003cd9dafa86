/*
 * Returns a new empty ConstraintSet each time it is invoked.
 */
package com.elnonor.applock.kernel.animation

import androidx.constraintlayout.widget.ConstraintSet

internal object ConstraintSetFactoryA : () -> ConstraintSet {

    override fun invoke(): ConstraintSet {
        return ConstraintSet()
    }
}
