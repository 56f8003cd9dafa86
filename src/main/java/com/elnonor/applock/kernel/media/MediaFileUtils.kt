/*
 * Wraps the external MediaStore Files table: it lists APK and document rows as HideFile objects,
 * inserts or deletes rows by path, sorts MIME types and extensions into categories, and turns
 * shared content or file URIs into HideFile objects. The two list queries and resolveFileInfo all
 * read rows with the same PROJECTION, which cursorToFileInfo decodes by column index. When a
 * listed row's file no longer exists on disk, the query gathers its path and deletes that row only
 * after the cursor is closed. Audio is handed to AudioStore before any MediaStore work here.
 */
package com.elnonor.applock.kernel.media

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.android.extensions.existFileX
import org.apache.commons.io.FilenameUtils
import com.elnonor.applock.kernel.hidden.HideFile
import java.io.File

object MediaFileUtils {
    /**
     * Returns every APK row whose file still exists, sorted by FileNameComparator. If the query
     * yields a null cursor, the result is an empty list and nothing is deleted.
     */
    fun queryApkFiles(ctx: Context) : List<HideFile> {
        val files = arrayListOf<HideFile>()
        val cursor = ctx.contentResolver.query(MediaStore.Files.getContentUri("external"),
            PROJECTION, MediaStore.Files.FileColumns.MIME_TYPE + " = ?",
            arrayOf("application/vnd.android.package-archive"),
            MediaStore.Files.FileColumns.TITLE + " ASC")
        // Despite its name, this list holds paths, because deleteApkFromMediaStore matches rows on
        // the DATA column.
        val pendingRemoveDbIds = arrayListOf<String>()
        while (cursor != null && cursor.moveToNext()) {
            val info = cursorToFileInfo(cursor)
            if(info.path.existFileX()) {
                files.add(info)
            } else {
                pendingRemoveDbIds.add(info.path)
            }
        }
        if (cursor != null) {
            cursor.close()
        }
        // Re-sorts by the lowercased file name taken from the path, since the query's TITLE ASC
        // order is case-sensitive and uses a different column; for example, "b.apk" and "A.apk"
        // end up as A.apk, b.apk.
        files.sortWith(FileNameComparator)
        // Runs after the cursor is closed, so no rows are deleted while they are still being read.
        deleteAllApksFromMediaStore(ctx, pendingRemoveDbIds)
        return files
    }

    /**
     * Reads columns by position, so it depends on PROJECTION's order: 0 _ID, 1 DATA, 2 MIME_TYPE,
     * 3 SIZE, 4 DATE_MODIFIED, 5 TITLE. Null strings become "".
     */
    private fun cursorToFileInfo(cursor: Cursor): HideFile {
        val info = HideFile()
            info.dbId = cursor.getString(0)?:""
            info.path = cursor.getString(1)?:""
            info.mimeType = cursor.getString(2)?:""
            info.size = cursor.getLong(3)
            // DATE_MODIFIED is stored in seconds and converted to milliseconds, so 1500 becomes
            // 1500000.
            info.modified = cursor.getLong(4) * 1000
            info.name = cursor.getString(5)?:""
            // title is the last segment of the path, while name holds the TITLE column.
            info.title = FilenameUtils.getName(info.path)
        return info
    }

    /**
     * Deletes only rows that have both the APK MIME type and exactly this path, and returns the
     * number of rows removed (0 if none match).
     */
    fun deleteApkFromMediaStore(ctx: Context, path: String) : Int {
        val uri = MediaStore.Files.getContentUri("external")
        val selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? AND " +  MediaStore.Files.FileColumns.DATA + " = ?"
        val selectionArgs = arrayOf("application/vnd.android.package-archive", path)
        val deleteRows = ctx.contentResolver.delete(uri, selection, selectionArgs)
        return deleteRows
    }

    /**
     * The row count from each delete is ignored.
     */
    fun deleteAllFromMediaStore(ctx: Context, paths: List<String>) {
        for(path in paths) {
            deleteFromMediaStore(ctx, path)
        }
    }

    /**
     * Matches on path alone, so it removes a row of any MIME type.
     */
    fun deleteFromMediaStore(ctx: Context, path: String) : Int {
        val uri = MediaStore.Files.getContentUri("external")
        val selection = MediaStore.Files.FileColumns.DATA + " = ?"
        val selectionArgs = arrayOf(path)
        val deleteRows = ctx.contentResolver.delete(uri, selection, selectionArgs)
        return deleteRows
    }


    fun deleteAllApksFromMediaStore(ctx: Context, paths: List<String>) {
        for(path in paths) {
            deleteApkFromMediaStore(ctx, path)
        }
    }

