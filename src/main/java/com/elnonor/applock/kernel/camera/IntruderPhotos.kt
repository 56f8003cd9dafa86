/*
 * Turns raw camera JPEG bytes into small intruder photos. Bytes come in through decodeAndSave or
 * saveWithExif and are decoded at a reduced sample size by decodeSampled. The image is then shrunk
 * so its shorter side is at most 480 pixels, rotated, and written as a quality-90 JPEG to a path
 * from newPhotoPath under the app's private "Invader" folder. Records of those photos live in
 * IntruderStore, and the delete methods here remove both the file and its record. exportToGallery
 * copies a stored photo into the public Pictures folder and asks the media scanner to index it.
 */
package com.elnonor.applock.kernel.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.widget.ImageView
import androidx.annotation.WorkerThread
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe
import app.android.extensions.safeClose
import app.imageloader.ImageManager
import app.io.FileHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.LockPrefs
import image.cache.BitmapSaver
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object IntruderPhotos {

    private fun getInvaderTmpDir(ctx: Context): String {
        return ctx.filesDir.absolutePath + File.separator + "Invader"
    }

    /**
     * Picks CapturerApi21 on API level 21 and above, and FrontCameraCapture below it.
     */
    fun createCapturer(ctx: Context): CameraCapture {
        return if (Build.VERSION.SDK_INT >= 21) CapturerApi21(ctx)
        else FrontCameraCapture(ctx)
    }

    /**
     * The name is the current time in milliseconds, so two calls in the same millisecond return
     * the same path; the folder itself is not created here.
     */
    fun newPhotoPath(ctx: Context): String {
        val name = System.currentTimeMillis().toString() + ".jpg"
        return getInvaderTmpDir(ctx) + File.separator + name
    }

    /**
     * The rotation is negated before it reaches rotateAndScale. A decode failure, or an
     * OutOfMemoryError inside rotateAndScale, makes the method return without writing anything;
     * other exceptions are printed and swallowed.
     */
    @WorkerThread
    fun decodeAndSave(ctx: Context, data: ByteArray, savePath: String, rotation: Int) {
        try {
            val bitmap = decodeForScreen(ctx, data) ?: return
            val scaled = rotateAndScale(bitmap, -rotation) ?: return
            // The source bitmap is recycled only after the scaled copy exists, since createBitmap
            // reads its pixels from it.
            bitmap.recycle()
            BitmapSaver.saveBitmap(savePath, scaled, 90, Bitmap.CompressFormat.JPEG)
            scaled.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The image is written to a temp file first so its EXIF orientation can be read.
    @WorkerThread
    fun saveWithExif(ctx: Context, bytes: ByteArray, savePath: String) {
        // Stays 0 if the EXIF read fails, so the photo is then saved unrotated.
        var degree = 0
        val cacheDir = ctx.cacheDir
        val tmpFile = File(cacheDir.path, "temp.jpg")
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(tmpFile)
            fos.write(bytes)
            fos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            // Deleting on a write failure makes the exists check below return early instead of
            // reading a partial file.
            tmpFile.delete()
        } finally {
            if (fos != null) fos.safeClose()
        }
        if (!tmpFile.exists()) return

        try {
            val exif = ExifInterface(tmpFile.absolutePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            degree = exifToDegrees(orientation)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // The temp file is needed only for EXIF; decoding below uses the original bytes.
        tmpFile.delete()
        val bitmap = decodeForScreen(ctx, bytes) ?: return
        saveScaled(bitmap, savePath, degree)
    }

    /**
     * Unlike rotateAndScale, this applies the EXIF angle as given and does not force portrait;
     * OutOfMemoryError is caught here because scaleAndRotate does not catch it.
     */
    @WorkerThread
    private fun saveScaled(bitmap: Bitmap, savePath: String, rotation: Int) {
        try {
            val scaled = scaleAndRotate(bitmap, rotation)
            BitmapSaver.saveBitmap(savePath, scaled, 90, Bitmap.CompressFormat.JPEG)
            bitmap.recycle()
            scaled.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
    }

    /**
     * True only when invader protection is on and at least one stored record is still unread; with
     * popupNotice set, it also broadcasts the intruder-mode action before returning true.
     */
    fun isIntruderEnabled(ctx: Context, popupNotice: Boolean = false): Boolean {
        if (!LockPrefs.isInvaderProtectionActive(ctx)) return false
        if (IntruderStore.getUnchecked() != null) {
            if (popupNotice) {
                BroadcastSender.sendAction("com.elnonor.applock.ACTION_INTRUDER_MODE_CHANGED")
            }
            return true
        }
        return false
    }

    /**
     * Runs on the calling thread. The file is named after the record's time, so two records with
     * equal time write the same file. It is saved at quality 100, then passed to the media scanner
     * so the gallery lists it.
     */
    fun exportToGallery(ctx: Context, intruder: MediaItem) {
        val savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath +
            File.separator + intruder.time + ".jpg"
        val bitmap = BitmapFactory.decodeFile(intruder.path)
        BitmapSaver.saveBitmap(savePath, bitmap, 100, Bitmap.CompressFormat.JPEG)
        MediaScannerConnection.scanFile(ctx, arrayOf(savePath), null, null)
    }

    /**
     * Runs exportToGallery as the background task and calls doFinish from the post-execute
     * callback, so doFinish follows the export.
     */
    fun saveIntruderAsync(ctx: Context, intruder: MediaItem, doFinish: () -> Unit) {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            exportToGallery(ctx, intruder)
            true
        }
        task.setPostExecuteCallback { doFinish() }
        task.executeSafe()
    }

    fun loadAppIcon(view: ImageView, pkg: String) {
        val request = ImageManager.createRequest(view.context)
        request.loadResource(pkg)
        request.setMemoryCache(false)
        request.into(view)
    }

    /**
     * An empty path does nothing. The record is removed right away on the calling thread, while
     * the file is deleted in a background task that may finish later.
     */
    fun deleteFile(path: String) {
        if (path.isEmpty()) return
        val task = SafeAsyncTask<Any, Any, Unit>()
        task.setBackgroundTask { FileHelper.deleteFile(path) }
        task.executeSafe()
        IntruderStore.deleteByPath(path)
    }

    fun deleteAllFiles(list: List<MediaItem>, doFinish: () -> Unit) {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            for (i in list) {
                val f = File(i.path)
                // The result of delete is ignored, so a file that cannot be removed is skipped
                // silently.
                f.delete()
            }
            true
        }
        task.setPostExecuteCallback { doFinish() }
        task.executeSafe()
        // Empties the whole table as soon as the task starts, not just the rows for the given
        // list.
        IntruderStore.deleteAll()
    }

    /**
     * Rotation is applied before scaling. Example: 1080x1920 is portrait, so ratio = 480/1080 ≈
     * 0.444 and the result is about 480x853. A 320x240 image has a shorter side of 240, which is
     * not above 480, so ratio is 1 and only the rotation applies.
     */
    private fun scaleAndRotate(bitmap: Bitmap, rotation: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val matrix = Matrix()
        val maxTarget = 480
        val ratio: Float = if (w < h) {
            val target = if (w > maxTarget) maxTarget else w
            target.toFloat() / w
        } else {
            val target = if (h > maxTarget) maxTarget else h
            target.toFloat() / h
        }
        if (rotation != 0) matrix.postRotate(rotation.toFloat())
        matrix.postScale(ratio, ratio)
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
    }

    // Scales the shorter side down to at most 480 and turns landscape results upright.
    private fun rotateAndScale(bitmap: Bitmap, rotation: Int): Bitmap? {
        try {
            val w = bitmap.width
            val h = bitmap.height
            val matrix = Matrix()
            val maxTarget = 480
            val ratio: Float = if (w < h) {
                val target = if (w > maxTarget) maxTarget else w
                target.toFloat() / w
            } else {
                val target = if (h > maxTarget) maxTarget else h
                target.toFloat() / h
            }
            matrix.postRotate(rotation.toFloat())
            matrix.postScale(ratio, ratio)
            var result = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
            // Example: a 1920x1080 frame with rotation 0 scales to about 853x480, which is wider
            // than tall, so it is turned 90 degrees to 480x853; a square result is turned too.
            if (result.width >= result.height) {
                val rot = Matrix()
                rot.postRotate(90f)
                result = Bitmap.createBitmap(result, 0, 0, result.width, result.height, rot, true)
            }
            return result
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Mirrored and transposed orientations fall through to 0.
     */
    private fun exifToDegrees(orientation: Int): Int = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

    // A zero width leaves the sample size bound by the height alone.
    private fun decodeForScreen(context: Context, data: ByteArray): Bitmap? {
        var maxWidth = context.resources.displayMetrics.widthPixels
        var maxHeight = context.resources.displayMetrics.heightPixels
        val maxTarget = 480
        // When the screen is wider than 480 pixels, the width bound drops to 0 and the height
        // bound stays the screen height.
        if (maxWidth > maxTarget) {
            val ratio: Float = maxTarget.toFloat() / maxTarget.toFloat()
            maxWidth = 0
            maxHeight = (maxHeight.toFloat() * ratio).toInt()
        }
        return decodeSampled(data, maxWidth, maxHeight)
    }

    private fun decodeSampled(data: ByteArray, w: Int, h: Int): Bitmap? {
        try {
            val options = BitmapFactory.Options()
            // The first pass only fills outWidth and outHeight, so the sample size can be chosen
            // before any pixels are allocated.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
            options.inSampleSize = calculateSampleSize(options, w, h)
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeByteArray(data, 0, data.size, options)
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Doubles a power-of-two sample size while both halved dimensions, divided by it, still exceed
     * their bounds. Example: outHeight 4000 with h 800 and w 0 gives halfH 2000; 2000 > 800 makes
     * size 2, 1000 > 800 makes size 4, and 500 stops the loop, so the result is 4. A width bound
     * of 0 keeps holding as long as halfW / size stays above 0.
     */
    private fun calculateSampleSize(options: BitmapFactory.Options, w: Int, h: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var size = 1
        if (height > h || width > w) {
            val halfH = height / 2
            val halfW = width / 2
            while (halfH / size > h && halfW / size > w) {
                size *= 2
            }
        }
        return size
    }
}
