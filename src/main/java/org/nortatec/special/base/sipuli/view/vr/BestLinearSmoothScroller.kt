/*
 * Smooth scroller that scrolls slower per pixel than LinearSmoothScroller and sizes each final
 * move by its straight-line distance.
 */
package org.nortatec.special.base.sipuli.view.vr

import android.util.DisplayMetrics
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class BestLinearSmoothScroller : LinearSmoothScroller {
    private var interpolator: LinearInterpolator? = null

    protected constructor() : super(null)

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // The base value is milliseconds per pixel, so this makes every pixel take four times
        // longer.
        return 4 * super.calculateSpeedPerPixel(displayMetrics)
    }

    override fun onTargetFound(targetView: View, state: RecyclerView.State,
                               action: RecyclerView.SmoothScroller.Action) {
        val dx = calculateDxToMakeVisible(targetView, horizontalSnapPreference)
        val dy = calculateDyToMakeVisible(targetView, verticalSnapPreference)
        // E.g. dx 30 and dy 40 give a distance of 50.
        val distance = Math.sqrt((dx * dx + dy * dy).toDouble()).toInt()
        val time = calculateTimeForDeceleration(distance)
        // No update when no time is needed.
        if (time > 0) {
            action.update(-dx, -dy, time, interpolator)
        }
    }
}
