package com.elnonor.applock.util

import android.content.Context
import android.content.res.Configuration
import android.view.WindowManager

object ScreenHelper {
    /** Surface.ROTATION_* of the default display (0..3). */
    @Suppress("DEPRECATION")
    fun getRotation(ctx: Context): Int {
        return try {
            (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        } catch (e: Throwable) {
            0
        }
    }

    fun isLandscape(ctx: Context): Boolean =
        ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
