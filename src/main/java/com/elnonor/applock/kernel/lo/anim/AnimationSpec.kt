/*
 * Holds one parsed animation: its duration, frame count for layer delays, grid size, timing curve
 * points and per-cell layers.
 */
package com.elnonor.applock.kernel.lo.anim

import android.view.animation.Interpolator
import androidx.core.view.animation.PathInterpolatorCompat

class AnimationSpec {
    var duration = 0L
    var frames = 0
    var rows = 0
    var columns = 0
    var controlX1 = 0F
    var controlY1 = 0F
    var controlX2 = 0F
    var controlY2 = 0F
    val layers: ArrayList<Layer> by lazy {
        ArrayList<Layer>()
    }

    fun setWidth(width: Int) {

    }

    fun setHeight(height: Int) {

    }

    /**
     * Builds a cubic Bézier timing curve from (0,0) to (1,1) through the two control points.
     */
    fun createInterpolator(): Interpolator {
        return PathInterpolatorCompat.create(
            controlX1,
            controlY1,
            controlX2,
            controlY2
        )
    }
}
