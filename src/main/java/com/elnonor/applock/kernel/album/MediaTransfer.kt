/*
 * Runs vault jobs that delete, restore or hide media items and plain files on one background loop,
 * reporting progress to listeners on the main thread and in an ongoing notification. Each enqueue
 * method stores a VaultRepository in transferMaps and calls processQueue, which drains the map and
 * dispatches each batch by its index to a per-kind loop. Those loops call single-item workers that
 * move bytes through renameOrCopy and copyFile and keep AlbumDB, MediaDao and the media scanner in
 * step. abortFlag, set by abort() or the notification's cancel broadcast, stops work between items
 * and is passed to copies as a cancel check; any enqueue clears it.
 */
package com.elnonor.applock.kernel.album

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.annotation.WorkerThread

import app.android.extensions.executeSafe
import app.android.extensions.SafeAsyncTask
import app.device.DisplayUtils
import app.io.FileHelper
import org.apache.commons.io.FilenameUtils as FileNameUtils
import com.elnonor.applock.kernel.media.MediaScanner

import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.kernel.media.MediaFileUtils
import com.elnonor.applock.kernel.hidden.HideFile
import com.elnonor.applock.kernel.hidden.HideItemCopier
import com.elnonor.applock.kernel.hidden.MediaDao
import com.elnonor.applock.util.NotificationHelper
import com.elnonor.applock.util.StorageUtils
import com.elnonor.applock.util.equalsFile

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Used as a process-wide singleton through instance or get(); the constructor is private.
 */
