/*
 * Queries the device's video media store: it lists the buckets (folders) that hold videos, each
 * with a count and a cover item, and it lists the items of one bucket newest first. getBuckets
 * drives the main path: for each bucket row it calls countInBucket and then getItemsInBucket with
 * limit 1 to pick the cover. getItemsInBucket turns rows into MediaItem through readItem and keeps
 * only rows whose file passes the existence check. After the cursor is closed, it removes
 * media-store rows for the paths that failed. Errors are caught and give 0, an empty string, null
 * or a shorter list.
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

/**
 * 视频媒体库（MediaStore）的查询工具。
 */
object MediaStoreQuery {

    /**
     * The video collection that the count, list and delete calls use.
     */
    private val videoUri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /**
     * readItem and UriResolver read rows by these positions, so reordering the entries changes
     * which column each field receives.
     */
    val projection = arrayOf(
        MediaStore.Video.Media._ID,              // 0: _id
        MediaStore.Video.Media.DATA,             // 1: path / _data
        MediaStore.Video.Media.DATE_TAKEN,       // 2: datetaken
        MediaStore.Video.Media.TITLE,            // 3: title
        MediaStore.Video.Media.MINI_THUMB_MAGIC, // 4: thumbnail (magic)
        MediaStore.Video.Media.MIME_TYPE,        // 5: mimeType
        MediaStore.Video.Media.DATE_MODIFIED,    // 6: modifiedTime
    )

