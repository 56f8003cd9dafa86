/*
 * Loads an app's icon, or one activity's icon when a class name is given, and hands it to the
 * caching and delivery path in BaseImageTask.
 */
package app.image.load

import android.content.Context
import app.device.DisplayUtils

class AppIconTask(ctx: Context, private val model: ComponentKey) : BaseImageTask(ctx) {

    override val id: String
        get() = model.id

    override fun decode() {
        // An empty class name selects the package icon. A null bitmap delivers nothing, so the
        // callback is not called.
        if (model.className.isEmpty()) {
            val bitmap = DisplayUtils.getAppIconBitmapAuto(context, model.packageName)
            if (bitmap != null) {
                deliverBitmap(bitmap)
            }
            return
        }
        DisplayUtils.getActivityIconBitmap(context, model.packageName, model.className)?.let { deliverBitmap(it) }
    }
}
