/*
 * Reads JPEG, PNG and GIF images from the MediaStore, grouped by bucket. getBuckets lists bucket
 * names and ids, then calls countBucketImages for each bucket's size and getImagesInBucket with
 * limit 1 for its cover. getImagesInBucket sorts by date taken, falling back to modified time,
 * maps rows through readImageFromCursor, and deletes store rows whose files fail existFileX.
 * Queries branch on SDK level: Q and later call ContentResolver.query, and older versions call
 * MediaStore.Images.Media.query. Most failures are caught and give empty lists, zero counts or an
 * empty path.
 */
package com.elnonor.applock.kernel.media

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.android.extensions.existFileX
import app.io.FileHelper
import com.elnonor.applock.kernel.album.MediaItem

object ImageStore {

    private val IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    /**
     * These three types fill the three "?" in every "in (?, ?, ?)" selection, so adding a type
     * also needs another placeholder.
     */
    private val MIME_TYPES = arrayOf("image/jpeg", "image/png", "image/gif")
    /**
     * Index order matters to readImageFromCursor, which reads DATA at 1, DATE_TAKEN at 2,
     * ORIENTATION at 4, MIME_TYPE at 6 and DATE_MODIFIED at 7.
     */
    private val IMAGE_PROJECTION = arrayOf(
        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.MINI_THUMB_MAGIC,
        MediaStore.Images.Media.ORIENTATION,
        MediaStore.Images.Media.TITLE,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DATE_MODIFIED
    )
    /**
     * Cursors queried with this same array can be passed to readImageFromCursor.
     */
    val projection get() = IMAGE_PROJECTION

