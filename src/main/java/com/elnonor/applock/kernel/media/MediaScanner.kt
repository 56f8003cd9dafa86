package com.elnonor.applock.kernel.media

import android.content.Context
import android.media.MediaScannerConnection

/**
 * Tells the MediaStore about files that appeared (scan) or went away (remove).
 */
object MediaScanner {

    fun scanFile(ctx: Context, path: String) {
        scanFileWithMime(ctx, path, null)
    }

    /**
     * A null MIME type lets the scanner work it out from the extension.
     */
    fun scanFileWithMime(ctx: Context, path: String, mimeType: String?) {
        try {
            val mimeTypes = if (mimeType.isNullOrEmpty()) null else arrayOf(mimeType)
            MediaScannerConnection.scanFile(ctx, arrayOf(path), mimeTypes, null)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun removeFile(ctx: Context, path: String) {
        try {
            MediaFileUtils.deleteFromMediaStore(ctx, path)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
