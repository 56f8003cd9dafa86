/*
 * Function that returns a new, empty ConstraintSet on every invoke and keeps no state between
 * calls.
 */
package com.elnonor.applock.kernel.lock

import androidx.constraintlayout.widget.ConstraintSet

internal object ConstraintSetSupplier2 : Function0<ConstraintSet> {
    override fun invoke(): ConstraintSet {
        return ConstraintSet()
    }
}
