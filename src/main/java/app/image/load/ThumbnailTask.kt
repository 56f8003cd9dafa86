/*
 * Produces a thumbnail for a ThumbnailModel. A stored thumbnail file is decoded first; failing
 * that, one is made from the source, saved as JPEG to thumbPath and delivered. Images get the
 * source file's EXIF rotation applied, but videos do not.
 */
package app.image.load

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import app.android.extensions.existFile
import app.device.BitmapUtils
import image.cache.BitmapSaver

class ThumbnailTask(private val model: ThumbnailModel) : BaseImageTask(model.context) {

    override val id: String
        get() = model.id

    override fun decode() {
        val thumbPath = model.thumbPath
        // If the stored file exists but fails to decode, the code falls through and generates a
        // new thumbnail.
        if (existFile(thumbPath)) {
            val bitmap = BitmapUtils.decodeFile(thumbPath, width, height)
            if (bitmap != null) {
                if (model.isVideo()) {
                    deliverBitmap(bitmap)
                } else {
                    deliverBitmapWithRotation(bitmap, model.path)
                }
                return
            }
        }
        if (shouldStop()) {
            return
        }
        // Videos get a frame from ThumbnailUtils; images are decoded at the requested size.
        val result = if (model.isVideo()) {
            ThumbnailUtils.createVideoThumbnail(model.path, 1)
        } else {
            BitmapUtils.decodeFile(model.path, width, height)
        }
        if (result != null) {
            // Store the generated thumbnail for later loads
            if (thumbPath.isNotEmpty()) {
                BitmapSaver.saveBitmap(thumbPath, result, Bitmap.CompressFormat.JPEG)
            }
            if (model.isVideo()) {
                deliverBitmap(result)
            } else {
                deliverBitmapWithRotation(result, model.path)
            }
        }
    }
}
