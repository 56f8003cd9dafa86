package app.image.loader.load

import android.content.Context
import android.media.ThumbnailUtils
import app.device.BitmapUtils
import app.image.load.BaseImageTask
import app.image.load.TypedMediaModel

/** Decodes the preview of a vault item: a frame for a video, the sampled image otherwise. */
class TypedMediaTask(ctx: Context, private val model: TypedMediaModel) : BaseImageTask(ctx) {

    override val id: String
        get() = model.id

    override fun decode() {
        if (model.isVideo()) {
            ThumbnailUtils.createVideoThumbnail(model.path, 1)?.let { deliverBitmap(it) }
            return
        }
        BitmapUtils.decodeFile(model.path, width, height)?.let { deliverBitmapWithRotation(it, model.path) }
    }
}
