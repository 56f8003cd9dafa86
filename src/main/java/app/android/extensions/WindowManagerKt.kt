package app.android.extensions

import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowManager

/** 添加 view */
internal fun WindowManager.addViewSafe(
    view: View,
    params: WindowManager.LayoutParams
): Boolean {
    return try {
        addView(view, params)
        true
    } catch (th: Throwable) {
        try {
            // Retries once as a toast window; the result is true if this retry succeeds.
            params.type = WindowManager.LayoutParams.TYPE_TOAST
            addView(view, params)
            true
        } catch (ddTh: Throwable) {
            // pass
            false
        }
    }
}

/** 获取兼容的 display */
internal val WindowManager.displayCompat: Point get() = Point().also {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        // Real size includes system bars; the older call excludes them.
        defaultDisplay.getRealSize(it)
    } else {
        defaultDisplay.getSize(it)
    }
}
