/*
 * Holds one grid cell's motion: index selects the cell row-major, position sets its start delay,
 * and each start and end pair is interpolated linearly over the cell's own run.
 */
package com.elnonor.applock.kernel.lo.anim

class Layer {
    var index: Int = 0
    var position: Int = 0
    var width: Float = 0F
    var height: Float = 0F
    var startX: Float = 0F
    var startY: Float = 0F
    var endX: Float = 0F
    var endY: Float = 0F
    var startScaleX: Float = 0F
    var startScaleY: Float = 0F
    var endScaleX: Float = 0F
    var endScaleY: Float = 0F
    var startRotX: Float = 0F
    var startRotY: Float = 0F
    var startRotZ: Float = 0F
    var endRotX: Float = 0F
    var endRotY: Float = 0F
    var endRotZ: Float = 0F
    var startAlpha: Float = 0F
    var endAlpha: Float = 0F
}
