/*
 * Rebuilds the app scene groups through AppLister in a SafeAsyncTask background step on every
 * loadAppGroups call, and posts the list to appGroups for observers.
 */
package com.elnonor.applock.ydin.turva.common

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.android.extensions.executeSafe
import app.android.extensions.SafeAsyncTask
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.data.SceneData

class CMalli : ViewModel() {

    val appGroups: MutableLiveData<List<SceneData>> by lazy {
        MutableLiveData<List<SceneData>>()
    }

    fun loadAppGroups(ctx: Context) {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            val list = AppLister.buildGroups(ctx)
            // postValue delivers on the main thread, and if two loads post before it runs,
            // observers see only the later list.
            appGroups.postValue(list)
            true
        }
        task.executeSafe()
    }
}
