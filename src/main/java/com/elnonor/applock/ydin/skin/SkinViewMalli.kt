/*
 * Publishes the skin list through LiveData. loadThemes posts the result of ThemeHelper.loadSkins
 * at once. It then starts a background task that waits 150 ms, reads ThemeHelper.getCachedSkins
 * and posts that list only if it holds more skins. postValue is used because the second post comes
 * from the background thread.
 */
package com.elnonor.applock.ydin.skin

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.android.extensions.AsyncTaskUtils
import app.android.extensions.SafeAsyncTask
import app.android.extensions.tryCatch
import com.elnonor.applock.util.ThemeHelper

class SkinViewMalli : ViewModel() {
    val themeList: MutableLiveData<List<SkinItem>> by lazy { MutableLiveData<List<SkinItem>>() }

    fun loadThemes(ctx: Context) {
        tryCatch {
            ThemeHelper.loadSkins(ctx).let { list ->
                themeList.postValue(list)

                // Reload after a short delay and publish only if more skins were found
                val async = SafeAsyncTask<Any, Any, Boolean>()
                async.setBackgroundTask {
                    SystemClock.sleep(150)
                    val skins = ThemeHelper.getCachedSkins(ctx)
                    // For example, 4 skins loaded and 6 cached posts the 6. If the cache holds 4
                    // or is empty, the first list stays.
                    if (skins.isNotEmpty() && skins.size > list.size) {
                        themeList.postValue(skins)
                    }
                    true
                }
                AsyncTaskUtils.executeSafe(async)
            }

        }
    }
}
