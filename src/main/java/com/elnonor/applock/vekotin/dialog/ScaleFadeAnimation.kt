/*
 * Defines an item entrance animation for the adapter library in which each view shrinks from 1.3
 * times its size while fading in.
 */
package com.elnonor.applock.vekotin.dialog

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.chad.library.adapter.base.animation.BaseAnimation

class ScaleFadeAnimation : BaseAnimation {
    override fun animators(view: View): Array<Animator> {
        val scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", 1.3f, 1.0f)
        val scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 1.3f, 1.0f)
        val alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)

        scaleYAnim.setDuration(350)
        scaleXAnim.setDuration(350)
        alphaAnim.setDuration(350)

        // Only the two scale animators decelerate; alpha keeps its default timing, and all three
        // run for 350 ms.
        scaleYAnim.setInterpolator(DecelerateInterpolator())
        scaleXAnim.setInterpolator(DecelerateInterpolator())

        return arrayOf(scaleYAnim, scaleXAnim, alphaAnim)
    }
}
