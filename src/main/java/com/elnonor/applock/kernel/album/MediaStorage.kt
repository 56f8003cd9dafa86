/*
 * Manages the on-disk layout of the hidden media vault on external storage and keeps it in step
 * with the album database. Media paths take the form hidden root / bucket / one of .image, .video,
 * .thumb or .files, and new files are spread over 100 numbered buckets. A one-time upgrade, gated
 * by a preference flag, runs gatherHiddenFiles in the background: it collects media from every
 * dot-prefixed data folder's not_remove tree and moves it into the folder chosen by
 * getBestFolderPath. syncHiddenFolders then registers unrecorded files and rebuilds the database.
 * Many methods swallow errors and return an empty string, null, false or an empty list instead of
 * throwing.
 */
package com.elnonor.applock.kernel.album

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.WorkerThread
import androidx.preference.PreferenceManager
import app.android.extensions.executeSafe
import app.android.extensions.SafeAsyncTask
import app.device.DisplayUtils
import app.device.PermissionHelper
import app.io.FileHelper
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.activity.FTActivity
import com.elnonor.applock.activity.MTActivity
import com.elnonor.applock.kernel.hidden.MediaDao
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.parentExists
import image.cache.ThumbnailPaths
import java.io.File
import java.io.FileFilter
import java.util.Random

object MediaStorage {
    enum class MediaType {
        IMAGE, VIDEO, THUMB, FILES
    }

