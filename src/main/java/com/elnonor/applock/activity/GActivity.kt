/*
 * Lists the device's photo or video albums in a grid and opens the chosen one for picking.
 * onCreate reads the video flag first, because both the toolbar title and the load request depend
 * on it. The shared view model loads the album list and publishes it through LiveData, and the
 * observer hands it to the adapter. Tapping an album starts GKActivity for a result, and a
 * RESULT_OK coming back closes this screen as well.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import app.android.extensions.updateSpanCount
import com.chad.library.adapter.base.BaseQuickAdapter
import com.elnonor.applock.R
import com.elnonor.applock.kernel.media.ImageBucket
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.ydin.turva.GLSovitin
import com.elnonor.applock.ydin.turva.common.AMalli
import kotlinx.android.synthetic.main.comingsoon_activity_gallery.*

/**
 * Gallery Activity
 */
class GActivity : AiActivity() {
    // Set once from the intent in readIntentExtras; false when the extra is missing, which means
    // photos.
    private var isVideo: Boolean = false

    private val viewModel: AMalli by lazy {
        ViewModelProvider(this).get(AMalli::class.java)
    }

    private val adapter: GLSovitin by lazy {
        GLSovitin()
    }


    private fun loadGalleries() {
        // The loading layout stays as the adapter's empty view until the observer in setupRecycler
        // swaps it for the empty-gallery layout.
        adapter.setEmptyView(R.layout.comingsoon_loading_view);
        viewModel.loadGalleryList(this, isVideo)
    }


    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.title = getString(
            if (isVideo) {
                R.string.clock_gallery_title_video
            } else {
                R.string.clock_gallery_title_photo
            }
        )
    }

    private fun setupRecycler() {
        rvGalleryList.layoutManager = GridLayoutManager(this, columnCount())
        // The tapped row is cast to ImageBucket, whose display name and bucket id tell GKActivity
        // which album to open; REQUEST_ALBUM lets onActivityResult recognise the answer.
        adapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View, i: Int ->
            val bucket: ImageBucket = adapter.getItem(i) as ImageBucket
            GKActivity.start(
                this@GActivity,
                bucket.displayName,
                bucket.bucketId,
                isVideo,
                REQUEST_ALBUM
            )
        }

        rvGalleryList.adapter = adapter

        viewModel.galleryList.observe(this, Observer { data ->
            adapter.setList(data)
            adapter.setEmptyView(R.layout.comingsoon_empty_gallery_view)
        })
    }

    private fun readIntentExtras() {
        isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick in the album screen closes this list too; a cancel or back press
        // returns here.
        if (requestCode == REQUEST_ALBUM) {
            if (resultCode == RESULT_OK) {
                finishWithTransition()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Anything other than portrait, including an undefined orientation, counts as landscape.
        val isLandscape = (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
        rvGalleryList.updateSpanCount(columnCount(isLandscape))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comingsoon_activity_gallery)
        readIntentExtras()
        setupToolbar()
        setupRecycler()
        loadGalleries()
    }

    private fun columnCount(isLandscape: Boolean = AppLockHelper.isLandscape(this)): Int {
        // Landscape shows 4 album columns and portrait shows 2; the default argument asks
        // AppLockHelper for the current orientation.
        return if (isLandscape) 4 else 2
    }

    companion object Launcher {
        private const val EXTRA_IS_VIDEO: String = "EXTRA_IS_VIDEO"

        private const val REQUEST_ALBUM = 1000

        fun start(ctx: Context, isVideo: Boolean) {
            // stopAppService is called only when the caller is an AiActivity; any other context
            // starts the screen directly.
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            val intent = Intent(ctx, GActivity::class.java)
            intent.putExtra(EXTRA_IS_VIDEO, isVideo)
            ctx.startActivity(intent)
        }

    }
}
