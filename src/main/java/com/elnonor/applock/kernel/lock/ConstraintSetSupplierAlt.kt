/*
 * Singleton factory that returns a new, empty ConstraintSet on every call.
 */
package com.elnonor.applock.kernel.lock

import androidx.constraintlayout.widget.ConstraintSet

internal object ConstraintSetSupplierAlt : () -> ConstraintSet {
    override fun invoke(): ConstraintSet = ConstraintSet()
}
