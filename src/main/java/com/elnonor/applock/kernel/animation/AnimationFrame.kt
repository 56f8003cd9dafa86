/*
 * Holds one animation frame, its image path and display duration.
 */
package com.elnonor.applock.kernel.animation

class AnimationFrame {
    var path: String = ""
    var duration: Long = 0L
}
