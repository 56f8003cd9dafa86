/*
 * A function object that returns a new, empty ConstraintSet on every call.
 */
package com.elnonor.applock.kernel.animation

import androidx.constraintlayout.widget.ConstraintSet

internal object LandConstraintSetFactory : () -> ConstraintSet {
    override fun invoke(): ConstraintSet {
        return ConstraintSet()
    }
}