    /**
     * Returns the first thumbnail file path stored for the video id. It returns an empty string
     * when no row matches, the value is null, or the query throws.
     */
    @SuppressLint("Recycle")
    fun getThumbnailPath(ctx: Context, videoId: String): String {
        var thumbData = ""
        val thumbnailWhere = MediaStore.Video.Thumbnails.VIDEO_ID + " = ?"
        val projection = arrayOf(MediaStore.Images.Thumbnails.DATA)
        try {
            val cursor = ctx.contentResolver.query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                projection, thumbnailWhere, arrayOf(videoId), null
            )
            if (cursor != null) {
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    thumbData = cursor.getString(0) ?: ""
                }
                cursor.close()
            }
        } catch (t: Throwable) { /* ignore */ }
        return thumbData
    }

    /**
     * From Q on, the count is the number of rows returned. Before Q, a COUNT(*) column is
     * requested through the older query helper.
     */
    fun countInBucket(ctx: Context, bucketId: String): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            countVideosInBucket(ctx, bucketId)
        else
            countImagesInBucket(ctx, bucketId)
    }

    fun countImagesInBucket(ctx: Context, bucketId: String): Int {
        var count = 0
        val args = arrayOf(bucketId)
        try {
            // A COUNT(*) projection yields one row with the total in column 0. A null cursor or an
            // exception leaves the count at 0.
            val cursor = MediaStore.Images.Media.query(
                ctx.contentResolver, videoUri, arrayOf("COUNT(*)"),
                MediaStore.Video.Media.BUCKET_ID + " = ?", args, null
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) count = cursor.getInt(0)
                cursor.close()
            }
        } catch (t: Throwable) { /* ignore */ }
        return count
    }

    fun countVideosInBucket(ctx: Context, bucketId: String): Int {
        var count = 0
        val args = arrayOf(bucketId)
        try {
            // A null projection fetches every column only so the rows can be counted.
            val cursor = ctx.contentResolver.query(
                videoUri, null,
                MediaStore.Video.Media.BUCKET_ID + " = ?", args, null
            )
            if (cursor != null) count = cursor.count
            cursor?.close()
        } catch (t: Throwable) { /* ignore */ }
        return count
    }

    /**
     * Uses ContentResolver.query from Q on and MediaStore.Images.Media.query before Q. Any
     * throwable is printed and gives null, so every caller must handle a null cursor.
     */
    @SuppressLint("Recycle")
    fun queryMedia(
        ctx: Context, uri: Uri,
        projection: Array<String>?, where: String?,
        args: Array<String>?, orderBy: String?
    ): Cursor? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ctx.contentResolver.query(uri, projection, where, args, orderBy)
            else
                MediaStore.Images.Media.query(
                    ctx.contentResolver, uri, projection, where, args, orderBy
                )
        } catch (t: Throwable) {
            t.printStackTrace(); null
        }
    }

    /** 列出当前设备上所有有视频的"文件夹"（bucket） */
    fun getBuckets(ctx: Context): List<ImageBucket> {
        val buckets = ArrayList<ImageBucket>()
        // Adds distinct=true to the URI so the provider can return each bucket name/id pair once
        // instead of once per video.
        val uri = videoUri.buildUpon()
            .appendQueryParameter("distinct", "true").build()
        val proj = arrayOf(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID)

        var cursor: Cursor? = null
        try {
            cursor = queryMedia(ctx, uri, proj, null, null, null)
            while (cursor != null && cursor.moveToNext()) {
                val bucket = ImageBucket()
                bucket.bucketId    = cursor.getString(1) ?: ""
                bucket.displayName = cursor.getString(0) ?: ""
                bucket.selected    = true
                // Each bucket costs one count query plus a one-item listing. The cover is the
                // newest video that passes the file check, and that listing may also delete stale
                // rows.
                bucket.imageCount  = countInBucket(ctx, bucket.bucketId)
                val cover = getItemsInBucket(ctx, bucket.bucketId, bucket.displayName, 1)
                if (cover.isNotEmpty()) bucket.cover = cover[0]
                buckets.add(bucket)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // Closed outside the try, so the cursor is also released when building a bucket throws.
        cursor?.close()
        return buckets
    }

    /**
     * 列出某个 bucket 下的视频；物理文件不存在的项不返回，并从媒体库中删除。
     *
     * @param name 写到 MediaItem.name2
     * @param limit -1 表示全部，正整数则只取最近的 N 条
     */
    fun getItemsInBucket(
        ctx: Context, bucketId: String, name: String, limit: Int = -1
    ): List<MediaItem> {
        val items = ArrayList<MediaItem>()
        val args = arrayOf(bucketId)
        // Below Q the limit rides at the end of the ORDER BY text, e.g. limit 1 gives "... _id DESC limit
        // 1". A value of -1, or Q and later, adds nothing; the read loop stops at the limit.
        val limitClause = if (limit == -1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "" else "limit $limit"
        // 没有拍摄时间时改用修改时间（秒转毫秒）排序
        val order = "case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end DESC , _id DESC " + limitClause
        // Paths of rows whose file failed the check. They are removed from the media store after
        // reading.
        val deletes = ArrayList<String>()

        var cursor: Cursor? = null
        try {
            cursor = queryMedia(ctx, videoUri, projection,
                MediaStore.Video.Media.BUCKET_ID + " = ?", args, order)
            // Only kept items count toward the limit. With limit 1, a missing newest file is added
            // to deletes and reading moves on to the next row.
            while (cursor != null && (limit == -1 || items.size < limit) && cursor.moveToNext()) {
                val item = readItem(cursor)
                if (item.path.existFileX()) {
                    // Replaces the parent directory name that readItem stored with the caller's
                    // bucket name.
                    item.name2 = name
                    items.add(item)
                } else {
                    deletes.add(item.path)
                }
            }
            cursor?.close()
        } catch (t: Throwable) { /* ignore */ }
        // This runs after the cursor is closed; a failing delete is ignored.
        try {
            deleteItems(ctx, deletes)
        } catch (t: Throwable) { /* ignore */ }
        return items
    }

    /**
     * Deletes one path at a time and ignores the returned row counts.
     */
    fun deleteItems(ctx: Context, list: List<String>) {
        for (p in list) deleteItem(ctx, p)
    }

    /**
     * Returns the number of media-store rows that ContentResolver.delete removed for the exact
     * path.
     */
    fun deleteItem(ctx: Context, path: String): Int {
        // The match is exact, so % or _ inside a path are plain characters.
        val where = MediaStore.MediaColumns.DATA + " = ?"
        return ctx.contentResolver.delete(videoUri, where, arrayOf(path))
    }

    /**
     * Expects the cursor to sit on a row laid out like projection. A zero date taken falls back to
     * date_modified seconds times 1000, so 0 and 1000 give 1000000 milliseconds.
     */
    fun readItem(cursor: Cursor): MediaItem {
        val item = MediaItem()
        item.dbId = cursor.getLong(0).toString()
        item.path = cursor.getString(1) ?: ""
        var date = cursor.getLong(2)
        if (date == 0L) date = cursor.getLong(6) * 1000L
        item.setModifiedTime(date)
        item.name2     = FileHelper.getParentDirName(item.path)
        item.mimeType  = cursor.getString(5) ?: ""
        item.setMediaKind(cursor.position)
        return item
    }
}
