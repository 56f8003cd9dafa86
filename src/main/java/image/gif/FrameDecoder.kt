package image.gif

import android.graphics.Bitmap
import com.bumptech.glide.gifdecoder.GifDecoder

/** Hands the gif decoder fresh frame bitmaps and work buffers; released bitmaps are recycled. */
class FrameDecoder : GifDecoder.BitmapProvider {
    override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap =
        Bitmap.createBitmap(width, height, config)

    override fun release(bitmap: Bitmap) {
        bitmap.recycle()
    }

    override fun obtainByteArray(size: Int): ByteArray = ByteArray(size)

    override fun release(bytes: ByteArray) {}

    override fun obtainIntArray(size: Int): IntArray = IntArray(size)

    override fun release(array: IntArray) {}
}
