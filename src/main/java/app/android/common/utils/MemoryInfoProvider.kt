package app.android.common.utils

import android.app.ActivityManager
import android.content.Context

object MemoryInfoProvider {
    /** The system's current memory info, or null when it cannot be read. */
    fun getMemoryInfo(ctx: Context): ActivityManager.MemoryInfo? {
        return try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        } catch (e: Throwable) {
            null
        }
    }
}
