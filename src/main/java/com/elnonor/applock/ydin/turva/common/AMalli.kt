/*
 * Holds three observable lists for a media screen and fills them from device queries run as
 * background tasks. Each load method starts its own SafeAsyncTask whose body runs one query and
 * posts the result into a LiveData that observers receive. galleryList and mediaList choose a
 * video or image query by an isVideo flag. loadFileList, loadAllFiles and loadRecentFiles all
 * share fileList, so whichever finishes last decides what it holds.
 */
package com.elnonor.applock.ydin.turva.common

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe

import com.elnonor.applock.kernel.album.MediaItem
import com.elnonor.applock.kernel.hidden.HideFile
import com.elnonor.applock.kernel.media.AudioStore
import com.elnonor.applock.kernel.media.ImageBucket
import com.elnonor.applock.kernel.media.ImageStore
import com.elnonor.applock.kernel.media.MediaFileUtils
import com.elnonor.applock.kernel.media.MediaStoreQuery

class AMalli : ViewModel() {
    /**
     * Each initializer object is passed to lazy, so its LiveData is created on first access. Under
     * lazy's default synchronized mode it is created only once, even when a background task
     * reaches it first.
     */
    private object GalleryListInitializer : Function0<MutableLiveData<List<ImageBucket>>> {
        override fun invoke(): MutableLiveData<List<ImageBucket>> = MutableLiveData()
    }

    private object MediaListInitializer : Function0<MutableLiveData<List<MediaItem>>> {
        override fun invoke(): MutableLiveData<List<MediaItem>> = MutableLiveData()
    }

    private object FileListInitializer : Function0<MutableLiveData<List<HideFile>>> {
        override fun invoke(): MutableLiveData<List<HideFile>> = MutableLiveData()
    }

    val galleryList: MutableLiveData<List<ImageBucket>> by lazy(GalleryListInitializer)
    val mediaList: MutableLiveData<List<MediaItem>> by lazy(MediaListInitializer)
    val fileList: MutableLiveData<List<HideFile>> by lazy(FileListInitializer)

    fun loadGalleryList(ctx: Context, isVideo: Boolean) {
        SafeAsyncTask<Any?, Any?, Boolean>().apply {
            // postValue may be called from any thread, unlike setting value directly, which suits
            // a block set as the background task. Each post replaces the whole list rather than
            // merging with it.
            setBackgroundTask {
                if (isVideo)
                    galleryList.postValue(MediaStoreQuery.getBuckets(ctx))
                else
                    galleryList.postValue(ImageStore.getBuckets(ctx))
                // The list reaches observers through the LiveData post; true only fills the task's
                // Boolean result type.
                true
            }
            executeSafe()
        }

    }

    fun loadFileList(ctx: Context) {
        SafeAsyncTask<Any?, Any?, Boolean>().apply {
            setBackgroundTask {
                fileList.postValue(AudioStore.queryAudioFiles(ctx))
                true
            }
            executeSafe()
        }
    }

    fun loadAllFiles(ctx: Context) {
        SafeAsyncTask<Any?, Any?, Boolean>().apply {
            setBackgroundTask {
                fileList.postValue(MediaFileUtils.queryDocuments(ctx))
                true
            }
            executeSafe()
        }
    }


    /**
     * bucketId and album go unchanged to the chosen query. The result replaces all of mediaList,
     * so opening another album drops the previous album's items once the new query posts.
     */
    fun loadAlbumMedia(
        ctx: Context,
        bucketId: String,
        album: String,
        isVideo: Boolean
    ) {
        SafeAsyncTask<Any?, Any?, Boolean>().apply {
            setBackgroundTask {
                if (isVideo)
                    mediaList.postValue(MediaStoreQuery.getItemsInBucket(ctx, bucketId, album))
                else
                    mediaList.postValue(ImageStore.getImagesInBucket(ctx, bucketId, album))
                true
            }
            executeSafe()
        }
    }

    fun loadRecentFiles(ctx: Context) {
        SafeAsyncTask<Any?, Any?, Boolean>().apply {
            setBackgroundTask {
                fileList.postValue(MediaFileUtils.queryApkFiles(ctx))
                true
            }
            executeSafe()
        }
    }
}
