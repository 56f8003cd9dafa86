/*
 * Shows one intruder photo full size, with delete and save actions. start stops the app service
 * when the caller is an AiActivity, puts the MediaItem in AsuraApp's temp store, and launches for
 * a result. onCreate reads that item back and finishes at once if none is there. The item's title
 * is the image file path, and its path loads the small icon. Deleting removes the file and the
 * IntruderStore entry, then returns RESULT_OK under the caller's request code.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.android.extensions.ActivityUtils
import app.io.FileHelper
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.kernel.camera.IntruderPhotos
import com.elnonor.applock.kernel.camera.IntruderStore
import com.elnonor.applock.kernel.camera.MediaItem
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import app.imageloader.ImageManager
import java.io.File
import java.util.HashMap
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView as BigImageView

class MDActivity : AiActivity() {

    private var intruder: MediaItem? = null
    /**
     * Memoizes findViewById by id. A null lookup is stored but still repeated on the next call,
     * because the cache treats null as a miss.
     */
    private val viewCache = HashMap<Int, View?>()

    fun pathToUri(path: String): Uri? {
        return try {
            Uri.fromFile(File(path))
        } catch (ignored: Throwable) {
            null
        }
    }

    fun findCachedView(id: Int): View? {
        var v = viewCache[id]
        if (v == null) {
            v = findViewById(id)
            viewCache[id] = v
        }
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intruder_photo_item)
        loadIntruder()
        if (intruder == null) {
            finishWithTransition()
            return
        }
        setupClickListeners()
        updateUi()
        ActivityUtils.setImmersiveStatusBar(this)
    }

    private fun loadIntruder() {
        // Reads the item stored under the same key that start uses. The result is null if nothing
        // was stored.
        intruder = AsuraApp.getInstance().takeTemp("EXTRA_INTRUDER") as MediaItem?
    }

    private fun setupClickListeners() {
        (findCachedView(com.elnonor.applock.ViewIds.bivImage) as BigImageView)
            .setOnClickListener { finishWithTransition() }

        (findCachedView(com.elnonor.applock.ViewIds.ivDelete) as ImageView).setOnClickListener {
            when {
                // With no item loaded, the delete click does nothing.
                intruder == null -> {
                }
                else -> {
                    DialogHelper.showIntruderPhotoDeleteDialog(
                        this,
                        this@MDActivity.supportFragmentManager
                    ) {
                        // Removes the file first, then its store record, both keyed by the photo
                        // path. Only after both does it set RESULT_OK, so the caller can refresh
                        // its list.
                        FileHelper.deleteFile(intruder!!.path)
                        IntruderStore.deleteByPath(intruder!!.path)
                        setResult(RESULT_OK)
                        onBackPressed()
                    }
                }
            }
        }

        (findCachedView(com.elnonor.applock.ViewIds.ivDownload) as ImageView).setOnClickListener {
            // The save is passed as the callback to requestStoragePermission.
            checkStoragePermission({
                IntruderPhotos.saveIntruderAsync(
                    this@MDActivity, intruder!!
                ) {
                    ActivityUtils.showToast(
                        this@MDActivity,
                        getString(R.string.save_done)
                    )
                }
            })
        }
    }

    override fun onResume() {
        // Portrait is set before super.onResume runs.
        ActivityUtils.setPortrait(this)
        super.onResume()
    }

    private fun updateUi() {
        // The change broadcast goes out on every call, even when the method returns early below.
        BroadcastSender.sendAction("com.elnonor.applock.ACTION_INVADE_CHANGED")
        // An empty or missing photo path skips filling the time, image and icon views.
        if ((intruder?.path ?: "").isEmpty()) {
            return
        }

        val tvTime = findCachedView(com.elnonor.applock.ViewIds.tvTime) as TextView
        tvTime.text = intruder?.formattedDate ?: ""

        val path = intruder?.path ?: ""
        val mUri = pathToUri(path)
        if (mUri != null) {
            (findCachedView(com.elnonor.applock.ViewIds.bivImage) as BigImageView)
                .setImage(ImageSource.uri(mUri))
        }

        val builder = ImageManager.createRequest(this)
        // The icon loads from the locked app's package (pkg), while the full image uses
        // the photo path.
        builder.loadResource(intruder?.pkg ?: "")
        val ivIcon = findCachedView(com.elnonor.applock.ViewIds.ivIcon) as ImageView
        builder.into(ivIcon)
    }

    companion object {
        fun start(act: Activity, intruder: MediaItem, requestCode: Int) {
            if (act is AiActivity) {
                (act as AiActivity).stopAppService()
            }
            // Stored before launching so onCreate can read it back.
            AsuraApp.getInstance().putTemp("EXTRA_INTRUDER", intruder)
            act.startActivityForResult(Intent(act, MDActivity::class.java), requestCode)
        }
    }
}
