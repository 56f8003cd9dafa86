/*
 * Holds one shared factory, reachable only through instance, that returns a new empty
 * ConstraintSet on every invocation.
 */
package com.elnonor.applock.kernel.animation

import androidx.constraintlayout.widget.ConstraintSet

internal class PortConstraintFactory2 private constructor() : () -> ConstraintSet {
    override fun invoke(): ConstraintSet = ConstraintSet()
    companion object { @JvmField val instance = PortConstraintFactory2() }
}
