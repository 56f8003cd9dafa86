package com.elnonor.applock.ydin.acc

import android.app.ActivityManager
import android.content.Context

/**
 * Ends the background processes of the given packages.
 */
object ProcessKiller {

    fun killProcesses(ctx: Context, packages: List<String>) {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        for (pkg in packages) {
            try {
                am.killBackgroundProcesses(pkg)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }
}
