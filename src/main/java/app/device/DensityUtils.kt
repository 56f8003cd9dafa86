/*
 * Converts dp to pixels using the display density, rounding half up.
 */
package app.device

import android.content.Context

object DensityUtils
{
    fun dpToPx(ctx: Context, dp: Float):Int=
            (dp*ctx.resources.displayMetrics.density+0.5f).toInt()
}
