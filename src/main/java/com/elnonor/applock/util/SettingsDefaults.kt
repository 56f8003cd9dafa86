/*
 * Returns fixed defaults whatever the Context: radius 8.0f, count 2, mode 0, plus a default
 * string.
 */
package com.elnonor.applock.util

import android.content.Context

object SettingsDefaults {
    fun getDefaultString(ctx: Context): String {
        return ""
    }

    public fun getDefaultRadius(ctx: Context): Float {
        return 8.0f
    }

    public fun getDefaultCount(ctx: Context): Int {
        return 2
    }

    fun getDefaultMode(ctx: Context): Int {
        return 0
    }
}
