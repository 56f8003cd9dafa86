/*
 * HideFile adds audio details (duration, artist, title) and display helpers to the shared HideItem
 * record. Each type choice passes mimeType together with getExtension() to MediaFileUtils, so
 * either one can decide the type. getExtension() reads fromPath first. Deleting from MediaStore
 * sends audio to AudioStore and every other type to MediaFileUtils. The display strings come from
 * the duration for audio and from the cached formatted size otherwise.
 */
package com.elnonor.applock.kernel.hidden

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.DrawableRes
import com.elnonor.applock.R
import com.elnonor.applock.kernel.media.AudioStore
import com.elnonor.applock.kernel.media.MediaFileUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class HideFile:HideItem() {
    /**
     * Formatted by AudioStore.formatDuration for audio items; MediaDao writes it into the file_ext
     * JSON only when it is above zero.
     */
    var duration:Long  = 0
    var artist:String = ""

    /**
     * Filled by MediaDao.cursorToItem with the name part of fromPath, and used by
     * MediaDao.NameComparator to sort APK lists.
     */
    var title:String = ""

    /**
     * Returns the Int from AudioStore.deletePath or MediaFileUtils.deleteFromMediaStore unchanged;
     * any Throwable, including one from getExtension, is printed and turned into -1.
     */
    fun deleteFromMediaStore(ctx: Context): Int {
        try {
            val ext = this.getExtension()
            return if (MediaFileUtils.isAudio(mimeType, ext)) {
                AudioStore.deletePath(ctx, this.path)// 首先删除MediaStore中的缓存
            }else  {
                MediaFileUtils.deleteFromMediaStore(ctx, this.path)// 首先删除MediaStore中的缓存
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return -1
    }

    /**
     * The checks run in a fixed order, so a type that matches more than one helper gets the first
     * match: audio, APK, Excel, Word, PDF, PowerPoint, HTML, then the default icon.
     */
    @DrawableRes
    fun getTypeIconResource(): Int {
        val ext = this.getExtension()
        return if (MediaFileUtils.isAudio(mimeType, ext)) {
            R.drawable.ic_mp3
        }
        else if (MediaFileUtils.isApk(mimeType, ext)) {
            R.drawable.shape_9125f0_rd5
        }
        else if (MediaFileUtils.isExcel(mimeType, ext)) {
            R.drawable.ic_mp2
        }
        else if (MediaFileUtils.isWord(mimeType, ext)) {
            R.drawable.ic_mp4
        }
        else if (MediaFileUtils.isPdf(mimeType, ext)) {
            R.drawable.ic_mp6
        }
        else if (MediaFileUtils.isPowerPoint(mimeType, ext)) {
            R.drawable.ic_mp7
        }
        else if (MediaFileUtils.isHtml(mimeType, ext)) {
            R.drawable.ic_mp5
        }
        else {
            R.drawable.ic_mp1
        }
    }

    fun getDisplayPath(ctx: Context): String {

        // When isAudio() is true the duration is shown; otherwise the cached formatted size is
        // shown.
        return if (isAudio()) {
            // The size branch reads HideItem's cached string, so a size changed after the first
            // call shows only after reset().
            AudioStore.formatDuration( duration)
        } else {
            getFormattedSize(ctx)
        }
    }

    /**
     * java.io.File.lastModified gives 0 for a missing file or an I/O error, which yields an empty
     * string; otherwise the time is formatted with SimpleDateFormat's default pattern and locale.
     */
    @SuppressLint("SimpleDateFormat")
    fun getModifiedDate(): String {
        val modified = File(this.path).lastModified()
        if (modified == 0L) {
            return ""
        }
        val date = Date(modified)
        return SimpleDateFormat().format(date)
    }


    /**
     * Gives the same duration text as getDisplayPath for audio, but an empty string instead of a
     * size for every other type.
     */
    fun getLocation(ctx: Context): String {
        return if (isAudio()) {
            AudioStore.formatDuration(duration)
        } else {
             ""
        }
    }



    fun isPathEmpty() = path.length == 0

}
