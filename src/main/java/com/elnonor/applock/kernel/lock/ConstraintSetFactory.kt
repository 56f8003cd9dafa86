/*
 * A factory lambda that returns a new, empty ConstraintSet on each call.
 */
package com.elnonor.applock.kernel.lock

import androidx.constraintlayout.widget.ConstraintSet

internal val createConstraintSet: () -> ConstraintSet = { ConstraintSet() }
