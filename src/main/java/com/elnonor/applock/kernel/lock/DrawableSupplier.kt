/*
 * Returns the theme drawable for the owner lock view's context, looked up again on each
 * invocation.
 */
package com.elnonor.applock.kernel.lock

import android.graphics.drawable.Drawable
import com.elnonor.applock.util.ThemeHelper

internal class DrawableSupplier(private val owner: BaseLockView) : () -> Drawable? {

    override fun invoke() = ThemeHelper.getThemeDrawable(owner.context, false)

}
