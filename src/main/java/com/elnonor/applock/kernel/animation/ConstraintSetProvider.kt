/*
 * Hands out a new, empty ConstraintSet every time it is invoked.
 */
package com.elnonor.applock.kernel.animation

import androidx.constraintlayout.widget.ConstraintSet

internal object ConstraintSetProvider : () -> ConstraintSet {

    override fun invoke(): ConstraintSet {
        return ConstraintSet()
    }
}
