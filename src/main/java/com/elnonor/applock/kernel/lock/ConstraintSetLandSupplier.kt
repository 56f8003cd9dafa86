/*
 * Lazy initializer behind LockOverlayView's landscape ConstraintSet; each invoke returns a new,
 * empty set.
 */
package com.elnonor.applock.kernel.lock

import androidx.constraintlayout.widget.ConstraintSet

internal object ConstraintSetLandSupplier : Function0<ConstraintSet> {
    override fun invoke(): ConstraintSet {
        return ConstraintSet()
    }
}
