/*
 * Returns a new, empty ConstraintSet each time it is invoked as a function.
 */
package com.elnonor.applock.kernel.animation

import androidx.constraintlayout.widget.ConstraintSet

internal object ConstraintSetFactory : () -> ConstraintSet {
  override fun invoke() = ConstraintSet()
}
