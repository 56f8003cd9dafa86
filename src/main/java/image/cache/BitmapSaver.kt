/*
 * Compresses a bitmap into a file at a given path, creating missing parent directories first. On
 * an exception the file is deleted so no half-written image remains, and the stream is closed in
 * finally; errors are logged, not returned.
 */
package image.cache

import android.graphics.Bitmap
import app.android.extensions.FileUtils
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.JvmStatic

object BitmapSaver {

    @JvmStatic
    fun saveBitmap(savePath: String, bitmap: Bitmap, format: Bitmap.CompressFormat) {
        var file: File? = null
        var fos: FileOutputStream? = null
        try {
            file = File(savePath)
            FileUtils.mkdirsParent(file)

            fos = FileOutputStream(file)
            // This overload fixes quality: 80 for JPEG, 100 for every other format.
            if (format == Bitmap.CompressFormat.JPEG)
                bitmap.compress(format, 80, fos)
            else
                bitmap.compress(format, 100, fos)

            fos.flush()

        } catch (e: Exception) {
            e.printStackTrace()
            file?.delete()

        } finally {
            closeQuietly(fos)
        }
    }

    @JvmStatic
    fun saveBitmap(savePath: String, bitmap: Bitmap, quality: Int, format: Bitmap.CompressFormat) {
        var file: File? = null
        var fos: FileOutputStream? = null
        try {
            file = File(savePath)
            FileUtils.mkdirsParent(file)

            fos = FileOutputStream(file)
            bitmap.compress(format, quality, fos)

            fos.flush()

        } catch (e: Exception) {
            e.printStackTrace()
            file?.delete()

        } finally {
            closeQuietly(fos)
        }
    }

    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
