/*
 * Reads audio rows from the platform MediaStore into HideFile objects, and inserts or deletes rows
 * by file path. queryAudioFiles runs queryAllAudio and maps each row with readAudioFromCursor,
 * which reads columns by position in AUDIO_PROJECTION order. It then deletes the store rows whose
 * files fail existFileX. insertAudio writes a HideFile back only when containsPath finds no row
 * with the same DATA path. getAudioFromUri reuses the cursor mapping for content URIs and uses
 * extractMetadata for file URIs. The object holds no mutable state.
 */
package com.elnonor.applock.kernel.media

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.WorkerThread
import app.android.extensions.existFileX
import org.apache.commons.io.FilenameUtils
import com.elnonor.applock.kernel.hidden.HideFile
import java.io.File

object AudioStore {

    /**
     * readAudioFromCursor reads these columns by index 0 to 7, so reordering or inserting an entry
     * shifts every field it fills.
     */
    private val AUDIO_PROJECTION = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DATE_MODIFIED,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.ARTIST
    )


    /**
     * Returns only audio longer than 3000 ms whose path passes existFileX, sorted by display name,
     * or an empty list when the query gives a null cursor; for example, a 2500 ms clip is skipped
     * before its path is checked.
     */
    fun queryAudioFiles(ctx: Context): ArrayList<HideFile> {
        val list = arrayListOf<HideFile>()
        val cursor = queryAllAudio(ctx) ?: return list
        val invalidPaths: MutableList<String> = mutableListOf()
        while (cursor.moveToNext()) {
            val audio = readAudioFromCursor(cursor)
            // skip clips of 3 seconds or less
            if (audio.duration <= 3000) continue
            if (audio.path.existFileX()) {
                list.add(audio)
            } else {
                // Only rows that passed the duration check reach here, so short clips with missing
                // files stay in the store.
                invalidPaths.add(audio.path)
            }
        }
        cursor.close()
        // drop media store entries whose files are gone
        deleteByPaths(ctx, invalidPaths)
        return list
    }

    /**
     * Matches DATA exactly; a null cursor or any thrown error gives false, and insertAudio then
     * goes on to insert.
     */
    fun containsPath(ctx: Context, path: String): Boolean {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        try {
            val cursor =
                ctx.contentResolver.query(
                    uri, arrayOf(
                        MediaStore.Audio.Media.MIME_TYPE
                    ),
                    "${MediaStore.Audio.Media.DATA} = ?",
                    arrayOf(path),
                    null
                )
            // apply runs on the Boolean result, so the cursor is closed after count is read; a
            // null cursor falls back to false.
            return cursor?.run { count > 0 }.apply { cursor?.close() } ?: false
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return false
    }

    /**
     * No selection, so every external audio row is returned, sorted by DISPLAY_NAME ascending.
     */
    private fun queryAllAudio(context: Context): Cursor? {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        return context.contentResolver.query(
            uri, AUDIO_PROJECTION, null, null,
            "${MediaStore.Audio.Media.DISPLAY_NAME} ASC"
        )
    }

    /**
     * Deletes one path at a time with no exception handling, so an error thrown by delete stops
     * the remaining paths and reaches the caller.
     */
    fun deleteByPaths(ctx: Context, list: List<String>) {
        list.forEach { path ->
            deletePath(ctx, path)
        }
    }

    /**
     * Returns the row count reported by ContentResolver.delete, which is 0 when no DATA value
     * equals path.
     */
    fun deletePath(ctx: Context, path: String): Int {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        return ctx.contentResolver
            .delete(
                uri, "${MediaStore.Audio.Media.DATA} = ?",
                arrayOf(path)
            )
    }

    /**
     * Stores fromPath, not path, and returns early when that path is already present, so repeated
     * calls add no duplicates; size and date come from the file on disk, while mime type, duration
     * and artist come from hideFile, and any error is printed and swallowed.
     */
    fun insertAudio(ctx: Context, hideFile: HideFile) {
        if (containsPath(ctx, hideFile.fromPath)) return
        try {
            val file = File(hideFile.fromPath)
            val values = ContentValues()
            values.put(MediaStore.Audio.Media.DATA, file.absolutePath)
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.name)
            values.put(MediaStore.Audio.Media.SIZE, file.length())
            // lastModified is in milliseconds and is stored in seconds, since readAudioFromCursor
            // multiplies DATE_MODIFIED by 1000 when reading it back.
            values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000)
            values.put(MediaStore.Audio.Media.MIME_TYPE, hideFile.mimeType)
            values.put(MediaStore.Audio.Media.DURATION, hideFile.duration)
            values.put(MediaStore.Audio.Media.ARTIST, hideFile.artist)
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            ctx.contentResolver.insert(uri, values)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    fun getAudioFromUri(ctx: Context, uri: Uri): HideFile? {
        try {
            if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                val cursor = ctx.contentResolver.query(
                    uri, AUDIO_PROJECTION, null, null,
                    null
                )
                // A null or empty cursor gives null.
                val audio = if (cursor != null && cursor.moveToFirst()) {
                    readAudioFromCursor(cursor)
                } else null
                cursor?.close()
                return audio
            } else {
                if (ContentResolver.SCHEME_FILE == uri.scheme) {
                    // take the decoded path after the "file://" prefix
                    val path = uri.path ?: uri.toString().substring(7)
                    val file = File(path)
                    val audio = HideFile()
                    audio.path = path
                    // File URIs are always labelled audio/mpeg, and timestamp is the current time
                    // rather than the file's date.
                    audio.mimeType = "audio/mpeg"
                    audio.timestamp = System.currentTimeMillis()
                    audio.name = file.name
                    // extractMetadata puts the duration in timestamp and the artist in name; if
                    // the file cannot be read, these fields are left unset.
                    val h = extractMetadata(path)
                    audio.duration = h.timestamp
                    audio.artist = h.name
                    return audio
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return null
    }


    /**
     * Skips null URIs and URIs that resolve to null, so the result can be shorter than the input;
     * order follows the input.
     */
    fun getAudioFromUris(ctx: Context, uris: ArrayList<Uri?>): List<HideFile> {
        val list = mutableListOf<HideFile>()
        uris.forEach { uri ->
            if (uri == null) return@forEach
            getAudioFromUri(ctx, uri)?.also {
                list.add(it)
            }
        }
        return list
    }

    /**
     * If a read throws, the remaining fields keep their initial HideFile values and the error is
     * printed; the mime type check below still runs.
     */
    private fun readAudioFromCursor(cursor: Cursor): HideFile {
        val audio = HideFile()
        try {
            audio.dbId = cursor.getString(0) ?: ""
            audio.path = cursor.getString(1) ?: ""
            audio.name = cursor.getString(2) ?: ""
            audio.size = cursor.getLong(3)
            // DATE_MODIFIED is in seconds, so 1000 becomes 1000000 ms.
            audio.modified = (cursor.getLong(4)) * 1000
            audio.mimeType = cursor.getString(5) ?: ""
            audio.duration = cursor.getLong(6)
            audio.artist = cursor.getString(7) ?: ""
            // The "<unknown>" placeholder artist becomes an empty string.
            if (audio.artist == "<unknown>") {
                audio.artist = ""
            }
            // FilenameUtils.getName keeps the last path segment, for example "/music/a.mp3" gives
            // "a.mp3".
            audio.title = FilenameUtils.getName(audio.path)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        if (audio.mimeType == "application/ogg") {
            // ogg keeps its own mime type
        } else if (audio.mimeType.isEmpty() || !audio.mimeType.contains("audio")) {
            // For example, "video/mp4" lacks "audio" and becomes audio/mpeg, while "audio/flac" is
            // kept.
            audio.mimeType = "audio/mpeg"
        }
        return audio
    }

    /**
     * Takes milliseconds and truncates the sub-second remainder, switching to hh:mm:ss from 60
     * minutes; for example, 3725000 ms is 3725 s, which is 62 min 5 s, giving "01:02:05", while
     * 65000 gives "01:05".
     */
    @Suppress("LocalVariableName")
    fun formatDuration(duration: Long): String {
        val _seconds = duration / 1000

        val min = (_seconds / 60).toInt()
        val seconds = (_seconds % 60).toInt()

        return if (min >= 60) {
            val hour = min / 60
            String.format("%02d:%02d:%02d", hour, min - hour * 60, seconds)
        } else {
            String.format("%02d:%02d", min, seconds)
        }
    }

    /**
     * A missing duration parses as 0 and a missing artist becomes "". Errors, including a
     * non-numeric duration, are printed and leave the fields unset. The retriever is released in
     * every case, and runCatching ignores release errors.
     */
    @WorkerThread
    fun extractMetadata(path: String): FileSelection {
        val h = FileSelection()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            h.timestamp =
                (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?: "0").toLong()
            h.name = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            runCatching { retriever.release() }
        }
        return h
    }
}
