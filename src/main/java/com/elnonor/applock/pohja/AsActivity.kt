/*
 * Adds runWithProgress, which shows a loading dialog the user cannot dismiss and runs
 * MediaStorage.gatherHiddenFiles in a SafeAsyncTask background step. The dialog is dismissed when
 * the task posts its result.
 */
package com.elnonor.applock.pohja

import android.os.Message
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe
import com.elnonor.applock.kernel.album.MediaStorage

abstract class AsActivity : AiActivity() {

    protected fun runWithProgress() {
        showLoadingDialog(false)
        val task = SafeAsyncTask<Any, Any, Boolean>().apply {
            setBackgroundTask { MediaStorage.gatherHiddenFiles(); true }
            setPostExecuteCallback { dismissProgressDialog() }
        }
        task.executeSafe()
    }

    override fun onHandlerMessage(msg: Message) {
        super.onHandlerMessage(msg)
        when (msg.what) {
        }
    }
}
