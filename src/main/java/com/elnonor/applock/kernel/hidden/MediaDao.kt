/*
 * MediaDao maps hidden files to and from rows of the medias table in AlbumDB and names their
 * stored copies. A stored name is a two-digit type code followed by the current time in
 * milliseconds. importFile reads that code back to rebuild the MIME type and extension, so the
 * four code tables must stay in step. Writes go through toContentValues, which packs duration and
 * artist as JSON into file_ext, and cursorToItem unpacks them on read. Each list or count returns
 * empty or 0 when the database is null, and prints failures rather than throwing them.
 */
package com.elnonor.applock.kernel.hidden

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import androidx.annotation.WorkerThread
import app.device.DisplayUtils
import org.apache.commons.io.FilenameUtils as FileNameUtils
import com.elnonor.applock.kernel.album.AlbumDB
import com.elnonor.applock.kernel.album.MediaStorage
import com.elnonor.applock.kernel.media.AudioStore
import com.elnonor.applock.kernel.media.MediaFileUtils
import org.json.JSONObject
import java.io.File

object MediaDao {

    /**
     * The extension takes priority over the MIME type when picking the code; e.g. a "docx" item at
     * now = 123456 gives "08123456", and any type not in the tables gives a name starting "00".
     */
    fun buildFileName(item: HideFile): String {
        val now = System.currentTimeMillis()
        val ext = item.getExtension()
        // Matching is case-sensitive, so an extension "PDF" maps to "00" rather than "09".
        val code = if(ext.isNotEmpty())
            extToCode(ext)
        else
            mimeToCode(item.mimeType)
        return "$code$now"
    }


