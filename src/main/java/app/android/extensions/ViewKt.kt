/*
 * View helpers for backgrounds, bitmap capture, padding, sizing, touch interception and layout
 * callbacks. Tap handling throttles clicks by keeping the last accepted time in a view tag. Size
 * reading falls back on a one-shot global layout listener when the view has no size yet.
 */
package app.android.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import com.elnonor.applock.ViewIds as ResourceIds
import kotlin.math.abs

/** 背景 */
internal fun View.setBackgroundCompat(background: Drawable?) {
    ViewCompat.setBackground(this, background)
}

/** 更新背景颜色 */
internal fun View.setBackgroundColorFilter(@ColorInt color: Int, mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP) {
    // A color of -1 leaves the background unchanged.
    if (color != -1) {
        background.setColorFilter(color, mode)
    }
}

/**
 * 将 view 转换成 bitmap
 */
internal fun View.toBitmap(config: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap? {
    return runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and up the view is drawn straight into a new bitmap of its current size; a
            // zero width or height makes createBitmap throw, which yields null.
            Bitmap.createBitmap(width, height, config).apply {
                draw(Canvas(this))
            }
        } else {
            setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW)

            isDrawingCacheEnabled = true
            // The cache bitmap is copied before the cache is disabled, because disabling it may
            // release the original.
            val bitmap = Bitmap.createBitmap(getDrawingCache(true))
            isDrawingCacheEnabled = false

            bitmap
        }
    }.getOrElse {
        it.printStackTrace()
        null
    }
}

/** 移除从 superview */
internal fun View.removeFromSuperview() {
    (parent as? ViewGroup)?.removeView(this)
}

/** set padding */
internal fun View.setPaddingFast(
    left: Int = paddingLeft,
    top: Int = paddingTop,
    right: Int = paddingRight,
    bottom: Int = paddingBottom
) {
    setPadding(left, top, right, bottom)
}

internal fun View.setOnTapListener(doClick: (View) -> Unit) {
    setOnClickListener {
        val currentClickTime = System.currentTimeMillis()
        // With no stored time the value reads as 0, so the first tap always passes.
        val lastClickTime = getTag(ResourceIds.tag_click_time) as? Long ?: 0L
        val offset = currentClickTime - lastClickTime

        // Taps within 500 ms of the last accepted tap are dropped: if one is accepted at 1000 ms,
        // a tap at 1300 is ignored and a tap at 1500 runs.
        if (abs(offset) >= 500) {
            setTag(ResourceIds.tag_click_time, currentClickTime)
            doClick(it)
        }
    }
}

/** global layout listener */
internal fun View.doOnGlobalLayout(block: () -> Unit) {
    // The listener removes itself on its first call, so block runs once, after the next global
    // layout.
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeGlobalOnLayoutListener(this)
            } else {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
            block()
        }
    })
}

/** [width] > 0 && [height] > 0 时立即执行 [block]，否则在下一次全局布局后执行 */
internal fun View.getSize(block: (width: Int, height: Int) -> Unit) {
    if (width > 0 && height > 0) {
        block(width, height)
        return
    }

    doOnGlobalLayout {
        // Width and height are read again after that layout, so they can still be zero if the view
        // got no size.
        block(width, height)
    }
}

internal fun View.setSize(width: Int = -1, height: Int = -1) {
    val lp = layoutParams

    // -1 means keep that dimension, so MATCH_PARENT, which is also -1, cannot be set through this
    // helper.
    if (width != -1) {
        lp.width = width
    }

    if (height != -1) {
        lp.height = height
    }
    // Assigning layoutParams back makes the view lay out again with the new values.
    layoutParams = lp
}

/**
 * Only the direct parent is asked; if the parent is not a ViewGroup, nothing happens.
 */
internal fun View.requestDisallowIntercept(requestDisallowIntercept: Boolean) {
    (parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(requestDisallowIntercept)
}
