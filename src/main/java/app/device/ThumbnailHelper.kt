/*
 * Links media files to thumbnail entries in the MediaStore thumbnail tables, with separate paths
 * for images and videos. A file path is first resolved to its media _ID, that id is used to look
 * up a registered thumbnail path, and if none exists getThumbnailPath can register a new path for
 * it. Lookups return an empty string when nothing is found or the query throws, while inserts
 * report failures only by printing the stack trace.
 */
package app.device

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore

object ThumbnailHelper {
    /**
     * Matches the DATA column exactly against path in the video or image table and takes the first
     * row's _ID as a decimal string, so 42 becomes "42"; with no row the result stays empty.
     */
    fun findMediaId(ctx: Context, path: String, isVideo: Boolean): String {
        var id = ""
        try {
            val uri = if (isVideo)
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI

            val selectionArgs = arrayOf(path)

            val projection = arrayOf(MediaStore.MediaColumns._ID)

            val where = MediaStore.MediaColumns.DATA + " = ?"

            val cursor = ctx.contentResolver.query(uri, projection, where, selectionArgs, null)

            if (cursor != null && cursor.moveToFirst()) {

                id = cursor.getLong(0).toString()

            }

            cursor?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return id
    }

    /**
     * Inserts a thumbnail row tying imageId to thumbPath; the URI returned by insert is discarded.
     */
    fun insertImageThumbnail(ctx: Context, imageId: String, thumbPath: String) {
        try {
            val values = ContentValues()

            values.put(MediaStore.Images.Thumbnails.IMAGE_ID, imageId)

            values.put(MediaStore.Images.ImageColumns.DATA, thumbPath)

            ctx.contentResolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the DATA column of the first thumbnail row whose IMAGE_ID equals imageId, with a
     * null column read as empty.
     */
    fun getImageThumbnailPath(ctx: Context, imageId: String): String {
        var path = ""
        val where = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?"

        try {
            val cursor = ctx.contentResolver.query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.ImageColumns.DATA),
                    where,

                    arrayOf(imageId),

                    null)

            if (cursor != null && cursor.moveToFirst()) {

                path = cursor.getString(0) ?: ""

            }

            cursor?.close()
        } catch (e: Throwable) {
        }
        return path
    }

    /**
     * Video counterpart of insertImageThumbnail, keyed by VIDEO_ID.
     */
    fun insertVideoThumbnail(ctx: Context, videoId: String, thumbPath: String) {
        try {
            val values = ContentValues()

            values.put(MediaStore.Video.Thumbnails.VIDEO_ID, videoId)

            values.put(MediaStore.Video.VideoColumns.DATA, thumbPath)

            ctx.contentResolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Video counterpart of getImageThumbnailPath, matched on VIDEO_ID.
     */
    fun getVideoThumbnailPath(ctx: Context, videoId: String): String {
        var path = ""
        val where = MediaStore.Video.Thumbnails.VIDEO_ID + " = ?"

        try {
            val cursor = ctx.contentResolver.query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Video.VideoColumns.DATA),

                    where,

                    arrayOf(videoId),

                    null)

            if (cursor != null && cursor.moveToFirst()) {

                path = cursor.getString(0) ?: ""

            }

            cursor?.close()
        } catch (e: Throwable) {
        }
        return path
    }

    /**
     * An already registered thumbnail path is returned as is; passing skipCheck true makes this a
     * pure lookup that never inserts.
     */
    fun getThumbnailPath(ctx: Context, path: String, isVideo: Boolean = false, skipCheck: Boolean = false): String {
        val id = findMediaId(ctx, path, isVideo)
        val thumbPath = if (isVideo)
            ThumbnailHelper.getVideoThumbnailPath(ctx, id)
        else
            ThumbnailHelper.getImageThumbnailPath(ctx, id)

        // With a media id found, no registered thumbnail and skipCheck false, a row is inserted pointing at a new
        // "<millis>.jpg" path in the thumbnail directory. Only the row is created; no image data
        // is written here.
        if (!skipCheck && thumbPath.length <= 0 && id.isNotEmpty()) {
            // For a currentTimeMillis of 12345 this gives the thumbnail directory followed by
            // 12345.jpg; two calls within the same millisecond build the same path.
            val newPath = DisplayUtils.getThumbnailDirectory() + System.currentTimeMillis() + ".jpg"

            if (isVideo)
                ThumbnailHelper.insertVideoThumbnail(ctx, id, newPath)
            else
                ThumbnailHelper.insertImageThumbnail(ctx, id, newPath)

            return newPath
        }

        return thumbPath
    }
}