    /**
     * Joins the sanitized name and the type's dot-folder under the hidden root. For example, key
     * "7" with VIDEO gives hidden root / sanitized "7" / .video. Returns an empty string if
     * building the path throws.
     */
    fun resolveFilePath(name: String, type: MediaType): String {
        val path = PathSanitizer.sanitize(name) + File.separator + typeSuffix(type)
        return try {
            File(AsuraApp.get().getHiddenPath(), path).absolutePath
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * THUMB, VIDEO and FILES each have their own folder, and IMAGE falls through to ".image".
     */
    private fun typeSuffix(type: MediaType): String {
        return when (type) {
            MediaType.VIDEO -> ".video"
            MediaType.THUMB -> ".thumb"
            MediaType.FILES -> ".files"
            else -> ".image"
        }
    }

    /**
     * Pre-creates all four type folders for buckets "0" to count-1. The first exception stops the
     * loop, so the buckets after it are left uncreated.
     */
    private fun createFolders(count: Int = 100) {
        for (i in 0 until count) {
            try {
                val key = i.toString()
                File(resolveFilePath(key, MediaType.IMAGE)).mkdirs()
                File(resolveFilePath(key, MediaType.VIDEO)).mkdirs()
                File(resolveFilePath(key, MediaType.THUMB)).mkdirs()
                File(resolveFilePath(key, MediaType.FILES)).mkdirs()
            } catch (e: Exception) {
                break
            }
        }
    }

    fun normalizePath(path: String): String {
        return ThumbnailPaths.getThumbPath(path)
    }

    /**
     * The bucket is a random integer from 0 to 99. For example, 42 with IMAGE gives hidden root /
     * 42 / .image / filename. If that bucket's folder is missing, all 100 buckets are created, not
     * just this one.
     */
    fun pickRandomPath(filename: String, type: MediaType): String {
        val bucket = Random().nextInt(100).toString()
        val file = File(resolveFilePath(bucket, type), filename)
        if (!file.parentExists()) {
            createFolders()
        }
        return file.absolutePath
    }

    /**
     * Re-roots a path onto the current hidden root, using the text after the first "/not_remove/".
     * For example, "/sd/.a/not_remove/12/.image/x.jpg" becomes hidden root / 12 / .image / x.jpg.
     * A path without the marker, or any exception, returns the input unchanged.
     */
    fun toCachePath(destPath: String): String {
        return try {
            val key = "/not_remove/"
            val index = destPath.indexOf(key)
            if (index == -1) {
                return destPath
            }
            val relative = destPath.substring(index + key.length)
            val file = File(AsuraApp.get().getHiddenPath(), relative)
            file.absolutePath
        } catch (e: Exception) {
            destPath
        }
    }

    /**
     * Creates the .cache folder under the hidden root on demand and returns an empty string on
     * failure.
     */
    fun getCacheFilePath(name: String): String {
        return try {
            val cacheDir = File(AsuraApp.get().getHiddenPath(), ".cache")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            File(cacheDir, name).absolutePath
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Picks the vault's not_remove folder in a fixed order. The primary dot-folder is used if its
     * marker file exists, then the legacy folder if its marker exists, then pickBestFolder. If
     * none of these applies, it falls back to the primary folder's path even though that path may
     * not exist yet. Returns an empty string on any Throwable.
     */
    fun getBestFolderPath(): String {
        return try {
            val root = File(DisplayUtils.getExternalStoragePath())
            val candidate = File(root, ".rofequny3tj")
            val marker = File(candidate, "/not_remove/60e8179809b41dd8")
            if (candidate.exists() && marker.exists()) {
                return File(candidate, "/not_remove/").absolutePath
            }
            val legacy = File(root, ".MyConservationData")
            val markerLegacy = File(legacy, "/not_remove/60e8179809b41dd8")
            if (legacy.exists() && markerLegacy.exists()) {
                return File(legacy, "/not_remove/").absolutePath
            }
            val best = pickBestFolder()
            if (best != null) {
                return File(best, "/not_remove/").absolutePath
            }
            File(candidate, "/not_remove/").absolutePath
        } catch (e: Throwable) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * One vault folder is returned as is, whatever its name. With several, the first one whose
     * name does not end in .MyConservationData wins, in the order listFiles returns them. Returns
     * null when there are none, when all are excluded, or on error.
     */
    fun pickBestFolder(): File? {
        return try {
            val folders = listVaultFolders()
            if (folders.size == 1) {
                return folders[0]
            }
            for (folder in folders) {
                if (!folder.name.endsWith(".MyConservationData")) {
                    return folder
                }
            }
            null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Lists folders accepted by VaultFolderFilter, which requires the marker file. An unreadable
     * root gives an empty list.
     */
    fun listVaultFolders(): ArrayList<File> {
        val result = ArrayList<File>()
        try {
            val root = File(DisplayUtils.getExternalStoragePath())
            val folders = root.listFiles(VaultFolderFilter)
            if (folders != null) {
                result.addAll(folders)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Like listVaultFolders, but DataFolderFilter only needs a not_remove entry, so this also
     * finds folders without the marker.
     */
    fun listDataFolders(): ArrayList<File> {
        val result = ArrayList<File>()
        try {
            val root = File(DisplayUtils.getExternalStoragePath())
            val folders = root.listFiles(DataFolderFilter)
            if (folders != null) {
                result.addAll(folders)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Defaults to IMAGE for an empty or unrecognised type. For example, "video/mp4" gives VIDEO,
     * while "image/png" and "audio/mpeg" both give IMAGE.
     */
    fun typeForMime(mimeType: String): MediaType {
        if (mimeType.isEmpty()) {
            return MediaType.IMAGE
        }
        return if (mimeType.contains("video/") || "vnd.android.cursor.dir/video" == mimeType) {
            MediaType.VIDEO
        } else {
            MediaType.IMAGE
        }
    }

    /**
     * The flag reads true when it has never been stored, and startVaultUpgrade treats true as
     * meaning the upgrade is still pending.
     */
    fun isVaultUpgraded(ctx: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return prefs.getBoolean(KEY_VAULT_UPGRADE, true)
    }

    fun setVaultUpgrade(ctx: Context, value: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = prefs.edit()
        editor.putBoolean(KEY_VAULT_UPGRADE, value)
        editor.apply()
    }

    /**
     * Returns true only when the upgrade was actually started. It needs the pending flag, mounted
     * external storage and storage permission.
     */
    fun startVaultUpgrade(ctx: Context): Boolean {
        if (!isVaultUpgraded(ctx)) {
            return false
        }
        if (!DisplayUtils.isExternalStorageMounted()) {
            return false
        }
        if (!PermissionHelper.hasStoragePermission(ctx)) {
            return false
        }
        // The flag is cleared before the task runs, so the upgrade is attempted only once, even if
        // the background work fails.
        setVaultUpgrade(ctx, false)
        val task = SafeAsyncTask<Any, Any, Boolean>()
        // The background step runs gatherHiddenFiles, and its result is not used. The post-execute
        // step broadcasts that the vault changed.
        task.setBackgroundTask(CleanupAction::run)
        task.setPostExecuteCallback(RefreshCallback::onResult)
        task.executeSafe()
        return true
    }

    @WorkerThread
    fun gatherHiddenFiles() {
        try {
            val targetPath = getBestFolderPath()
            val dataFolders = listDataFolders()
            val sourceFolders = ArrayList<File>()
            for (dataFolder in dataFolders) {
                val notRemove = File(dataFolder, "/not_remove/")
                // Skips the destination folder itself, so files are never moved onto their own
                // paths.
                if (notRemove.absolutePath == targetPath) {
                    continue
                }
                val children = notRemove.listFiles()
                if (children == null) {
                    continue
                }
                for (child in children) {
                    val mediaFolders = child.listFiles()
                    if (mediaFolders != null) {
                        for (mediaFolder in mediaFolders) {
                            // This is a prefix match, and .thumb and .files folders are not
                            // gathered.
                            val isMediaFolder = mediaFolder.name.startsWith(".image") ||
                                    mediaFolder.name.startsWith(".video")
                            if (!isMediaFolder) {
                                continue
                            }

                            val files = mediaFolder.listFiles()
                            if (files == null) {
                                continue
                            }
                            for (file in files) {
                                if (!file.name.endsWith(".temp") && file.length() > 0) {
                                    sourceFolders.add(file)
                                }
                            }
                        }
                    }
                }
            }
            moveFilesTo(targetPath, sourceFolders)
            syncHiddenFolders(targetPath)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * For each subdirectory of the root, registers files in .image and .video whose names start
     * with 1 or 2, and files in .files whose names start with 0, 1 or 2. Files ending in .temp and
     * files already recorded are skipped. A null AlbumDB instance throws, and the catch below ends
     * the whole scan, so the rebuild is skipped.
     */
    @WorkerThread
    fun syncHiddenFolders(rootPath: String) {
        try {
            // An empty root is what getBestFolderPath returns on failure, so there is nothing to
            // scan.
            if (rootPath.isEmpty()) {
                return
            }
            val children = File(rootPath).listFiles(DirectoryFilter)
            if (children == null) {
                return
            }
            for (child in children) {
                val imageFolder = File(child, ".image")
                val imageFiles = imageFolder.listFiles()
                if (imageFiles != null) {
                    for (file in imageFiles) {
                        if (!file.name.endsWith(".temp") && (file.name.startsWith("1")
                                    || file.name.startsWith("2"))
                        ) {
                            if (!AlbumDB.Companion.instance!!.isRecorded(file)) {
                                // The second argument is false here and true for the video folder.
                                AlbumDB.Companion.instance!!.addMedia(file, false)
                            }
                        }
                    }
                }
                val videoFolder = File(child, ".video")
                val videoFiles = videoFolder.listFiles()
                if (videoFiles != null) {
                    for (file in videoFiles) {
                        if (!file.name.endsWith(".temp") && (file.name.startsWith("1")
                                    || file.name.startsWith("2"))
                        ) {
                            if (!AlbumDB.Companion.instance!!.isRecorded(file)) {
                                AlbumDB.Companion.instance!!.addMedia(file, true)
                            }
                        }
                    }
                }
                val fileFolder = File(child, ".files")
                val fileItems = fileFolder.listFiles()
                if (fileItems != null) {
                    for (file in fileItems) {
                        if (!file.name.endsWith(".temp") && (file.name.startsWith("0")
                                    || file.name.startsWith("1")
                                    || file.name.startsWith("2"))
                        ) {
                            if (!AlbumDB.Companion.instance!!.isRecorded(file)) {
                                // Unrecorded plain files go through MediaDao rather than
                                // AlbumDB.addMedia.
                                MediaDao.importFile(file)
                            }
                        }
                    }
                }
            }
            // Runs only after every folder has been scanned.
            DatabaseHelper.Companion.rebuild(AsuraApp.get())
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Adds the file to the video or image media store unless a row whose DATA matches the path
     * already exists. If the lookup throws, the error is ignored and the insert still happens.
     */
    fun hideMediaFile(ctx: Context, hideMedia: MediaItem) {
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val uri: Uri = if (hideMedia.isVideo()) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val selection = MediaStore.Images.Media.DATA + " like ?"
        try {
            val cursor = ctx.contentResolver.query(uri, projection, selection, arrayOf(hideMedia.path), null)
            var exists = false
            if (cursor != null) {
                exists = cursor.count > 0
            }
            cursor?.close()
            // Already known to the media store
            if (exists) {
                return
            }
        } catch (ignored: Throwable) {
        }
        val file = File(hideMedia.path)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, file.name)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified())
        values.put(MediaStore.Images.Media.MIME_TYPE, hideMedia.mimeType)
        values.put(MediaStore.Images.Media.DATA, hideMedia.path)
        // ContentValues keeps the last value for a key, so name2 replaces the file name as the
        // title.
        values.put(MediaStore.Images.Media.TITLE, hideMedia.name2)
        var newUri: Uri?
        if (hideMedia.isVideo()) {
            newUri = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        } else {
            // Only images get an orientation, taken from the item's index.
            values.put(MediaStore.Images.Media.ORIENTATION, hideMedia.index)
            newUri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }
        if (newUri == null) {
            return
        }
    }

    @WorkerThread
    fun moveFilesTo(hidePath: String, fileList: ArrayList<File>) {
        try {
            for (source in fileList) {
                val sourcePath = source.absolutePath
                val markerIndex = sourcePath.lastIndexOf("/not_remove/")
                // Sources without the marker are skipped.
                if (markerIndex < 0) {
                    continue
                }
                val start = markerIndex + "/not_remove/".length
                val relative = source.absolutePath.substring(start)
                val target = File(hidePath, relative)
                // An existing non-empty target wins, and the source is left where it is.
                if (target.exists() && target.length() > 0) {
                    continue
                }
                // Fall back to copy and delete when a rename is not possible
                if (!source.renameTo(target)) {
                    // The copy counts as good only if its length equals the source length. After a
                    // good copy the source is deleted. Otherwise the partial target is removed and
                    // the source is kept.
                    val sourceSize = source.length()
                    if (FileHelper.copyFileCancelable(source.absolutePath, target.absolutePath) &&
                        target.exists() && target.length() == sourceSize
                    ) {
                        source.delete()
                        continue
                    }
                    target.delete()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Opens one of two detail screens for the current transfer item, depending on whether it has
     * media. Returns false when there is no item or the launch throws.
     */
    fun openDetailPage(ctx: Context): Boolean {
        try {
            val item = MediaTransfer.instance.currentItem ?: return false
            if (item.hasMedia()) {
                MTActivity.startFromLauncher(ctx, item)
            } else {
                FTActivity.launchFromLauncher(ctx, item)
            }
            return true
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Needs storage permission. Creates two empty files, named by string resources, in the parent
     * of the hidden root, and leaves existing files untouched.
     */
    fun createTipFiles(ctx: Context) {
        try {
            if (!PermissionHelper.hasStoragePermission(ctx)) {
                return
            }
            val contain = ctx.getString(R.string.sdcard_tip_filename)
            val contain2 = ctx.getString(R.string.sdcard_tip_for_backup_filename)
            val baseDir = File(AsuraApp.get().getHiddenPath()).parentFile
            val basePath = baseDir?.absolutePath
            val tip = File(basePath, contain)
            if (!tip.exists()) {
                tip.createNewFile()
            }
            val backup = File(basePath, contain2)
            if (!backup.exists()) {
                backup.createNewFile()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Folders whose names end in this value are excluded by both folder filters.
     */
    private const val LEGACY_FOLDER_NAME = "MySecurityData2"
    private const val KEY_VAULT_UPGRADE = "key_vault_upgrade"

    /**
     * Used as the background function of the upgrade task.
     */
    private object CleanupAction {
        fun run(task: SafeAsyncTask<Any, Any, Boolean>): Boolean {
            gatherHiddenFiles()
            return true
        }
    }

    /**
     * Used as the post-execute callback of the upgrade task, and it ignores the result value.
     */
    private object RefreshCallback {
        fun onResult(value: Boolean?) {
            BroadcastSender.sendSafeChanged()
        }
    }

    /**
     * Accepts dot-prefixed directories that contain the not_remove marker file and whose names do
     * not end in LEGACY_FOLDER_NAME.
     */
    private object VaultFolderFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            if (!pathname.isDirectory) {
                return false
            }
            val marker = File(pathname, "/not_remove/60e8179809b41dd8")
            return pathname.name.startsWith(".") && marker.exists() &&
                !pathname.name.endsWith(LEGACY_FOLDER_NAME)
        }
    }

    /**
     * Same as VaultFolderFilter, except it only checks that a not_remove entry exists.
     */
    private object DataFolderFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            if (!pathname.isDirectory) {
                return false
            }
            val marker = File(pathname, "/not_remove/")
            return pathname.name.startsWith(".") && marker.exists() &&
                !pathname.name.endsWith(LEGACY_FOLDER_NAME)
        }
    }

    private object DirectoryFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            return pathname.isDirectory
        }
    }
}
