/*
 * Each call fetches a theme drawable from ThemeHelper, using the lock view's current context and
 * the flag true.
 */
package com.elnonor.applock.kernel.lock

import android.graphics.drawable.Drawable
import com.elnonor.applock.util.ThemeHelper

internal class IconDrawableProvider(private val view: BaseLockView): () -> Drawable? {
    override fun invoke(): Drawable? {
        val context = view.context
        return ThemeHelper.getThemeDrawable( context, true)
    }
}
