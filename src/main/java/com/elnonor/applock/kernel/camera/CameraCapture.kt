package com.elnonor.applock.kernel.camera

import android.content.Context
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe
import java.io.File

/**
 * Takes one silent front-camera photo into a path; the callback runs on the main thread once the
 * photo is saved there.
 */
abstract class CameraCapture(protected val ctx: Context) {

    private var callback: (() -> Unit)? = null

    fun setCallback(block: () -> Unit) {
        callback = block
    }

    abstract fun capture(path: String)

    /** Decodes, rotates and saves the JPEG off the main thread, then reports a saved file. */
    protected fun deliver(data: ByteArray, path: String, rotation: Int) {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            File(path).parentFile?.mkdirs()
            IntruderPhotos.decodeAndSave(ctx, data, path, rotation)
            File(path).exists()
        }
        task.setPostExecuteCallback { saved -> if (saved == true) callback?.invoke() }
        task.executeSafe()
    }
}
