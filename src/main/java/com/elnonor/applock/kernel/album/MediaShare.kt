/*
 * Builds the vault category summaries and shares one hidden media item with other apps.
 * buildCategories returns five MediaBatch entries in a fixed order: photo, video, audio,
 * documents, apk. Each entry holds a fixed code in count and an item total in index. shareMedia
 * copies the item into a cache file named from a timestamp and offers that copy through a system
 * chooser.
 */
package com.elnonor.applock.kernel.album

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.android.extensions.showToast
import app.device.PermissionHelper
import app.io.FileHelper
import app.io.TimeFormatter
import com.elnonor.applock.R
import com.elnonor.applock.kernel.hidden.MediaDao
import java.io.File

object MediaShare {

    fun buildCategories(ctx : Context) : MutableList<MediaBatch> {
        val categories = mutableListOf<MediaBatch>()
        // Without storage permission, every index is -1 and no store is queried.
        val permissionGranted = PermissionHelper.hasStoragePermission(ctx)
        val photoSize = 0
        val photoBatch = MediaBatch()
        photoBatch.count = photoSize
        photoBatch.label = ctx.getString(R.string.photo)
        photoBatch.index = if (permissionGranted) AlbumDB.instance.countMedia() else -1
        categories.add(photoBatch)
        val videoSize = 1
        val videoBatch = MediaBatch()
        videoBatch.count = videoSize
        videoBatch.label = ctx.getString(R.string.video)
        videoBatch.index = if (permissionGranted) AlbumDB.instance.countMedia(true) else -1
        categories.add(videoBatch)
        val audioSize = 2
        val audioBatch = MediaBatch()
        audioBatch.count = audioSize
        audioBatch.label = ctx.getString(R.string.vault_audio)
        audioBatch.index = if (permissionGranted) MediaDao.countAudio() else -1
        categories.add(audioBatch)
        val documentBatch = MediaBatch()
        // The document and apk batches get codes 4 and 3, so the codes do not follow list order.
        documentBatch.count = 4
        documentBatch.label = ctx.getString(R.string.vault_file)
        documentBatch.index = if (permissionGranted) MediaDao.countDocuments() else -1
        categories.add(documentBatch)
        val installer = MediaBatch()
        installer.count = 3
        installer.label = ctx.getString(R.string.vault_apk)
        installer.index = if (permissionGranted) MediaDao.countApks() else -1
        categories.add(installer)
        return categories
    }

    fun shareMedia(ctx: Context, hideMedia: MediaItem) {
        // Files of 20 MB or more are not shared.
        if (File(hideMedia.path).length() >= 20971520) {
            ctx.showToast(R.string.failed_exceed_file_size)
            return
        }
        // The pattern yields 14 digits with kk hours running 1-24; the item's extension is
        // appended to form the cache file name.
        val timestamp = TimeFormatter.formatDateLocal(System.currentTimeMillis(), "yyyyMMddkkmmss")
        val fileExtension = hideMedia.getFileExtension()
        val destinationPath = MediaStorage.getCacheFilePath(timestamp + fileExtension)
        // The chooser receives this cache copy, not the hidden file's own path.
        FileHelper.copyFile(hideMedia.path, destinationPath)
        try {
            val title = ctx.getString(R.string.share)
            if (Build.VERSION.SDK_INT < 24) {
                val uri = Uri.fromFile(File(destinationPath))
                val sendMediaIntent = Intent("android.intent.action.SEND")
                sendMediaIntent.type = if(!hideMedia.isVideo()) "image/*" else "video/*"
                sendMediaIntent.putExtra(Intent.EXTRA_STREAM,uri)
                // NEW_TASK allows starting the chooser from a non-activity context.
                sendMediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(Intent.createChooser(sendMediaIntent,title))
            } else {
                val uri = FileProvider.getUriForFile(ctx, ctx.getString(R.string.str_file_provider), File(destinationPath))
                val sendMediaIntent = Intent("android.intent.action.SEND")
                sendMediaIntent.type = if(!hideMedia.isVideo()) "image/*" else "video/*"
                sendMediaIntent.putExtra(Intent.EXTRA_STREAM,uri)
                sendMediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // This grants the receiving app read access to the content Uri.
                sendMediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ctx.startActivity(Intent.createChooser(sendMediaIntent,title))
            }
        } catch (e: Throwable) {
            // Errors from building the Uri or starting the chooser are only logged, and the user
            // sees no toast.
            e.printStackTrace()
        }
    }
}
