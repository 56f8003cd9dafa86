/*
 * Reports screen size in pixels and the display density for sizing UI. Width and height read the
 * default display through WindowManager, preferring the real full size. They fall back to the
 * resource display metrics when the window service is not a WindowManager.
 */
package app.device

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager

object ScreenUtil {

    fun getScreenWidth(ctx: Context): Int {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        return if (wm != null) {
            val p = Point()
            // getRealSize, from API 17, includes system decoration such as the navigation bar;
            // getSize excludes it, so results can differ by version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.defaultDisplay.getRealSize(p)
            } else {
                wm.defaultDisplay.getSize(p)
            }
            p.x
        } else {
            ctx.resources.displayMetrics.widthPixels
        }
    }

    fun getScreenHeight(ctx: Context): Int {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        return if (wm != null) {
            val p = Point()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.defaultDisplay.getRealSize(p);
            } else {
                wm.defaultDisplay.getSize(p);
            }
            p.y
        } else {
            ctx.resources.displayMetrics.heightPixels
        }
    }

    /**
     * @param ctx Context the context to access related resources
     * @return The logical density of the display.
     */
    fun getDensity(ctx: Context): Float {
        // Pixels per dp; for example, at 2.625 a 1080 px width is about 411 dp.
        return ctx.resources.displayMetrics.density
    }
}
