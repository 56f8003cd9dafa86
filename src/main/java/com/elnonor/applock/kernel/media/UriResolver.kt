package com.elnonor.applock.kernel.media

import android.content.Context
import android.net.Uri
import app.io.FileHelper
import org.apache.commons.io.FilenameUtils as FileNameUtils
import com.elnonor.applock.kernel.album.MediaItem

/**
 * 把外部传入的 content:// 或 file:// Uri 解析成 [MediaItem]。
 */
object UriResolver {

    fun resolve(ctx: Context, uri: Uri, type: String): MediaItem? {
        var result: MediaItem? = null
        try {
            when (uri.scheme) {
                "content" -> {
                    // The check scans the whole URI text, so "video" anywhere in the authority or
                    // path selects the video columns.
                    if (uri.toString().contains("video")) {
                        val cursor = ctx.contentResolver.query(
                            uri, MediaStoreQuery.projection, null, null, null
                        )
                        if (cursor != null && cursor.moveToFirst()) {
                            result = MediaStoreQuery.readItem(cursor)
                        }
                        cursor?.close()
                    } else {
                        val cursor = ctx.contentResolver.query(
                            uri, ImageStore.projection, null, null, null
                        )
                        if (cursor != null && cursor.moveToFirst()) {
                            result = ImageStore.readImageFromCursor(cursor)
                        }
                        cursor?.close()
                    }
                }
                "file" -> {
                    val path = uri.path ?: uri.toString().substring("file://".length)
                    val item = MediaItem()
                    item.mimeType = type
                    item.path = path
                    item.name2 = FileHelper.getParentDirName(path)
                    // Only the file branch sets name; content results keep whatever the row reader
                    // fills in.
                    item.name = FileNameUtils.getName(path)
                    result = item
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return result
    }

    fun resolveAll(ctx: Context, uris: ArrayList<Uri>, type: String): List<MediaItem> {
        val list = ArrayList<MediaItem>()
        for (uri in uris) {
            // Null entries in the list are skipped instead of being passed to resolve.
            if (uri == null) continue
            val item = resolve(ctx, uri, type)
            if (item != null) list.add(item)
        }
        return list
    }
}
