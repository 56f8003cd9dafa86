/*
 * Decodes the model's file at the requested width and height on the pool thread and delivers it; a
 * null decode delivers nothing.
 */
package app.image.load

import android.content.Context
import app.device.BitmapUtils

class BitmapTask(ctx: Context, private val model: MediaModel) : BaseImageTask(ctx) {

    override val id: String
        get() = model.id

    override fun decode() {
        BitmapUtils.decodeFile(model.path, this.width, this.height)?.let { deliverBitmap(it) }
    }
}