    /**
     * Audio goes to AudioStore before the existence check. Other files are inserted only when no
     * row has this path yet. Any exception is printed and swallowed, so the caller gets no sign of
     * failure.
     */
    fun addToMediaStore(ctx: Context, file: HideFile) {
        if (file.isAudio()) {
            AudioStore.insertAudio(ctx, file)
            return
        }
        if(existsInMediaStore(ctx, file.path)) {
            return
        }
        try{
            val realFile = File(file.path)
            val values = ContentValues()
            values.put(MediaStore.Files.FileColumns.DATA, realFile.absolutePath)
            values.put(MediaStore.Files.FileColumns.TITLE, realFile.name)
            // Size and date are read from disk, not from the HideFile, while the MIME type comes
            // from the HideFile.
            values.put(MediaStore.Files.FileColumns.SIZE, realFile.length())
            // lastModified() returns milliseconds, so it is divided by 1000 because
            // cursorToFileInfo treats DATE_MODIFIED as seconds.
            values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, realFile.lastModified() / 1000)
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, file.mimeType)
            val uri = MediaStore.Files.getContentUri("external")
            ctx.contentResolver.insert(uri, values)
        }catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when at least one row has DATA equal to path. If the query throws, it returns
     * false, so addToMediaStore would then attempt an insert.
     */
    fun existsInMediaStore(ctx: Context, path: String): Boolean {
        val uri = MediaStore.Files.getContentUri("external")
        val cursor: Cursor?
        val projection = arrayOf(MediaStore.Files.FileColumns.MIME_TYPE)
        val selection = MediaStore.Files.FileColumns.DATA + " = ?"
        val selectionArgs = arrayOf(path)
        val result: Boolean
        try {
            cursor = ctx.contentResolver.query(uri, projection, selection, selectionArgs, null)
            result = cursor != null && cursor.moveToFirst()
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
        // Errors while closing the cursor are printed and do not change the result.
        try {
            if (cursor != null) {
                cursor.close()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return result
    }


    // 1 = audio, 2 = apk package, 0 = any other file
    fun getTypeCategory(type: String): Int {
        // The substring test runs first, so any type containing "audio", such as "audio/x-wav",
        // gives 1.
        return if (type.contains("audio")) {
            1
        } else if (type == "application/vnd.android.package-archive") {
            2
        } else {
            0
        }
    }

    /**
     * A match on either the MIME type or the extension is enough. Extensions are compared exactly,
     * without a dot and with case, so "MP3" does not match.
     */
    fun isAudio(mimeType: String, ext: String) : Boolean {
        return mimeType.contains("audio") || mimeType == "audio/mpeg" || mimeType == "application/ogg" || ext == "mp3" || ext == "ogg" || ext == "wav" || ext ==  "amr"
    }

    fun isVideo(mimeType: String, ext: String) : Boolean {
        return mimeType.contains("video") || ext == "mp4"
    }

    fun isGif(mimeType: String, ext: String) : Boolean {
        return mimeType.contains("gif") || ext == "gif"
    }

    fun isPdf(mimeType: String, ext: String) : Boolean {
        return mimeType == "application/pdf" || ext == "pdf"
    }

    /**
     * Because this is a substring test on the extension, "docx" and "docm" also count as Word;
     * isExcel and isPowerPoint work the same way.
     */
    fun isWord(mimeType: String, ext: String) : Boolean {
        return mimeType == "application/msword" ||
                mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ||
                ext.contains("doc")
    }

    fun isExcel(mimeType: String, ext: String) : Boolean {
        return mimeType == "application/vnd.ms-excel" ||
                mimeType == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" ||
                ext.contains("xls")
    }

    fun isPowerPoint(mimeType: String, ext: String) : Boolean {
        return mimeType == "application/vnd.ms-powerpoint" ||
                mimeType == "application/vnd.openxmlformats-officedocument.presentationml.presentation" ||
                ext.contains("ppt")
    }

    /**
     * Looks only at the extension, so "xhtml" also matches.
     */
    fun isHtml(mimeType: String, ext: String) : Boolean {
        return ext.contains("html")
    }

    fun isText(mimeType: String, ext: String) : Boolean {
        return mimeType == "text/plain" || ext == "txt"
    }

    fun isApk(mimeType: String, ext: String) : Boolean {
        return mimeType == "application/vnd.android.package-archive" || ext ==  "apk"
    }

    /**
     * Compares lowercased titles. Files whose titles differ only in case compare equal and keep
     * their query order, because sortWith is stable.
     */
    internal object FileNameComparator : Comparator<HideFile> {
        override fun compare(f1: HideFile, f2: HideFile): Int {
            val name1 = f1.title.lowercase()
            val name2 = f2.title.lowercase()
            return name1.compareTo(name2)
        }
    }


    /**
     * Unlike isAudio, this checks the MIME type only.
     */
    fun isAudioMime(type: String): Boolean {
        return type.contains("audio") || type == "audio/mpeg" || type == "application/ogg"
    }

    /**
     * Builds a new array on each read. Its eight entries must line up with the eight placeholders
     * in queryDocuments.
     */
    val documentMimeTypeArray: Array<String>
        get() {
            val list = documentMimeTypes
            return list.toTypedArray()
        }

    /**
     * Returns a new mutable list on each read, so isOpenableType can add to its copy without
     * affecting later callers.
     */
    val documentMimeTypes: MutableList<String>
        get() {
            val types: MutableList<String> = ArrayList()
            types.add("application/vnd.ms-excel")
            types.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            types.add("application/vnd.ms-powerpoint")
            types.add("application/vnd.openxmlformats-officedocument.presentationml.presentation")
            types.add("application/msword")
            types.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            types.add("application/pdf")
            types.add("text/plain")
            return types
        }

    /**
     * Keeps only rows whose file exists and has a size above 0. Empty files are skipped but not
     * deleted. Rows for missing files are removed whatever their MIME type. The results are not
     * re-sorted and keep the query's TITLE ASC order.
     */
    fun queryDocuments(ctx: Context) : List<HideFile> {
        val files = ArrayList<HideFile>()
        val cursor = ctx.contentResolver.query(MediaStore.Files.getContentUri("external"),
            PROJECTION, MediaStore.Files.FileColumns.MIME_TYPE + " in(?,?,?,?,?,?,?,?)",
            documentMimeTypeArray,
            MediaStore.Files.FileColumns.TITLE + " ASC")
        val pendingRemoveDbIds = arrayListOf<String>()
        while (cursor != null && cursor.moveToNext()) {
            val info = cursorToFileInfo(cursor)
            if(info.path.existFileX()) {
                if(info.size > 0) {
                    files.add(info)
                }
            } else {
                pendingRemoveDbIds.add(info.path)
            }
        }

        if (cursor != null) {
            cursor.close()
        }
        deleteAllFromMediaStore(ctx, pendingRemoveDbIds)

        return files
    }

    /**
     * Returns the extension with a leading dot. Any type not listed, including image types, falls
     * back to ".txt".
     */
    fun getExtensionForMime(mimeType: String): String {
        return when (mimeType) {
            "application/vnd.android.package-archive" -> ".apk"
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ".xlsx"
            "application/vnd.ms-excel" -> ".xls"
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> ".pptx"
            "application/vnd.ms-powerpoint" -> ".ppt"
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> ".docx"
            "application/msword" -> ".doc"
            "application/pdf" -> ".pdf"
            "audio/mpeg" -> ".mp3"
            else -> ".txt"
        }
    }

    /**
     * Accepts audio types, the eight document types and the APK type.
     */
    fun isOpenableType(type: String): Boolean {
        return if (isAudioMime(type)) {
            true
        } else {
            val mimeTypes = documentMimeTypes
            mimeTypes.add("application/vnd.android.package-archive")
            mimeTypes.contains(type)
        }
    }


    /**
     * For content URIs, the first row is read through PROJECTION and the type argument is ignored.
     * For file URIs, the info is built from the path. Other schemes give null. On an exception,
     * whatever info had been built so far is returned, or null if none.
     */
    fun resolveFileInfo(context: Context, localUri: Uri, type: String): HideFile? {
        if (isAudioMime(type)) {
            return AudioStore.getAudioFromUri(context, localUri)
        }
        var info: HideFile? = null
        try {
            if ("content" == localUri.scheme) {
                val cursor = context.contentResolver.query(localUri,
                    PROJECTION, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    info = cursorToFileInfo(cursor)
                }
                if (cursor != null) {
                    cursor.close()
                }
            } else if ("file" == localUri.scheme) {
                val path = Uri.decode(localUri.toString().substring(7))
                val file = File(path)
                info = HideFile()
                info.path = path
                if (type.contains("*")) {
                    info.mimeType = MediaFileUtils.getMimeType(path)
                } else {
                    info.mimeType = type
                }
                info.timestamp = System.currentTimeMillis()
                info.name = file.name
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return info
    }

    /**
     * The type is checked once for the whole batch. Null URIs and URIs that cannot be resolved are
     * dropped, so the result can be shorter than the input.
     */
    fun resolveFileInfos(context: Context,
                         localUris: ArrayList<Uri?>,
                         type: String): List<HideFile> {
        if (isAudioMime(type)) {
            return AudioStore.getAudioFromUris(context, localUris)
        }
        val infos = ArrayList<HideFile>()
        for (localUri in localUris) {
            if (localUri == null) {
                continue
            }
            val info = resolveFileInfo(context, localUri, type)
            if (info != null) {
                infos.add(info)
            }
        }
        return infos
    }

    /**
     * Returns "" when the extension is missing or MimeTypeMap does not know it.
     */
    fun getMimeType(filePath: String): String {
        val ex = FilenameUtils.getExtension(filePath)
        val mimeType = ex?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }?:""
        return mimeType
    }


    /**
     * The column order here is what cursorToFileInfo's indexes rely on, so reordering it breaks
     * every query that uses it.
     */
    private val PROJECTION = arrayOf<String>(
        MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.TITLE)
}
