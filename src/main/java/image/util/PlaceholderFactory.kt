package image.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources

/** Override sizes and placeholder drawables for image requests. */
object PlaceholderFactory {
    /** Both sides set (> 0): the request can skip measuring its target. */
    fun isValidSize(width: Int, height: Int): Boolean = width > 0 && height > 0

    fun createPlaceholder(ctx: Context, id: Int): Drawable? = try {
        AppCompatResources.getDrawable(ctx, id)
    } catch (e: Exception) {
        null
    }
}