class MediaTransfer private constructor() {
    /**
     * Pending batches, keyed by album name for media jobs or by enqueue time in milliseconds for
     * file jobs; every access is inside synchronized(transferMaps) because enqueue calls and the
     * background loop touch it from different threads. Storing under a key that is already pending
     * replaces that batch, so two media jobs for the same album, or two file jobs in the same
     * millisecond, keep only the later one.
     */
    private val transferMaps: HashMap<String, VaultRepository> by lazy { HashMap<String, VaultRepository>() }
    /**
     * Shared stop signal: checked before each batch and each item, and handed to
     * copyFileCancelable as its cancel check. Every enqueue resets it to false, so new work runs
     * again after an abort.
     */
    private val abortFlag = AtomicBoolean(false)
    /**
     * True from the moment processQueue starts a loop until that loop's post-execute callback
     * runs.
     */
    private val queueBusyFlag = AtomicBoolean(false)
    private val ctx: AsuraApp by lazy { AsuraApp.instance }
    /**
     * Posted Runnables still run, because a message's own callback is handled before the
     * Handler.Callback is consulted; the callback returning true only swallows plain messages.
     */
    private val mainHandler = Handler(Looper.getMainLooper(), Handler.Callback { true })
    /**
     * Receives the broadcast sent by the notification's cancel icon. It only sets abortFlag and,
     * unlike abort(), leaves pending batches in transferMaps; they stay there until the next
     * enqueue clears the flag and starts a loop that drains them too.
     */
    private val abortReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.elnonor.applock.ACTION_MEDIAS_ACTION_ABORT") abortFlag.set(true)
        }
    }
    private val listeners: ArrayList<TransferListener> by lazy { ArrayList<TransferListener>() }
    /**
     * Batch the background loop is working on, or null between batches; isBusy and isCurrentItem
     * read it, and only this class can set it.
     */
    var currentItem: VaultRepository? = null
        private set(value) {
            field = value
        }

    companion object {
        /**
         * Created on first access; the init block then registers abortReceiver on the application
         * context for the singleton's lifetime.
         */
        val instance: MediaTransfer by lazy { MediaTransfer() }

        fun get(): MediaTransfer = instance

        /**
         * Maps a worker status code to text: 1, which every worker returns when
         * StorageUtils.canCopyTo refuses the target, gives the no-SD-card message; every other
         * code, such as 15 from a failed copy or -1, gives the generic move error.
         */
        fun getErrorMessage(ctx: Context, errorCode: Int): String {
            return if (errorCode == 1) ctx.getString(R.string.no_sd_card)
            else ctx.getString(R.string.move_file_error)
        }
    }

    /**
     * Callbacks are always posted to the main thread. For one batch the order is onTransferStart,
     * then onItemDone per finished item, then either onProgress with the failing item's index and
     * status code, or onFinish; a batch stopped by abort also ends with onFinish.
     */
    interface TransferListener {
        fun onProgress(idx: Int, errorStatus: Int)
        fun onTransferStart()
        fun onItemDone(idx: Int)
        fun onFinish()
    }

    init {
        val filter = IntentFilter()
        filter.addAction("com.elnonor.applock.ACTION_MEDIAS_ACTION_ABORT")
        ctx.registerReceiver(this.abortReceiver, filter)
    }

    /**
     * Compares with == against the running batch; false when nothing is running, including while
     * later batches still wait in transferMaps.
     */
    fun isCurrentItem(item: VaultRepository): Boolean {
        var currentFile = currentItem
        return if (currentFile != null) currentFile == item
        else false
    }

    /**
     * Reflects only the batch in progress: false between batches and during the standalone
     * deleteMedia and restoreMedia tasks.
     */
    fun isBusy(): Boolean {
        return this.currentItem != null
    }

    fun addListener(listener: TransferListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: TransferListener) {
        listeners.remove(listener)
    }

    /**
     * Sets the flag and drops every pending batch, so the loop ends after the current item and the
     * post-execute callback does not restart it.
     */
    fun abort() {
        this.abortFlag.set(true)
        clearTransferMaps()
    }

    private fun clearTransferMaps(): Unit {
        synchronized(transferMaps) { transferMaps.clear() }
    }

    private fun cancelNotification(): Unit {
        // Same id 1005 that showProgressNotification posts under, so this removes the progress
        // notification.
        NotificationHelper.cancelNotification(ctx, 1005)
    }

    /**
     * Only one background loop runs at a time; later enqueues just add to transferMaps and are
     * picked up by the running loop. The flag is cleared only in the post-execute callback, on the
     * main thread, which starts a new loop for anything enqueued after the last one ended.
     */
    private fun processQueue() {
        if (this.queueBusyFlag.get()) return
        this.queueBusyFlag.set(true)
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            while (!abortFlag.get()) {
                // The next batch is taken and removed under the lock so enqueue calls cannot
                // change the map mid-removal; HashMap keeps no insertion order, so batches do not
                // necessarily run in enqueue order. An empty map ends the loop.
                val item2 = synchronized(transferMaps) {
                    if (transferMaps.isEmpty()) null
                    else transferMaps.remove(transferMaps.keys.iterator().next())
                } ?: break
                // Set before the work and cleared after it, so isBusy is true exactly while a
                // batch runs.
                currentItem = item2
                // 0 = delete, 1 = move out of the vault, 2 = hide
                when (item2.index) {
                    0 -> if (item2.hasMedia()) this.deleteMediaItems(item2) else this.deleteFiles(item2)
                    1 -> if (item2.hasMedia()) this.moveMediaItems(item2) else this.moveFiles(item2)
                    2 -> if (item2.hasMedia()) this.hideMediaItems(item2) else this.hideFiles(item2)
                }
                currentItem = null
            }
            true
        }
        task.setPostExecuteCallback {
            queueBusyFlag.set(false)
            cancelNotification()
            // No restart after an abort: batches left pending by the broadcast receiver wait until
            // an enqueue clears abortFlag.
            if (synchronized(transferMaps) { transferMaps.isNotEmpty() } && !abortFlag.get()) processQueue()
        }
        task.executeSafe()
    }

    /**
     * Clearing abortFlag before processQueue lets this batch run even after an earlier abort, and
     * also lets a loop that is already draining the map continue.
     */
    fun enqueueMediaDelete(albumName: String, mediaList: List<MediaItem>): VaultRepository {
        val item = VaultRepository()
        item.index = 0
        item.setCurrentFolder(albumName)
        item.mediaList.addAll(mediaList)
        synchronized(transferMaps) { this.transferMaps[albumName] = item }
        this.abortFlag.set(false)
        processQueue()
        return item
    }

    /**
     * Hide batch for mediaList; hideMediaItems stores each file under a new timestamp name and
     * records it in AlbumDB.
     */
    fun enqueueMediaHide(albumName: String, mediaList: List<MediaItem>): VaultRepository {
        val item = VaultRepository()
        item.index = 2
        item.setCurrentFolder(albumName)
        item.mediaList.addAll(mediaList)
        synchronized(transferMaps) { this.transferMaps[albumName] = item }
        this.abortFlag.set(false)
        processQueue()
        return item
    }

    /**
     * Restore batch; each item goes back to its fromPath through moveMediaFile.
     */
    fun enqueueMediaRestore(albumName: String, mediaList: List<MediaItem>): VaultRepository {
        val item = VaultRepository()
        item.index = 1
        item.setCurrentFolder(albumName)
        item.mediaList.addAll(mediaList)
        synchronized(transferMaps) { this.transferMaps[albumName] = item }
        this.abortFlag.set(false)
        processQueue()
        return item
    }

    /**
     * File batches use the current time in milliseconds as key, so two calls within the same
     * millisecond share a key and only the later batch is kept.
     */
    fun enqueueFileDelete(fileList: List<HideFile>): VaultRepository {
        val key = System.currentTimeMillis().toString()
        val item = VaultRepository()
        item.index = 0
        item.fileList.addAll(fileList)
        synchronized(transferMaps) { this.transferMaps[key] = item }
        this.abortFlag.set(false)
        processQueue()
        return item
    }

    /**
     * outputDir is stored through setSelection; moveFiles takes each target from the file's own
     * fromPath.
     */
    fun enqueueFileRestore(fileList: List<HideFile>, outputDir: Int): VaultRepository {
        val key = System.currentTimeMillis().toString()
        val item = VaultRepository()
        item.index = 1
        item.setSelection(outputDir)
        item.fileList.addAll(fileList)
        synchronized(transferMaps) { this.transferMaps[key] = item }
        this.abortFlag.set(false)
        processQueue()
        return item
    }

    fun enqueueFileHide(fileList: List<HideFile>, outputDir: Int): VaultRepository {
        val key = System.currentTimeMillis().toString()
        val item = VaultRepository()
        item.index = 2
        item.setSelection(outputDir)
        item.fileList.addAll(fileList)
        synchronized(transferMaps) { this.transferMaps[key] = item }
        this.abortFlag.set(false)
        processQueue()
        return item
    }

    /**
     * Public but blocking, so it must run off the main thread as processQueue does. The 500 ms
     * pause comes after onTransferStart is posted and before the first item.
     */
    @WorkerThread
    fun deleteFiles(item: VaultRepository): Unit {
        mainHandler.post {
            for (l in listeners) l.onTransferStart()
        }

        SystemClock.sleep(500)
        val totalFiles = item.fileList.size
        var failed = false
        // Stops at the first failure: its path goes to errPaths, every pending batch is dropped,
        // listeners get onProgress(i, status) and onFinish is skipped. Example: with 4 files where
        // the third fails, onItemDone runs for 0 and 1, then onProgress(2, code).
        for (i in 0 until totalFiles) {
            if (abortFlag.get()) {
                break
            }

            // i is zero-based; the notification title for the first of 3 items reads 1 / 3.
            mainHandler.post { showProgressNotification(i, totalFiles, 0) }

            // Entries that are not HideFile are skipped with no callback and no path recorded.
            val f = item.fileList[i] as? HideFile
            if (f != null) {
                val delet_status = deleteFile(f)

                if (delet_status != 0) {
                    item.errPaths.add(f.path)
                    clearTransferMaps()
                    mainHandler.post {
                        for (l in listeners) l.onProgress(i, delet_status)
                    }
                    failed = true
                    break
                } else {
                    item.delPaths.add(f.path)
                    mainHandler.post {
                        for (l in listeners) l.onItemDone(i)
                    }
                }
            }
        }
        // onFinish is only reported when no item failed
        if (!failed) {
            mainHandler.post {
                for (l in listeners) l.onFinish()
            }
        }
        // Runs after every outcome: success, failure or abort.
        DatabaseHelper.refresh(ctx)
    }

    /**
     * Same sequence as deleteFiles, but each MediaItem goes through deleteMedia, which also
     * removes its hidden-path file.
     */
    @WorkerThread
    private fun deleteMediaItems(item: VaultRepository): Unit {
        mainHandler.post {
            for (l in listeners) l.onTransferStart()
        }

        SystemClock.sleep(500)
        val totalFiles = item.mediaList.size
        var failed = false
        for (i in 0 until totalFiles) {
            if (abortFlag.get()) {
                break
            }

            mainHandler.post { showProgressNotification(i, totalFiles, 0) }

            val f = item.mediaList[i] as? MediaItem
            if (f != null) {
                val delet_status = deleteMedia(f)

                if (delet_status != 0) {
                    item.errPaths.add(f.path)
                    clearTransferMaps()
                    mainHandler.post {
                        for (l in listeners) l.onProgress(i, delet_status)
                    }
                    failed = true
                    break
                } else {
                    item.delPaths.add(f.path)
                    mainHandler.post {
                        for (l in listeners) l.onItemDone(i)
                    }
                }
            }
        }

        if (!failed) {
            mainHandler.post {
                for (l in listeners) l.onFinish()
            }
        }

        DatabaseHelper.refresh(ctx)
    }

    /**
     * Restores plain files through moveFile; success paths go to movPaths, and a status of 1 means
     * canCopyTo refused the target.
     */
    @WorkerThread
    private fun moveFiles(item: VaultRepository): Unit {
        mainHandler.post {
            for (l in listeners) l.onTransferStart()
        }

        SystemClock.sleep(500)
        val totalFiles = item.fileList.size
        var failed = false
        for (i in 0 until totalFiles) {
            if (abortFlag.get()) {
                break
            }

            mainHandler.post { showProgressNotification(i, totalFiles, 1) }

            val f = item.fileList[i] as? HideFile
            if (f != null) {
                val movet_status = moveFile(f)

                if (movet_status != 0) {
                    item.errPaths.add(f.path)
                    clearTransferMaps()
                    mainHandler.post {
                        for (l in listeners) l.onProgress(i, movet_status)
                    }
                    failed = true
                    break
                } else {
                    item.movPaths.add(f.path)
                    mainHandler.post {
                        for (l in listeners) l.onItemDone(i)
                    }
                }
            }
        }

        if (!failed) {
            mainHandler.post {
                for (l in listeners) l.onFinish()
            }
        }

        DatabaseHelper.refresh(ctx)
    }

    /**
     * Restores media through moveMediaFile, which rewrites f.path to the target before returning,
     * so movPaths and errPaths hold destination paths rather than vault paths.
     */
    @WorkerThread
    private fun moveMediaItems(item: VaultRepository): Unit {
        mainHandler.post {
            for (l in listeners) l.onTransferStart()
        }

        SystemClock.sleep(500)
        val totalFiles = item.mediaList.size
        var failed = false
        for (i in 0 until totalFiles) {
            if (abortFlag.get()) {
                break
            }

            mainHandler.post { showProgressNotification(i, totalFiles, 1) }

            val f = item.mediaList[i] as? MediaItem
            if (f != null) {
                val movet_status = moveMediaFile(f)

                if (f.isVideo()) {
                }

                if (movet_status != 0) {
                    item.errPaths.add(f.path)
                    clearTransferMaps()
                    mainHandler.post {
                        for (l in listeners) l.onProgress(i, movet_status)
                    }
                    failed = true
                    break
                } else {
                    item.movPaths.add(f.path)
                    mainHandler.post {
                        for (l in listeners) l.onItemDone(i)
                    }
                }
            }
        }

        if (!failed) {
            mainHandler.post {
                for (l in listeners) l.onFinish()
            }
        }

        DatabaseHelper.refresh(ctx)
    }

    /**
     * Hides plain files through hideFile; renameOrCopy status codes reach onProgress unchanged.
     */
    @WorkerThread
    private fun hideFiles(item: VaultRepository): Unit {
        mainHandler.post {
            for (l in listeners) l.onTransferStart()
        }

        SystemClock.sleep(500)
        val totalFiles = item.fileList.size
        var failed = false
        for (i in 0 until totalFiles) {
            if (abortFlag.get()) {
                break
            }

            mainHandler.post { showProgressNotification(i, totalFiles, 2) }

            val f = item.fileList[i]
            val encr_stat = hideFile(f)

            if (encr_stat != 0) {
                item.errPaths.add(f.path)
                clearTransferMaps()
                mainHandler.post {
                    for (l in listeners) l.onProgress(i, encr_stat)
                }
                failed = true
                break
            } else {
                item.movPaths.add(f.path)
                mainHandler.post {
                    for (l in listeners) l.onItemDone(i)
                }
            }
        }

        if (!failed) {
            mainHandler.post {
                for (l in listeners) l.onFinish()
            }
        }

        DatabaseHelper.refresh(ctx)
    }

    /**
     * Waits 1000 ms rather than 500 before the first item. hideMedia turns any rename or copy
     * failure into -1, so listeners see 1 or -1 here rather than the specific copy codes.
     */
    @WorkerThread
    private fun hideMediaItems(item: VaultRepository): Unit {
        mainHandler.post {
            for (l in listeners) l.onTransferStart()
        }

        SystemClock.sleep(1000)
        val totalFiles = item.mediaList.size
        var failed = false
        for (i in 0 until totalFiles) {
            if (abortFlag.get()) {
                break
            }

            mainHandler.post { showProgressNotification(i, totalFiles, 2) }

            val f = item.mediaList[i]
            val encr_stat = hideMedia(f)

            if (f.isVideo()) {
            }

            if (encr_stat != 0) {
                item.errPaths.add(f.path)
                clearTransferMaps()
                mainHandler.post {
                    for (l in listeners) l.onProgress(i, encr_stat)
                }
                failed = true
                break
            } else {
                item.movPaths.add(f.path)
                mainHandler.post {
                    for (l in listeners) l.onItemDone(i)
                }
            }
        }

        if (!failed) {
            mainHandler.post {
                for (l in listeners) l.onFinish()
            }
        }

        DatabaseHelper.refresh(ctx)
    }

    /**
     * Returns 0 or -1. A path inside app data is refused before anything is deleted; a file that
     * no longer exists still counts as deleted and its AlbumDB row is removed. The hidden-path
     * file is deleted best effort and its result ignored.
     */
    private fun deleteMedia(m: MediaItem): Int {
        try {
            val deleteFile = File(m.path)
            val path = deleteFile.getAbsolutePath()

            if (StorageUtils.isAppDataPath(path)) {
                return -1
            }

            if (deleteFile.exists() && !deleteFile.delete()) {
                return -1
            }

            val hiddenPath = m.getHiddenPath()
            if (hiddenPath.length > 0 && !StorageUtils.isAppDataPath(hiddenPath)) {
                File(hiddenPath).delete()
            }

            AlbumDB.instance.deleteMedia(m.dbId)
            return 0
        } catch (e: Throwable) {
            e.printStackTrace()
            return -1
        }
    }

    /**
     * Single-item delete on its own task, outside transferMaps: it neither sets currentItem nor
     * notifies listeners, and it may run while a batch loop is active. The callback gets
     * deleteMedia's code, or -1 when the task gives no result.
     */
    fun deleteMedia(media: MediaItem, callback: (Int) -> Unit): Unit {
        val task = SafeAsyncTask<Any, Any, Int>()
        task.setBackgroundTask {
            SystemClock.sleep(500)
            val status = deleteMedia(media)
            DatabaseHelper.refresh(ctx)
            status
        }
        task.setPostExecuteCallback { status -> callback(status ?: -1) }
        task.executeSafe()
    }

    /**
     * Works like the callback form of deleteMedia; the callback can receive any moveMediaFile
     * code, e.g. 1 when canCopyTo refuses the target.
     */
    fun restoreMedia(media: MediaItem, callback: (Int) -> Unit): Unit {
        val task = SafeAsyncTask<Any, Any, Int>()
        task.setBackgroundTask {
            SystemClock.sleep(500)
            // moveMediaFile moves the item out to its original path.
            val status = moveMediaFile(media)
            DatabaseHelper.refresh(ctx)
            status
        }
        task.setPostExecuteCallback { status -> callback(status ?: -1) }
        task.executeSafe()
    }

    /**
     * Moves a vault media file from path back to fromPath. Returns 0 on success, 1 when canCopyTo
     * refuses, a renameOrCopy or copyFile code on a failed move, or -1 on an exception or failed
     * delete. skipCopy marks the single retry and stops further recursion.
     */
    private fun moveMediaFile(m: MediaItem, skipCopy: Boolean = false): Int {
        try {
            val file = File(m.path)
            val ext = if (m.isVideo()) ".mp4" else ".jpg"

            val rawName = m.fromPath
            val fileExt = FileNameUtils.getExtension(rawName) ?: ""
            // Example: a video with fromPath /x/a becomes /x/a.mp4, an image becomes /x/a.jpg, and
            // /x/a.png stays as it is.
            var target = if (fileExt.isEmpty()) m.fromPath + ext else m.fromPath
            var dst = File(target)
            // Rewritten before any check, so on every later return the item points at the intended
            // target.
            m.path = target

            // if already at destination, just delete source and update DB; a source that is the
            // destination path itself is the only copy and is kept
            if (file.equalsFile(dst)) {
                val samePath = file.canonicalPath == dst.canonicalPath
                if (samePath || file.delete()) {
                    AlbumDB.instance.deleteMedia(m.dbId)
                    // When the source is a different file, the scanner entry removed is fromPath,
                    // the original location.
                    if (samePath) MediaScanner.scanFile(ctx, target) else MediaScanner.removeFile(ctx, m.fromPath)
                    return 0
                } else {
                    return -1
                }
            }

            // Checked against the first candidate target, before a free name is chosen.
            if (!StorageUtils.canCopyTo(ctx, file, dst)) {
                return 1
            }

            // pick a free name by appending _1, _2, ...
            if (dst.exists()) {
                val ext = FileNameUtils.getExtension(target)
                // Example: /x/a.jpg exists, so base is /x/a and the loop tries /x/a_1.jpg,
                // /x/a_2.jpg and so on; counter only grows, so it ends at the first unused name.
                val base = target.substring(0, target.length - ext.length - 1)
                var counter = 1

                while (dst.exists()) {
                    target = "${base}_${counter}.${ext}"
                    dst = File(target)
                    counter = counter + 1
                }
                // The gallery entry below is made for the free name the file takes.
                m.path = target
            }

            // The hidden-path file is deleted before the move and is not brought back if the move
            // then fails.
            val thumb = m.getHiddenPath()
            if (thumb.length > 0 && !StorageUtils.isAppDataPath(thumb)) {
                File(thumb).delete()
            }

            // A missing source skips the move: the AlbumDB row is still dropped, the target is
            // removed from the scanner since it does not exist, and 0 is returned.
            if (file.exists()) {
                val ret = renameOrCopy(file, dst)
                // 2 means one of the paths lies in app data; no retry is tried for it.
                if (ret == 2) return ret

                // on failure, retry once with a target inside the app vault directory
                if (ret != 0 && Build.VERSION.SDK_INT >= 19 && !skipCopy) {
                    // The retry moves the same source to a path under the vault directory made
                    // from name2 and the chosen file name, e.g. Trip/a.jpg inside it when name2 is
                    // Trip; the recursive call's result is returned as it is.
                    val halfItem = m.copy()
                    val splitPath = m.name2 + File.separator + dst.name
                    halfItem.path = file.absolutePath
                    halfItem.fromPath = File(DisplayUtils.getAppLockVaultPath(), splitPath).absolutePath
                    return moveMediaFile(halfItem, true)
                }
                if (ret != 0) return ret
            }

            // drop the DB entry and update the media store
            AlbumDB.instance.deleteMedia(m.dbId)
            // Whether the target exists as a file decides between registering it through
            // hideMediaFile plus a scan, or removing it from the scanner.
            val dstImpl = File(target)
            if (dstImpl.exists() && !dstImpl.isDirectory()) {
                MediaStorage.hideMediaFile(ctx, m)
                MediaScanner.scanFile(ctx, target)
            } else {
                MediaScanner.removeFile(ctx, target)
            }

            return 0
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return -1
    }

    /**
     * Plain-file counterpart of moveMediaFile: an extensionless fromPath gets its extension from
     * the MIME type, the chosen target is written back into fromPath rather than path, there is no
     * retry, and success registers the file through MediaFileUtils.addToMediaStore.
     */
    private fun moveFile(m: HideFile): Int {
        try {
            val file = File(m.path)
            val fileExt = FileNameUtils.getExtension(m.fromPath) ?: ""
            val ext = MediaFileUtils.getExtensionForMime(m.mimeType)
            var target = if (fileExt.isEmpty()) m.fromPath + ext else m.fromPath
            var dst = File(target)
            m.fromPath = target

            if (file.equalsFile(dst)) {
                val samePath = file.canonicalPath == dst.canonicalPath
                if (samePath || file.delete()) {
                    AlbumDB.instance.deleteMedia(m.dbId)
                    if (samePath) MediaScanner.scanFileWithMime(ctx, target, m.mimeType) else MediaScanner.removeFile(ctx, m.fromPath)
                    return 0
                } else {
                    return -1
                }
            }

            if (!StorageUtils.canCopyTo(ctx, file, dst)) {
                return 1
            }

            // pick a free name by appending _1, _2, ...
            if (dst.exists()) {
                val dstExt = FileNameUtils.getExtension(target)
                val base = target.substring(0, target.length - dstExt.length - 1)
                var counter = 1

                while (dst.exists()) {
                    target = "${base}_${counter}.${dstExt}"
                    dst = File(target)
                    counter = counter + 1
                }
                m.fromPath = target
            }

            if (file.exists()) {
                val ret = renameOrCopy(file, dst)
                // Any failure stops the method and keeps the record; otherwise whether the target
                // exists decides between scan and removal.
                if (ret != 0) return ret
            }

            AlbumDB.instance.deleteMedia(m.dbId)
            val restored = File(target)
            if (restored.exists() && !restored.isDirectory()) {
                MediaFileUtils.addToMediaStore(ctx, m)
                MediaScanner.scanFileWithMime(ctx, target, m.mimeType)
            } else {
                MediaScanner.removeFile(ctx, target)
            }
            return 0
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return -1
    }

    /**
     * Same rules as the private deleteMedia without the hidden-path file: app-data paths are
     * refused with -1, and a missing file still has its row removed.
     */
    private fun deleteFile(f: HideFile): Int {
        try {
            val deleteFile = File(f.path)
            val path = deleteFile.getAbsolutePath()

            if (StorageUtils.isAppDataPath(path)) {
                return -1
            }

            if (deleteFile.exists() && !deleteFile.delete()) {
                return -1
            }

            AlbumDB.instance.deleteMedia(f.dbId)
            return 0
        } catch (e: Throwable) {
            e.printStackTrace()
            return -1
        }
    }

    /**
     * Moves a media file into vault storage under a name taken from the current time and records
     * it in AlbumDB. Returns 0, 1 when canCopyTo refuses, or -1 for any other failure.
     */
    private fun hideMedia(m: MediaItem): Int {
        try {
            if (!isMediaMimeType(m.mimeType)) return -1
            val path = m.path
            if (path.length == 0) {
                return -1
            }

            // ts feeds the random path, the stored file_name and the timestamp column, so all
            // three agree.
            val ts = System.currentTimeMillis()
            val fromPath = File(path)

            val mimeType = m.mimeType
            val destPath = File(MediaStorage.pickRandomPath(ts.toString(), MediaStorage.typeForMime(mimeType)))

            val thumbPath = MediaStorage.normalizePath(destPath.absolutePath)
            val fileExt = FileNameUtils.getExtension(fromPath.name)

            if (!StorageUtils.canCopyTo(ctx, fromPath, destPath)) {
                return 1
            }

            // With srcToNull set, a copy deletes the source afterwards; a successful rename needs
            // no delete.
            if (renameOrCopy(fromPath, destPath, true) != 0) return -1

            // The thumbnail move's result is ignored, so a missing thumbnail does not fail the
            // item.
            val oldThumb = File(m.getTitle(ctx))
            renameOrCopy(oldThumb, File(thumbPath), true)

            val card = ContentValues()
            card.put("from_path", path)

            // Example: with name2 empty and a source of /sdcard/DCIM/Camera/a.jpg the album is
            // Camera; a source with no parent gives an empty album.
            val album = when {
                m.name2.length > 0 -> m.name2
                else -> fromPath.parentFile?.name ?: ""
            }
            card.put("album", album)

            // dest_path stores the cache form of destPath, while m.description below takes its
            // absolute path.
            val cachePath = MediaStorage.toCachePath(destPath.absolutePath)
            card.put("dest_path", cachePath)
            card.put("thumb_path", thumbPath)
            card.put("file_name", ts.toString())
            card.put("file_type", m.mimeType)
            card.put("rotation", m.position)
            card.put("file_ext", fileExt)
            card.put("timestamp", ts)

            // If the insert fails, the file is moved back from destPath and -1 is returned.
            if (AlbumDB.instance.insertMedia(card) == -1L) {
                renameOrCopy(destPath, fromPath, true)
                return -1
            }

            m.description = destPath.absolutePath

            // When no media-store row is deleted, the old path is rescanned instead.
            if (m.deleteFromMediaStore(ctx) <= 0) {
                MediaScanner.scanFileWithMime(ctx, fromPath.absolutePath, m.mimeType)
            }
            return 0
        } catch (e: Throwable) {
            e.printStackTrace()
            return -1
        }
    }

    /**
     * Moves a plain file into the vault using the source and destination prepared by
     * HideItemCopier.createCopy and records it through MediaDao. Returns 0, 1 when canCopyTo
     * refuses, the renameOrCopy code on a failed move, or -1 for an empty MIME type or path, a
     * failed insert or an exception.
     */
    private fun hideFile(f: HideFile): Int {
        try {
            if (f.mimeType.length == 0) {
                return -1
            }

            val path = f.path
            if (path.length == 0) {
                return -1
            }

            val hideItem = HideItemCopier.createCopy(f)
            val fromFile = File(hideItem.fromPath)
            val destFile = File(hideItem.path)
            if (!StorageUtils.canCopyTo(ctx, fromFile, destFile)) {
                return 1
            }

            val res = renameOrCopy(fromFile, destFile, true)
            if (res != 0) return res

            val dbId = MediaDao.insertFile(hideItem)
            if (dbId == -1L) {
                // As in hideMedia, a failed insert moves the file back before -1 is returned.
                renameOrCopy(destFile, fromFile, true)
                return -1
            }
            if (f.deleteFromMediaStore(ctx) <= 0) {
                MediaScanner.scanFileWithMime(ctx, fromFile.absolutePath, f.mimeType)
            }
            return 0
        } catch (e: Throwable) {
            e.printStackTrace()
            return -1
        }
    }

    /**
     * Posts or replaces notification 1005. Mode 0, 1 or 2 picks the delete, move or hide message,
     * and mode 2 also switches to the down-arrow icon; any other mode leaves both resource ids at
     * 0.
     */
    private fun showProgressNotification(idx: Int, total: Int, mode: Int): Unit {
        var notification_icon = R.drawable.ic_arrow_up_white_24dp
        val messageRes: Int
        if (mode == 0) {
            messageRes = R.string.deleting_progress
        } else if (mode == 1) {
            messageRes = R.string.moving_progress
        } else if (mode == 2) {
            messageRes = R.string.encrypting_progress
            notification_icon = R.drawable.ic_arrow_down_white_24dp
        } else {
            messageRes = 0
            notification_icon = 0
        }

        try {
            val remoteViews = RemoteViews(ctx.packageName, R.layout.the_notification)
            val cancelIntent = PendingIntent.getBroadcast(ctx, 0, Intent("com.elnonor.applock.ACTION_MEDIAS_ACTION_ABORT"), 0)
            // Tapping icon1 sends the abort broadcast that abortReceiver turns into abortFlag.
            remoteViews.setOnClickPendingIntent(android.R.id.icon1, cancelIntent)

            // Example: idx 2 with total 5 gives the title 3 / 5, while progressCounter below reads
            // 2/5 and the bar stands at 2 of 5.
            val counterLabel = "${idx + 1} / $total"
            val notifBuilder = NotificationHelper.createBuilder(ctx)
            notifBuilder.setSmallIcon(notification_icon)
                    .setTicker(counterLabel)

            notifBuilder.setOngoing(true).setContentTitle(counterLabel)
            notifBuilder.setWhen(System.currentTimeMillis())
            notifBuilder.setContent(remoteViews)

            val stubIntent = PendingIntent.getBroadcast(ctx, 0, Intent(), 0)
            notifBuilder.setContentIntent(stubIntent)

            val built = notifBuilder.build()
            // With FLAG_NO_CLEAR and ongoing set, the notification cannot be swiped away; it is
            // removed by cancelNotification in processQueue's post-execute callback.
            built.flags = built.flags or Notification.FLAG_NO_CLEAR
            remoteViews.setProgressBar(android.R.id.progress, total, idx, false)

            val progressCounter = "$idx/$total"
            remoteViews.setTextViewText(R.id.txt_progress, ctx.getString(messageRes, progressCounter))
            NotificationHelper.postNotification(ctx, 1005, built)
        } catch (e: Throwable) {
            // Errors are only printed, so a notification failure never stops the batch.
            e.printStackTrace()
        }
    }

    fun isMediaMimeType(mimeType: String): Boolean {
        if (mimeType.length == 0) {
            return false
        }
        // Example: image/jpeg and video/mp4 pass, audio/mpeg fails. The test is contains, not a
        // prefix match, so any string holding image/ or video/ passes.
        return mimeType == "vnd.android.cursor.dir/image" || mimeType == "vnd.android.cursor.dir/video" || mimeType.contains("image/") || mimeType.contains("video/")
    }

    @Throws(IOException::class)
    fun renameOrCopy(srcFile: File, destFile: File, srcToNull: Boolean = false): Int {
        if (!StorageUtils.isAppDataPath(srcFile.getAbsolutePath()) && !StorageUtils.isAppDataPath(destFile.getAbsolutePath())) {
            if (destFile.exists()) {
                return 3
            }
            if (destFile.isDirectory()) {
                return 4
            }
            // renameTo fails, for example, across storage volumes; then the bytes are copied.
            return if (!srcFile.renameTo(destFile)) copyFile(srcFile, destFile, srcToNull) else 0
        }
        return 2
    }

    @Throws(IOException::class)
    fun copyFile(srcFile: File, destFile: File, srcToNull: Boolean): Int {
        val sourceExists = srcFile.exists()
        if (!sourceExists) {
            return 10
        }
        if (srcFile.isDirectory()) {
            return 11
        }
        if (srcFile.getCanonicalPath() == destFile.getCanonicalPath()) {
            return 12
        }
        val destParent = destFile.parentFile
        // mkdirs returns false for a directory that already exists, so isDirectory covers that
        // case.
        if (destParent == null || destParent.mkdirs() || destParent.isDirectory) {
            if (destFile.exists() && !destFile.canWrite()) {
                return 14
            }
            val src_length = srcFile.length()
            val src_abs_path = srcFile.getAbsolutePath()
            val dest_abs_path = destFile.getAbsolutePath()
            // abortFlag is handed to the copy as its cancel check; whenever copyFileCancelable
            // returns false the result is 15.
            val is_copied_error = !FileHelper.copyFileCancelable(src_abs_path, dest_abs_path) { abortFlag.get() }
            // Example: a 10 MB source whose copy stops at 4 MB fails the length check, the partial
            // destination is deleted and 15 is returned.
            val success = !is_copied_error && destFile.exists() && destFile.length() == src_length
            try {
                if (success) {
                    // On success the source's modification time is kept, and the source is deleted
                    // only when srcToNull is set.
                    destFile.setLastModified(srcFile.lastModified())
                    if (srcToNull) srcFile.delete()
                } else {
                    destFile.delete()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return if (success) 0 else 15
        }
        return 13
    }
}
