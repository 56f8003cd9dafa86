package app.device

import android.content.Context
import android.view.View
import android.view.ViewGroup

object ViewUtil {

    /**
     * Measure and lay out the given view.
     * @param layout View
     */
    fun measureLayout(layout: View) {
        // Does nothing unless a layout is pending, so a view that is already laid out keeps its
        // size.
        if (layout.isLayoutRequested) {
            val layoutParams = layout.layoutParams
            val width: Int
            val height: Int
            if (layoutParams != null) {
                // MATCH_PARENT or WRAP_CONTENT are negative values, so those dimensions measure to
                // the view's own wanted size instead of being packed into an EXACTLY spec.
                width = if (layoutParams.width >= 0) View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY)
                    else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                height = if (layoutParams.height >= 0) View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY)
                    else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            } else {
                // Without layout params the view measures to its own wanted size.
                width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            }
            layout.measure(width, height)
            // Places the view at the origin, which is useful for drawing it off-screen.
            layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
        }
    }

    /**
     * Get the dialog width: 350 dp when the shorter screen side is between 381 and 500 dp,
     * otherwise that side minus the margins, reduced to 70% above 500 dp.
     * @param ctx Context
     * @return Int
     */
    fun getDialogWidth(ctx: Context): Int {
        val margin = 8 * 2
        val marginPx = DensityUtils.dpToPx(ctx, margin.toFloat())
        var dialogWidth: Int
        val minWidth = 350
        val maxWidth = 500
        // The shorter side is used so the width does not depend on orientation.
        val screenWidth = Math.min(ScreenUtil.getScreenWidth(ctx), ScreenUtil.getScreenHeight(ctx))
        val density = ScreenUtil.getDensity(ctx)
        // For example, 1080 px at density 3.0 gives 360 dp, which falls in the else branch.
        val dpWidth = Math.ceil(screenWidth / density.toDouble()).toInt()
        // At 381 to 500 dp the dialog is fixed at 350 dp. Below 381 dp, 350 dp plus margins might
        // not fit.
        if (dpWidth in 381..maxWidth) {
            dialogWidth = DensityUtils.dpToPx(ctx, minWidth.toFloat())
        } else {
            // The margin is subtracted twice, once for each side.
            dialogWidth = screenWidth - marginPx * 2
            if (dpWidth > maxWidth) {
                // For example, 1200 px at density 2.0 is 600 dp, giving ceil((1200 - 2 × marginPx)
                // × 0.7).
                dialogWidth = Math.ceil(dialogWidth * 0.7).toInt()
            }
        }
        return dialogWidth
    }

    /**
     * This returns false when the class cannot be loaded or initialized.
     */
    fun isViewGroupClass(clzName: String): Boolean {
        try {
            return ViewGroup::class.java.isAssignableFrom(Class.forName(clzName))
        } catch (ignored: Throwable) {
        }
        return false
    }
}
