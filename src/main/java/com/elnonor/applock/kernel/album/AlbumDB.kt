/*
 * Wraps a lazily opened SQLite database whose "medias" table records stored pictures and videos,
 * shared through the single companion instance. Every query goes through the synchronized database
 * getter, which returns null when external storage is not mounted or storage permission is
 * missing, so each caller falls back to an empty or zero result. Album listings combine a grouped
 * album query with a count query and a newest-item lookup per album. readMedia turns rows into
 * MediaItem objects, taking size and modification time from the cached file on disk.
 */
package com.elnonor.applock.kernel.album

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import app.device.DisplayUtils
import app.device.PermissionHelper
import app.io.FileHelper
import org.apache.commons.io.FilenameUtils
import com.elnonor.applock.AsuraApp
import java.io.File

class AlbumDB private constructor() {

    /**
     * Created on first database access and reset to null by closeHelper, so a later access builds
     * a fresh helper.
     */
    private var helper: DatabaseHelper? = null

    fun verifyDatabase() {
        val context = AsuraApp.app
        if (!DisplayUtils.isExternalStorageMounted()) {
            return
        }
        if (!PermissionHelper.hasStoragePermission(context)) {
            return
        }
        try {
            // Reading the version forces the database to open; any failure, including a null
            // database, lands in the catch that removes the file.
            val db = this.database
            (db ?: throw IllegalStateException("Database could not be opened")).version
        } catch (ignored: Throwable) {
            // Deletes the database file and then drops the helper, so the next database access
            // builds a new one.
            DatabaseHelper.deleteDatabase(context)
            closeHelper()
        }
    }

    fun closeHelper() {
        try {
            // Closes the connection before the helper; errors are swallowed so the reference is
            // still cleared in finally.
            helper?.writableDatabase?.close()
            helper?.close()
        } catch (ignored: Throwable) {
        } finally {
            helper = null
        }
    }

