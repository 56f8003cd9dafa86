/*
 * Reports whether the device has a rear-facing camera, and the current display rotation in
 * degrees.
 */
package app.device

import android.content.Context
import android.content.pm.PackageManager
import android.view.Surface
import android.view.WindowManager

object DeviceUtils
{
    fun hasCamera(ctx: Context):Boolean=
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

    fun getDisplayRotation(ctx: Context): Int {
        // If there is no WindowManager or display, the rotation falls back to ROTATION_0, which
        // returns 0.
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        val rot = wm?.defaultDisplay?.rotation ?: Surface.ROTATION_0
        return when (rot) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }
}
