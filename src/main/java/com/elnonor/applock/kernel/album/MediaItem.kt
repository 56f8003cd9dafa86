/*
 * Describes one hidden photo or video entry built on HideItem, with a title and pixel dimensions
 * filled in the first time they are asked for. The isVideo() check chooses the store used for
 * deletion and thumbnail lookups, the fallback extension and the MediaType. copy() carries over
 * the identity and location fields but not position, description, the title or the dimensions.
 */
package com.elnonor.applock.kernel.album

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import app.imageloader.MediaType
import org.apache.commons.io.FilenameUtils as FileNameUtils
import com.elnonor.applock.kernel.hidden.HideItem
import com.elnonor.applock.kernel.media.ImageStore
import com.elnonor.applock.kernel.media.MediaStoreQuery
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class MediaItem : HideItem() {

    private var title: String = ""

    var position = 0

    /**
     * -1 marks the width as not yet read; the first getWidth or getHeight call fills both values.
     */
    private var width: Int = -1

    private var height: Int = -1

    var index = 0

    @Suppress("UNUSED_PARAMETER")
    fun setModifiedTime(time : Long) {
        // The value is not stored.
    }

    @Suppress("UNUSED_PARAMETER")
    fun setMediaKind(typeId: Int) {
        // The value is not stored.
    }

    /**
     * Fields left out of the copy keep their defaults, so the copy decodes its dimensions again
     * when asked.
     */
    fun copy() : MediaItem {
        val newFile = MediaItem()
        newFile.mimeType = this.mimeType
        newFile.name2 = this.name2
        newFile.dbId = this.dbId
        newFile.name = this.name
        newFile.path = this.path
        newFile.size = this.size
        newFile.index = this.index
        newFile.fromPath = this.fromPath
        return newFile
    }

    var name2 : String = ""

    var description = ""

    /**
     * With loadImageStub false, GIFs map to GIF; videos map to VIDEO, and everything else
     * falls back to IMAGE.
     */
    fun getMediaType(loadImageStub: Boolean = false) : MediaType {
        if (!loadImageStub && isGif()) return MediaType.GIF
        if (isVideo()) return MediaType.VIDEO
        return  MediaType.IMAGE
    }

    fun deleteFromMediaStore(ctx: Context) : Int {
        if (isVideo()) {
            return MediaStoreQuery.deleteItem(ctx, path)
        }
        return ImageStore.deleteImage(ctx, path)
    }

    fun getTitle(ctx: Context) : String {
        // An empty title triggers a lookup, and the thumbnail path found is stored as the title.
        // If the lookup returns empty, the next call looks it up again.
        return title.ifEmpty {
            title = if (isVideo()) {
                MediaStoreQuery.getThumbnailPath(ctx, dbId)
            } else {
                ImageStore.getThumbnailPath(ctx, dbId)
            }
            title
        }
    }

    fun getUri() : Uri? {
        return try {
            // Any failure while building the file Uri returns null instead of propagating.
            Uri.fromFile(File(path))
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The extension comes from fromPath rather than path; only when fromPath has none does it fall
     * back to ".mp4" for videos or ".jpg" otherwise.
     */
    fun getFileExtension() : String {
        val extension = FileNameUtils.getExtension(fromPath)
        if (extension.isNotEmpty()) {
            return ".$extension"
        }
        return if (isVideo()){
            ".mp4"
        } else {
            ".jpg"
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun getFormattedDate() : String {
        val lastModified = File(path).lastModified()
        // File.lastModified gives 0 when the file is missing or unreadable, which yields an empty
        // string.
        if (lastModified == 0L) {
            return ""
        }
        val date = Date(lastModified)
        // The no-argument SimpleDateFormat uses the default pattern for the device locale.
        return SimpleDateFormat().format(date)
    }

    fun getHeight() : Int {
        if (height == -1) {
           loadDimensions()
        }
        return height
    }

    fun getHiddenPath() : String {
        return MediaStorage.normalizePath(path)
    }

    fun getWidth() : Int {
        if (width == -1) {
            loadDimensions()
        }
        return width
    }

    private fun loadDimensions() {
        try {
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true
            // Only the bounds are decoded, so no bitmap is allocated. If decoding fails, outWidth
            // and outHeight are -1, and the next call tries again.
            BitmapFactory.decodeFile(path, o)
            width = o.outWidth
            height = o.outHeight
        } catch (e: Exception) {
            // Only a thrown exception sets both values to 0, which stops later retries.
            width = 0
            height = width
        }
    }
}
