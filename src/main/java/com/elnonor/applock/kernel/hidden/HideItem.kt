/*
 * HideItem holds the common record for a hidden item: its stored path, its original fromPath, MIME
 * type, size, times and database id, plus two cached strings. Every type test pairs mimeType with
 * the extension from getExtension, so a missing MIME type can still be classified by name. The
 * formatted size is computed on first request and kept until reset(). Equality and hashing go by
 * path only for HideFile instances; other items use identity.
 */
package com.elnonor.applock.kernel.hidden

import android.content.Context
import android.text.format.Formatter
import org.apache.commons.io.FilenameUtils as FileNameUtils
import com.elnonor.applock.kernel.media.MediaFileUtils

abstract class HideItem {
    var size:Long  = 0
    var timestamp:Long  = 0
    var modified:Long  = 0
    var dbId:String = ""
    var name:String = ""
    var path:String = ""
    var fromPath:String = ""
    var mimeType:String = ""// MIME数据格式
    var fileExt:String = ""
    /**
     * Only cleared by reset() and printed by toString() in this code.
     */
    private var cacheMd5:String =  "";
    private var formattedSize: String = ""

    /**
     * fromPath wins whenever it is non-empty; e.g. fromPath "/a/report.pdf" and path "/b/09123"
     * give "pdf", while with both missing an extension the result is "".
     */
    fun getExtension(): String {
        val p = if(fromPath.length > 0) fromPath else path
        return FileNameUtils.getExtension(p)?: ""
    }

    fun isApk():Boolean{
        return MediaFileUtils.isApk(mimeType, getExtension())
    }

    fun isAudio():Boolean{
        return MediaFileUtils.isAudio(mimeType, getExtension())
    }
    fun isGif():Boolean{
        return MediaFileUtils.isGif(mimeType, getExtension())
    }

    fun isText():Boolean{
        return MediaFileUtils.isText(mimeType, getExtension())
    }

    fun isVideo():Boolean{
        return MediaFileUtils.isVideo(mimeType, getExtension())
    }

    /**
     * An empty string means not yet formatted, so the value is built once from size and reused; a
     * later change to size needs reset() to show.
     */
    fun getFormattedSize(ctx: Context): String {
        if (formattedSize.isEmpty()) {
            formattedSize = Formatter.formatFileSize(ctx, size)
        }
        return formattedSize
    }

    /**
     * Drops the cached formatted size and digest, so the next reads work them out again.
     */
    fun reset() {
        cacheMd5 = ""
        formattedSize = ""
    }

    /**
     * Any HideFile argument is compared by path alone, whatever the receiver is; all other
     * arguments fall back to identity.
     */
    override fun equals(other: Any?): Boolean {
        if (other is HideFile) {
            return other.path == this.path
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        // Kept in step with equals, so HideFile objects with the same path land in the same hash
        // bucket.
        if (this is HideFile) {
            return path.hashCode()
        }
        return super.hashCode()
    }

    override fun toString(): String {
        return "HideItem(dbId='$dbId', navn='$name', path='$path', fromPath='$fromPath', mimeType='$mimeType', size=$size, timestamp=$timestamp, fileExt='$fileExt', modified=$modified, cacheMd5='$cacheMd5', formatSize='$formattedSize')"
    }

}
