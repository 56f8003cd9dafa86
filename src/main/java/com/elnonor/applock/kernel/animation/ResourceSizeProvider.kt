/*
 * Returns the pixel size of the phone_full_one dimension, read from the owner view's context on
 * every call.
 */
package com.elnonor.applock.kernel.animation

import app.android.extensions.getPixelSize
import com.elnonor.applock.R

internal class ResourceSizeProvider(private val owner: ThemedLockView) : () -> Int {

    override fun invoke(): Int {
        return getSize()
    }

    private fun getSize() : Int {
        return owner.context.getPixelSize(R.dimen.phone_full_one)
    }
}
