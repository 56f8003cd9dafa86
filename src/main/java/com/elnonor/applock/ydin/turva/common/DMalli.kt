/*
 * Holds the LiveData for the hidden-media screens: photo albums, video albums, the items of one
 * album, documents, APKs, audio files and the text of one file. Each load method runs its query in
 * a SafeAsyncTask background step and posts the result to its matching LiveData, so callers
 * observe the field and then call the loader. The loaders share no state and can run in any order.
 */
package com.elnonor.applock.ydin.turva.common

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.io.FileHelper
import app.android.extensions.executeSafe
import app.android.extensions.SafeAsyncTask
import com.elnonor.applock.kernel.album.AlbumDB
import com.elnonor.applock.kernel.album.AlbumInfo
import com.elnonor.applock.kernel.album.MediaItem
import com.elnonor.applock.kernel.hidden.HideFile
import com.elnonor.applock.kernel.hidden.MediaDao

class DMalli : ViewModel() {

    /**
     * Each field is created lazily on first access, whether that comes from an observer or from
     * the background task that posts to it.
     */
    val photoAlbums: MutableLiveData<List<AlbumInfo>> by lazy {
        MutableLiveData<List<AlbumInfo>>()
    }
    val videoAlbums: MutableLiveData<List<AlbumInfo>> by lazy {
        MutableLiveData<List<AlbumInfo>>()
    }
    val mediaList: MutableLiveData<List<MediaItem>> by lazy {
        MutableLiveData<List<MediaItem>>()
    }
    val fileList: MutableLiveData<List<HideFile>> by lazy {
        MutableLiveData<List<HideFile>>()
    }
    val apkList: MutableLiveData<List<HideFile>> by lazy {
        MutableLiveData<List<HideFile>>()
    }
    val audioList: MutableLiveData<List<HideFile>> by lazy {
        MutableLiveData<List<HideFile>>()
    }
    val textBody: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    fun loadMediaList(album: String, isVideo: Boolean) {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            mediaList.postValue(AlbumDB.instance.getMediaInAlbum(album, isVideo))
            true
        }
        task.executeSafe()
    }

    fun loadAudioList() {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            audioList.postValue(MediaDao.listAudio())
            true
        }
        task.executeSafe()
    }

    fun loadFileList() {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            val s = System.currentTimeMillis()
            fileList.postValue(MediaDao.listDocuments())
            val e = System.currentTimeMillis()
            true
        }
        task.executeSafe()
    }

    fun loadPhotoAlbums() {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            photoAlbums.postValue(AlbumDB.instance.getAlbums())
            true
        }
        task.executeSafe()
    }

    fun loadVideoAlbums() {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            // Passing true here, where loadPhotoAlbums passes no argument, is the only difference
            // between the two album loaders.
            videoAlbums.postValue(AlbumDB.instance.getAlbums(true))
            true
        }
        task.executeSafe()
    }

    fun loadApkList(ctx: Context) {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            // Unlike the other loaders, listing APKs needs a Context, which the task holds until
            // it finishes.
            apkList.postValue(MediaDao.listApks(ctx))
            true
        }
        task.executeSafe()
    }

    fun loadTextBody(path: String) {
        val task = SafeAsyncTask<Any, Any, Boolean>()
        task.setBackgroundTask {
            val body = FileHelper.readFileText(path)
            // A null result from readFileText is posted as an empty string, so observers never
            // receive null from this loader.
            textBody.postValue(body ?: "")
            true
        }
        task.executeSafe()
    }
}
