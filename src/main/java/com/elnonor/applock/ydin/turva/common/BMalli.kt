/*
 * Builds the app scene groups through AppLister in a SafeAsyncTask background step and posts them
 * to observers through appGroups. The callback field is a one-time hook that runs in the
 * post-execute step of the first load.
 */
package com.elnonor.applock.ydin.turva.common

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.android.extensions.executeSafe
import app.android.extensions.SafeAsyncTask
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.data.SceneData

class BMalli : ViewModel() {

    val appGroups: MutableLiveData<List<SceneData>> by lazy {
        MutableLiveData<List<SceneData>>()
    }

    var callback: (() -> Unit)? = null

    // The callback fires only once, after the first completed load
    private var pending = true

    fun loadAppGroups(ctx: Context) {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            val list = AppLister.buildGroups(ctx)
            appGroups.postValue(list)
            true
        }
        task.setPostExecuteCallback {
            // If callback is still null when the first load finishes, pending is cleared anyway,
            // so a callback set after that point never fires.
            if (pending) {
                pending = false
                callback?.invoke()
            }
        }
        task.executeSafe()
    }
}
