/*
 * Supplies the pattern line width in pixels, reading it from the view's context on every call.
 */
package com.elnonor.applock.kernel.animation

import app.android.extensions.getPixelSize
import com.elnonor.applock.R

internal class DimensionProvider(private val view: PatternLockView) : () -> kotlin.Int {
    // pixel size of a dimension resource
    override fun invoke(): kotlin.Int =
        view.context.getPixelSize(R.dimen.pattern_line_width)
}