    // True when storage is usable but no database could be opened.
    val isDatabaseUnavailable: Boolean
        get() {
            val context = AsuraApp.app
            return if (!DisplayUtils.isExternalStorageMounted()) {
                false
            } else if (!PermissionHelper.hasStoragePermission(context)) {
                false
            } else {
                try {
                    // An exception while opening is logged and reported as false, not as
                    // unavailable.
                    return this.database == null
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                false
            }
        }

    val database: SQLiteDatabase?
        @Synchronized get() {
            if (!DisplayUtils.isExternalStorageMounted()) {
                return null
            }
            val context = AsuraApp.app
            if (!PermissionHelper.hasStoragePermission(context)) {
                // Losing permission closes and clears any existing helper before returning null.
                closeHelper()
                return null
            }
            if (helper == null) {
                helper = DatabaseHelper(context)
            }
            return try {
                // Open failures are logged and become null, the same result callers get for
                // missing storage.
                helper?.writableDatabase
            } catch (ex: Throwable) {
                ex.printStackTrace()
                null
            }
        }

    /**
     * Counts image rows and sums the length of each row's cached file; File.length gives 0 for a
     * missing file, so such a row adds to count but not size. Any error returns the totals
     * gathered so far.
     */
    val pictureStats: MediaStats
        @SuppressLint("Recycle")
        get() {
            val stats = MediaStats()
            val db = this.database
            if (db != null) {
                try {
                    // The LIKE pattern matches any file_type containing "image", e.g. both
                    // image/jpeg and image/gif.
                    val cursor = db.query("medias",
                            arrayOf("dest_path"),
                            "file_type like '%image%'",
                            null, null, null, null)
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            stats.count++
                            val path = cursor.getString(cursor.getColumnIndex("dest_path"))
                            val srcPath = MediaStorage.toCachePath(path)
                            val srcFile = File(srcPath)
                            stats.size += srcFile.length()
                        }
                        cursor.close()
                    }
                } catch (ignored: Throwable) {
                }
            }
            return stats
        }

    /**
     * Same as pictureStats, but for rows whose file_type contains "video".
     */
    val videoStats: MediaStats
        @SuppressLint("Recycle")
        get() {
            val stats = MediaStats()
            val db = this.database
            if (db != null) {
                try {
                    val cursor = db.query("medias",
                            arrayOf("dest_path"),
                            "file_type like '%video%'",
                            null, null, null, null)
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            stats.count++
                            val path = cursor.getString(cursor.getColumnIndex("dest_path"))
                            val srcPath = MediaStorage.toCachePath(path)
                            val srcFile = File(srcPath)
                            stats.size += srcFile.length()
                        }
                        cursor.close()
                    }
                } catch (ignored: Throwable) {
                }
            }
            return stats
        }

    /**
     * Returns the COUNT(*) of image rows, or of video rows when isVideo is set; 0 when the
     * database is unavailable or the query fails.
     */
    fun countMedia(isVideo: Boolean = false): Int {
        val db = this.database
        if (db != null) {
            val selection: String = if (isVideo) {
                "file_type like '%video%'"
            } else {
                "file_type like '%image%'"
            }
            try {
                val cursor = db.query("medias",
                        arrayOf("COUNT(*)"),
                        selection,
                        null, null, null, null)
                if (cursor != null) {
                    var total = 0
                    if (cursor.moveToFirst()) {
                        total = cursor.getInt(0)
                    }
                    cursor.close()
                    return total
                }
            } catch (ignored: Throwable) {
            }
        }
        return 0
    }

    /**
     * Builds one AlbumInfo per distinct album, ordered by each album's newest timestamp first.
     * Each group gets a count query and a one-item newest-first fetch used as cover; albums with
     * zero matches or no item are skipped. An exception stops the scan and returns the albums
     * collected so far.
     */
    @SuppressLint("Recycle")
    fun getAlbums(isVideo: Boolean = false): List<AlbumInfo> {
        val list = ArrayList<AlbumInfo>()
        val db = this.database
        if (db != null) {
            try {
                val selection: String = if (isVideo) {
                    "file_type like '%video%'"
                } else {
                    "file_type like '%image%'"
                }
                val cursor = db.query("medias",
                        arrayOf("album"),
                        selection,
                        null, "album", null, "max(timestamp) desc")
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        val albumName = cursor.getString(0)
                        val count = countMediaInAlbum(albumName,isVideo)
                        if (count == 0) {
                            continue
                        }
                        val media = getMediaInAlbum(albumName,isVideo,1)
                        if (media.isEmpty()) {
                            continue
                        }
                        val albumInfo = AlbumInfo()
                        albumInfo.albumName = albumName
                        albumInfo.setMediaType(if (isVideo) "video" else "image")
                        albumInfo.count = count
                        albumInfo.cover = media[0]
                        list.add(albumInfo)
                    }
                    cursor.close()
                }
            } catch (ignored: Throwable) {
            }
        }
        return list
    }

    fun checkpointWal() {
        val db = this.database
        if (db != null) {
            try {
                val cursor = db.rawQuery("pragma wal_checkpoint;", null)
                cursor.moveToNext()
                cursor.close()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Returns one album's rows, newest timestamp first. A limit of -1 means no LIMIT clause; limit
     * 1 yields only the newest item, which getAlbums uses as cover. The album name is bound as an
     * argument, not concatenated.
     */
    @SuppressLint("Recycle")
    fun getMediaInAlbum(albumName: String, isVideo: Boolean = false, limit: Int = -1): List<MediaItem> {
        val list = ArrayList<MediaItem>()
        val db = this.database
        if (db != null) {
            try {
                var selection: String = if (isVideo) {
                    "file_type like '%video%'"
                } else {
                    "file_type like '%image%'"
                }
                selection += " and album=?"

                val selectionArgs = arrayOf(albumName)

                var limitStr: String? = null
                if (limit != -1) {
                    limitStr = limit.toString()
                }

                val cursor = db.query("medias", null,
                        selection,
                        selectionArgs, null, null, "timestamp desc", limitStr)
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        list.add(readMedia(cursor))
                    }
                    cursor.close()
                }
            } catch (ignored: Throwable) {
            }
        }
        return list
    }

    /**
     * Counts one album's rows matching the image or video filter; returns 0 when there is no
     * database or the query fails.
     */
    @SuppressLint("Recycle")
    fun countMediaInAlbum(albumName: String, isVideo: Boolean): Int {
        val db = this.database
        if (db != null) {
            var selection: String = if (isVideo) {
                "file_type like '%video%'"
            } else {
                "file_type like '%image%'"
            }
            selection += " and album=?"

            val selectionArgs = arrayOf(albumName)
            try {
                val cursor = db.query("medias", arrayOf("COUNT(*)"),
                        selection,
                        selectionArgs, null, null, null)
                if (cursor != null) {
                    var total = 0
                    if (cursor.moveToFirst()) {
                        total = cursor.getInt(0)
                    }
                    cursor.close()
                    return total
                }
            } catch (ignored: Throwable) {
            }
        }
        return 0
    }

    /**
     * Returns the new row id, or -1 when the database is unavailable; SQLiteDatabase.insert also
     * returns -1 when the insert fails.
     */
    fun insertMedia(values: ContentValues): Long {
        val db = this.database
        if (db != null) {
            return db.insert("medias", null, values)
        }
        return -1
    }

    /**
     * Deletes the row with the given _id; does nothing when the database is unavailable.
     */
    fun deleteMedia(id: String) {
        val db = this.database
        if (db != null) {
            val whereClause = "_id = ?"
            val whereArgs = arrayOf(id)
            db.delete("medias", whereClause, whereArgs)
        }
    }

    /**
     * Checks whether a file under a "/not_remove/" directory has a row whose dest_path ends with
     * the part after that directory. Example: for /x/not_remove/a/b.jpg the suffix is a/b.jpg and
     * the pattern becomes %a/b.jpg. Paths without the marker, an unavailable database, or any
     * error all return true.
     */
    fun isRecorded(file: File): Boolean {
        try {
            val mainPath = "/not_remove/"
            var index = file.absolutePath.indexOf(mainPath)
            if (index < 0) {
                return true
            }

            index += mainPath.length
            val path = file.absolutePath.substring(index)

            val db = this.database
            if (db != null) {
                val select = "dest_path like ?"
                val cursor = db.query(
                        "medias", null,
                        select,
                        arrayOf("%" + path), null, null, null)
                if (cursor != null) {
                    val is_save = cursor.count >= 1
                    cursor.close()
                    return is_save
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }

        return true
    }

    /**
     * Inserts a row for a file whose name is a numeric timestamp; ts.toLong throws for other
     * names, and the error is only logged, so no row is added.
     */
    fun addMedia(file: File, isVideo: Boolean) {
        try {
            val ts = file.name
            // GIF detection runs only for images; videos are always recorded as mp4.
            val isGif = if (isVideo) false else FileHelper.isGifFile(file.absolutePath)
            val ext = if (isVideo) ".mp4" else if (isGif) ".gif" else ".jpg"
            val extName = if (isVideo) "mp4" else if (isGif) "gif" else "jpg"
            val mimeType = if (isVideo) "video/mp4" else if (isGif) "image/gif" else "image/jpeg"
            val sub = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_DCIM + File.separator
            // from_path is built under the external storage root, e.g. image name 1700 gives
            // DCIM/1700.jpg, and its parent directory name is stored as the album.
            val destFile = File(DisplayUtils.getExternalStoragePath(), sub + ts + ext)

            val values = ContentValues()
            values.put("file_type", mimeType)
            val albumDir = destFile.parentFile
            values.put("album", albumDir?.name ?: "")
            values.put("from_path", destFile.absolutePath)
            // dest_path keeps the given file's own path; readers map it to a cache path through
            // MediaStorage.toCachePath.
            values.put("dest_path", file.absolutePath)
            values.put("file_ext", extName)
            values.put("timestamp", ts.toLong())
            values.put("file_name", ts)
            values.put("rotation", 0)
            insertMedia(values)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * Maps a full medias row into a MediaItem, turning null text columns into empty strings. name
     * is the file name of from_path, while size and modified come from the cached file and are 0
     * when that file is missing.
     */
    private fun readMedia(cursor: Cursor): MediaItem {
        val mediaItem = MediaItem()
        val dest_path = cursor.getString(cursor.getColumnIndex("dest_path")) ?: ""
        val file_type = cursor.getString(cursor.getColumnIndex("file_type")) ?: ""
        val id = cursor.getString(cursor.getColumnIndex("_id")) ?: ""
        val album = cursor.getString(cursor.getColumnIndex("album")) ?: ""
        mediaItem.dbId = id
        mediaItem.name2 = album
        mediaItem.path = MediaStorage.toCachePath(dest_path)
        val from_path = cursor.getString(cursor.getColumnIndex("from_path")) ?: ""
        mediaItem.fromPath = from_path
        mediaItem.mimeType = file_type
        // The rotation column is stored in index.
        mediaItem.index = cursor.getInt(cursor.getColumnIndex("rotation"))
        mediaItem.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
        val file = File(mediaItem.path)
        val fileName = FilenameUtils.getName(mediaItem.fromPath)
        mediaItem.name = fileName
        mediaItem.size = file.length()
        mediaItem.modified = file.lastModified()
        return mediaItem
    }

    /**
     * Totals filled in by pictureStats and videoStats: row count and summed bytes.
     */
    class MediaStats {
        var count: Int = 0
        var size: Long = 0
    }

    companion object {
        /**
         * Created on first use; by lazy is synchronized by default, so all callers share one
         * instance.
         */
        val instance: AlbumDB by lazy { AlbumDB() }
    }
}
