/*
 * Drawing and clearing contract that every PatternPresenter must implement.
 */
package com.elnonor.applock.kernel.lock

import android.graphics.Canvas

interface PatternRenderer {
    fun drawPattern(canvas: Canvas)

    fun clearPattern()
}