    /**
     * Rebuilds a row for a file whose name came from buildFileName; a name shorter than two
     * characters makes substring throw, which is printed, and nothing is inserted.
     */
    @WorkerThread
    fun importFile(file: File) {
        try {
            // from path
            val rootPath = DisplayUtils.getExternalStoragePath() + File.separator + "Documents" + File.separator + "files"
            // mime type
            val code = file.name.substring(0, 2)
            val ext = codeToExt(code)

            val mimeType = codeToMime(code)
            val fileName = "${file.name}.$ext"

            val hideItem = HideFile()

            hideItem.fromPath = rootPath + File.separator + fileName
            hideItem.path = file.absolutePath
            hideItem.mimeType = mimeType
            hideItem.timestamp = System.currentTimeMillis()
            hideItem.name = file.name
            // Only code "01" reads metadata; the metadata object's timestamp field is stored as
            // duration and its name field as artist.
            if(mimeType == "audio/mpeg"){
                val metadata = AudioStore.extractMetadata(file.absolutePath)
                hideItem.duration = metadata.timestamp
                hideItem.artist = metadata.name
            }

            insertFile(hideItem)

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the id from AlbumDB.insertMedia, or -1 when building the values or inserting throws.
     */
    fun insertFile(item: HideFile): Long {
        try {
            val values = toContentValues(item)
            val id = AlbumDB.instance.insertMedia(values)
            return id
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return -1;
    }

    private fun toContentValues(item: HideFile): ContentValues {
        val values = ContentValues()
        // A zero timestamp is replaced by the current time, so every stored row has one.
        val timestamp = if (item.timestamp == 0L) System.currentTimeMillis() else item.timestamp
        // The album is the name of fromPath's parent folder; a fromPath with no parent gives "".
        val album = File(item.fromPath).parentFile?.name ?: ""

        values.put("file_type", item.mimeType)
        values.put("from_path", item.fromPath)
        values.put("dest_path", item.path)
        values.put("timestamp", timestamp)
        values.put("album",album )
        values.put("file_name", item.name )
        // file_ext holds this JSON, not an extension; a zero duration and an empty artist are left
        // out, so an item with neither stores "{}".
        val jsonObject = JSONObject()
        if(item.duration > 0)
            jsonObject.put("duration",item.duration )
        if(item.artist.isNotEmpty())
            jsonObject.put("artist",item.artist )
        values.put("file_ext", jsonObject.toString())

        return values
    }

    fun countDocuments(): Int {
        val db = AlbumDB.instance.database ?: return 0
        val mimeTypes = MediaFileUtils.documentMimeTypeArray
        var countDocuments = 0
        try {
            // The selection has eight placeholders, so documentMimeTypeArray must hold exactly
            // eight values for the arguments to bind.
            val query = db.query("medias", arrayOf("COUNT(*)"), "file_type in(?,?,?,?,?,?,?,?)", mimeTypes, null, null, null)
            if (query != null && query.moveToFirst()) {
                countDocuments = query.getInt(0)
            }
            query?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return countDocuments
    }

    /**
     * Uses the same eight-type filter as countDocuments, returning the newest rows first.
     */
    fun listDocuments(): List<HideFile> {
        val list = ArrayList<HideFile>()
        val db = AlbumDB.instance.database ?: return list
        val mimeTypes = MediaFileUtils.documentMimeTypeArray
        try {
            val query = db.query("medias", null, "file_type in(?,?,?,?,?,?,?,?)", mimeTypes, null, null, "timestamp desc")
            while (query != null && query.moveToNext()) {
                list.add(cursorToItem(query))
            }
            query?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Compares titles with String.compareTo, which is case-sensitive, so "Zeta.apk" sorts before
     * "alpha.apk".
     */
    object NameComparator : Comparator<HideFile> {
        override fun compare(o1: HideFile, o2: HideFile): Int {
            return o1.title.compareTo(o2.title)
        }
    }

    fun listApks(ctx: Context): MutableList<HideFile> {
        val list = ArrayList<HideFile>()
        val db = AlbumDB.instance.database ?: return list
        val mimeTypes = arrayOf("application/vnd.android.package-archive")
        try {
            val query = db.query("medias", null, "file_type = ?", mimeTypes, null, null, "timestamp desc")
            while (query != null && query.moveToNext()) {
                val item = cursorToItem(query)

                list.add(item)
            }
            query?.close()

        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // The rows arrive newest first and are then sorted by title; the sort is stable, so
        // timestamp order survives only among equal titles.
        list.sortWith(NameComparator)
        return list
    }

    fun countApks(): Int {
        val db = AlbumDB.instance.database ?: return 0
        val mimeTypes = arrayOf("application/vnd.android.package-archive")
        var apks = 0
        try {
            val query = db.query("medias", arrayOf("COUNT(*)"), "file_type = ?", mimeTypes, null, null, null)
            if (query != null && query.moveToFirst()) {
                apks = query.getInt(0)
            }
            query?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return apks
    }

    fun listAudio(): List<HideFile> {
        val list = ArrayList<HideFile>()
        val db = AlbumDB.instance.database ?: return list
        val mimeTypes = arrayOf("application/ogg")
        try {
            // Matches application/ogg exactly or any file_type containing "audio"; SQLite LIKE
            // ignores ASCII case, so "Audio/x" also matches.
            val query = db.query("medias", null, "file_type = ? OR file_type like '%audio%'", mimeTypes, null, null, "timestamp desc")
            while (query != null && query.moveToNext()) {
                list.add(cursorToItem(query))
            }
            query?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return list
    }

    fun countAudio(): Int {
        val db = AlbumDB.instance.database ?: return 0
        val mimeTypes = arrayOf("application/ogg")
        var countAudio = 0
        try {
            // Uses the same filter as listAudio, so the count agrees with that list's length.
            val query = db.query("medias", arrayOf("COUNT(*)"), "file_type = ? OR file_type like '%audio%'", mimeTypes, null, null, null)
            if (query != null && query.moveToFirst()) {
                countAudio = query.getInt(0)
            }
            query?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return countAudio
    }

    /**
     * Builds a HideFile from one medias row; path becomes MediaStorage.toCachePath(dest), while
     * size is read from the raw dest path.
     */
    fun cursorToItem(cursor: Cursor): HideFile {
        val dest = cursor.getString(cursor.getColumnIndex("dest_path")) ?: ""
        val mimeType = cursor.getString(cursor.getColumnIndex("file_type")) ?: ""
        val item = HideFile()
        item.dbId = cursor.getString(cursor.getColumnIndex("_id")) ?: ""
        item.path = MediaStorage.toCachePath(dest)
        item.fromPath = cursor.getString(cursor.getColumnIndex("from_path")) ?: ""
        item.mimeType = mimeType
        item.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
        item.name = cursor.getString(cursor.getColumnIndex("file_name")) ?: ""
        item.fileExt = cursor.getString(cursor.getColumnIndex("file_ext")) ?: ""
        // A failure in reading the size or parsing the JSON is swallowed; e.g. an empty file_ext
        // fails to parse, leaving duration 0 and artist "" while the size already read is kept.
        try {
            val file = File(dest)
            item.size = file.length()

            val json = JSONObject(item.fileExt )
            // optLong gives 0 and optString gives "" when a key is absent, so rows written without
            // those keys read back as defaults.
            item.duration = json.optLong("duration")
            item.artist = json.optString("artist")

        } catch (e: Throwable) {

        }
        // e.g. fromPath "/x/files/song.mp3" gives the title "song.mp3".
        item.title = FileNameUtils.getName(item.fromPath)
        return item
    }

    /**
     * "txt" and every unlisted extension both give "00", which codeToExt turns back into "txt" on
     * import.
     */
    private fun extToCode(ext: String):String{
        return when(ext){
            "mp3" -> "01" // 音乐
            "apk" -> "02" // ANDROID 程序
            "xls" -> "03" // EXCEL 文档：
            "xlsx"-> "04" // EXCEL 文档：
            "ppt" -> "05" // PPT 文档：
            "pptx"-> "06" // PPT 文档：
            "doc" -> "07" // WORD 文档：
            "docx"-> "08" // WORD 文档：
            "pdf" -> "09" // PDF 文档：
            "txt" -> "00" // TXT 文档：
            else ->"00" // TXT 文档：
        }
    }

    /**
     * Uses the same codes as extToCode for the matching MIME types; text/plain and anything
     * unlisted give "00".
     */
    private fun mimeToCode(mime: String):String{
        return when(mime){
            "audio/mpeg" -> "01" // 音乐
            "application/vnd.android.package-archive" -> "02" // ANDROID 程序
            "application/vnd.ms-excel" -> "03" // EXCEL 文档：
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"-> "04" // EXCEL 文档：
            "application/vnd.ms-powerpoint" -> "05" // PPT 文档：
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"-> "06" // PPT 文档：
            "application/msword" -> "07" // WORD 文档：
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"-> "08" // WORD 文档：
            "application/pdf" -> "09" // PDF 文档：
            else ->"00" // TXT 文档：
        }
    }

    /**
     * The inverse of extToCode; "00" and any unknown code both yield "txt".
     */
    private fun codeToExt(code: String):String{
        return when(code){
            "01" -> "mp3" // 音乐
            "02" -> "apk" // ANDROID 程序
            "03" -> "xls" // EXCEL 文档：
            "04"-> "xlsx" // EXCEL 文档：
            "05" -> "ppt" // PPT 文档：
            "06"-> "pptx" // PPT 文档：
            "07" -> "doc" // WORD 文档：
            "08"-> "docx" // WORD 文档：
            "09" -> "pdf" // PDF 文档：
            "00" -> "txt" // TXT 文档：
            else ->"txt" // TXT 文档：
        }
    }

    /**
     * Must mirror mimeToCode so a round trip through buildFileName and importFile keeps the type;
     * "00" and unknown codes give text/plain.
     */
    private fun codeToMime(code: String):String{
        return when(code){
            "01" -> "audio/mpeg"  // 音乐
            "02" -> "application/vnd.android.package-archive"  // ANDROID 程序
            "03" -> "application/vnd.ms-excel" // EXCEL 文档：
            "04"-> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" // EXCEL 文档：
            "05" -> "application/vnd.ms-powerpoint" // PPT 文档：
            "06"-> "application/vnd.openxmlformats-officedocument.presentationml.presentation" // PPT 文档：
            "07" -> "application/msword" // WORD 文档：
            "08"-> "application/vnd.openxmlformats-officedocument.wordprocessingml.document" // WORD 文档：
            "09" -> "application/pdf" // PDF 文档：
            else ->"text/plain"// TXT 文档：
        }
    }

}