    /**
     * Builds one ImageBucket per returned row, and each bucket costs two more queries, one for the
     * count and one for the cover; an error partway through keeps the buckets already read.
     */
    fun getBuckets(ctx: Context): List<ImageBucket> {
        val list = mutableListOf<ImageBucket>()
        val uri = IMAGE_URI.buildUpon().appendQueryParameter("distinct", "true").build()
        val projection = arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID)
        val selection = "(" + MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?))"
        var cursor: Cursor? = null
        try {
            cursor = queryImages(ctx, uri, projection, selection, MIME_TYPES, null)
            while (cursor != null && cursor.moveToNext()) {
                val b = ImageBucket()
                // The projection above puts BUCKET_ID at index 1 and the display name at index 0.
                b.bucketId = cursor.getString(1) ?: ""
                b.displayName = cursor.getString(0) ?: ""
                b.selected = false
                b.imageCount = countBucketImages(ctx, b.bucketId)
                // newest image of the bucket is its cover
                val cs = getImagesInBucket(ctx, b.bucketId, b.displayName, 1)
                // A bucket with no existing image keeps a default MediaItem as its cover.
                if (cs.isNotEmpty()) {
                    b.cover = cs[0]
                }
                list += b
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        cursor?.close()
        return list
    }


    /**
     * Both variants apply the same MIME and bucket filter and return 0 on any error.
     */
    fun countBucketImages(ctx: Context, bucketId: String): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) countBucketImagesQuery(ctx, bucketId) else countBucketImagesLegacy(ctx, bucketId)


    fun countBucketImagesLegacy(ctx: Context, bucketId: String): Int {
        val selection = "(${MediaStore.Images.Media.MIME_TYPE} in (?, ?, ?)) AND ${MediaStore.Images.Media.BUCKET_ID} = ?"
        // Appending bucketId fills the fourth placeholder after the three MIME types.
        val selectionArgs = MIME_TYPES + bucketId
        var count = 0
        try {
            // A COUNT(*) projection yields a single row whose first column is the count.
            val cursor = MediaStore.Images.Media.query(ctx.contentResolver, IMAGE_URI, arrayOf("COUNT(*)"), selection, selectionArgs, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
                cursor.close()
            }
        } catch (t: Throwable) {

        }
        return count
    }


    fun countBucketImagesQuery(ctx: Context, bucketId: String): Int {
        val selection = "(${MediaStore.Images.Media.MIME_TYPE} in (?, ?, ?)) AND ${MediaStore.Images.Media.BUCKET_ID} = ?"
        val selectionArgs = MIME_TYPES + bucketId
        var count = 0
        try {
            // A null projection fetches all columns just to read the row count.
            val cursor = ctx.contentResolver.query(IMAGE_URI, null, selection, selectionArgs, null)
            count = cursor?.count ?: 0
            cursor?.close()
        } catch (t: Throwable) {

        }
        return count
    }

    /**
     * Returns the DATA path of the first thumbnail row for imageId, or "" when there is none or
     * the query throws.
     */
    @SuppressLint("Recycle")
    fun getThumbnailPath(ctx: Context, imageId: String): String {
        var path = ""
        val selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?"
        try {
            ctx.contentResolver.query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Thumbnails.DATA),
                selection,
                arrayOf(imageId),
                null
            ).also {
                if (it != null) {
                    if (it.count > 0 && it.moveToFirst()) {
                        path = it.getString(0) ?: ""
                    }
                    it.close()
                }
            }
        } catch (t: Throwable) {
        }
        return path
    }

    /**
     * Returns null when the query throws, after printing the error, so callers must handle a null
     * cursor.
     */
    @SuppressLint("Recycle")
    fun queryImages(
        ctx: Context,
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String?
    ): Cursor? {
        var cursor: Cursor? = null
        try {
            cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ctx.contentResolver.query(uri, projection, selection, selectionArgs, orderBy)
            } else {
                MediaStore.Images.Media.query(ctx.contentResolver, uri, projection, selection, selectionArgs, orderBy)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return cursor
    }

    /**
     * Returns a bucket's images newest first, stopping at limit unless it is -1; each image's
     * name2 is set to the passed name, replacing the parent directory name set by
     * readImageFromCursor.
     */
    fun getImagesInBucket(ctx: Context, bucketId: String, name: String, limit: Int = -1): List<MediaItem> {
        val list = mutableListOf<MediaItem>()
        val selArgs = MIME_TYPES + bucketId
        // Below Q the limit is appended after the sort order, so limit 1 keeps only the newest
        // image; -1, or Q and later, adds nothing and the read loop stops at the limit.
        val limitClause = if (limit == -1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "" else "limit $limit"
        val invalidList = mutableListOf<String>()
        try {
            // The sort key is datetaken when it is non-zero, otherwise DATE_MODIFIED times 1000,
            // so both are in milliseconds; for example, a row with datetaken 0 and modified 5
            // sorts as 5000. Ties break by _ID descending.
            val cursor = queryImages(
                ctx,
                IMAGE_URI,
                IMAGE_PROJECTION,
                "(${MediaStore.Images.Media.MIME_TYPE} in (?, ?, ?)) AND ${MediaStore.Images.Media.BUCKET_ID} = ?",
                selArgs,
                "case ifnull(datetaken,0) when 0 then ${MediaStore.Images.Media.DATE_MODIFIED}*1000 else ${MediaStore.Images.Media.DATE_TAKEN} end DESC , ${MediaStore.Images.Media._ID} DESC $limitClause"
            )
            // The size check enforces the limit on Q and later; missing files do not count toward
            // it, so limit 1 there reads on to the first existing image, while below Q the SQL
            // limit returns only one row.
            while (cursor != null && (limit == -1 || list.size < limit) && cursor.moveToNext()) {
                val image = readImageFromCursor(cursor)
                if (image.path.existFileX()) {
                    image.name2 = name
                    list += image
                } else {
                    invalidList += image.path
                }
            }
            cursor?.close()
        } catch (t: Throwable) {

        }
        // drop media store entries whose files are gone; a failing delete is ignored
        try {
            deleteImagePaths(ctx, invalidList)
        } catch (t: Throwable) {
        }
        return list
    }

    /**
     * Deletes one path at a time; an exception stops the remaining paths and reaches the caller.
     */
    fun deleteImagePaths(ctx: Context, list: List<String>) {
        list.forEach { path ->
            deleteImage(ctx, path)
        }
    }

    fun deleteImage(ctx: Context, path: String): Int {
        // Matches only entries whose stored path equals this exact path.
        val selection = MediaStore.Images.Media.DATA + " = ?"
        return ctx.contentResolver.delete(IMAGE_URI, selection, arrayOf(path))
    }

    fun readImageFromCursor(cursor: Cursor): MediaItem {
        val image = MediaItem()
        image.dbId = cursor.getLong(0).toString()
        image.path = cursor.getString(1) ?: ""
        val d = cursor.getLong(2)
        // fall back to the modified date (seconds) when no date taken is stored
        image.setModifiedTime(if (d == 0L) {
            cursor.getLong(7) * 1000L
        } else d)
        // position and index both take the ORIENTATION column.
        image.position = cursor.getInt(4)
        image.index = image.position
        // Defaults to the parent directory name; getImagesInBucket replaces it with the bucket
        // name.
        image.name2 = FileHelper.getParentDirName(image.path)
        image.mimeType = cursor.getString(6) ?: ""
        // Receives the cursor's current row position.
        image.setMediaKind(cursor.position)
        return image
    }


}
