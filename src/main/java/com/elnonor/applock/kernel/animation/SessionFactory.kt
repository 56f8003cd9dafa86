package com.elnonor.applock.kernel.animation

import android.content.res.Resources

/**
 * Builds LiveThemeData from the given theme resources and package each time it is
 * called.
 */
internal class SessionFactory(private val themeRes: Resources, private val themePkg: String) : () -> LiveThemeData {

    override fun invoke(): LiveThemeData {
        return LiveThemeData(themeRes, themePkg)
    }

}
