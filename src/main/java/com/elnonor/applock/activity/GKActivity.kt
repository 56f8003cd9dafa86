/*
 * Shows the media of one album in a grid, where the user selects items and sends them into the
 * safe. onCreate reads the album name, bucket id and video flag from the intent, wires the
 * toolbar, grid and observers, and then asks the shared view model to load. The adapter reports
 * selection changes through callbacks that update the title, the allSelected flag and the options
 * menu. Confirming the dialog queues a media transfer, opens MTActivity with it and returns
 * RESULT_OK, so the album list that started this screen closes too.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import app.android.extensions.ActivityUtils
import app.android.extensions.closeItemAnimator
import app.android.extensions.updateSpanCount
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.ydin.turva.GPSovitin
import com.elnonor.applock.ydin.turva.common.AMalli
import kotlinx.android.synthetic.main.comingsoon_activity_gallery_kit.*
import org.nortatec.special.base.sipuli.view.vr.FlowGridDecor

/**
 * Shows the media of one album and lets the user pick items to put into the safe.
 */
class GKActivity : AiActivity() {


    /**
     * Serves as the toolbar title, as a load argument and as the album name for the queued
     * transfer; it is empty when the extra is missing.
     */
    private var albumName: String = ""
    private var isVideo: Boolean = false

    private var bucketId: String = ""

    /**
     * Mirrors whether everything is selected; onPrepareOptionsMenu reads it to choose between
     * cancel and select-all.
     */
    private var allSelected: Boolean = false

    private val viewModel: AMalli by lazy {
        ViewModelProvider(this).get(AMalli::class.java)
    }

    private val adapter: GPSovitin by lazy {
        GPSovitin()
    }

    private fun showConfirmDialog() {
        // With nothing selected, no dialog is built and only a toast is shown.
        if (adapter.selectList.isEmpty()) {
            ActivityUtils.showToast(this, R.string.comingsoon_tip_no_item_recover)
        } else {
            val title = getString(R.string.common_tip)
            val message =
                getString(R.string.put_into_safe)
            val negText = getString(android.R.string.cancel)
            val posText = getString(android.R.string.ok)
            val  fm=supportFragmentManager
            AaDig.create(
                fm,
                title = title,
                message = message,
                cancel = negText,
                confirm = posText
            )
                .onConfirm = {
                    // The current selection is queued for transfer, and MTActivity is then started
                    // with the returned item.
                    val mediaTransfer = MediaTransfer.get()
                        .enqueueMediaHide(albumName, adapter.selectList)
                    MTActivity.startWithItem(this, mediaTransfer)
                    // The result is set before finishing so that GActivity, which started this
                    // screen for a result, receives RESULT_OK and closes itself as well.
                    setResult(RESULT_OK)
                    finishWithTransition()
                }
        }
    }

    private fun loadMedia() {
        // Stays shown until the media-list observer delivers data and hides it again.
        loadingView.visibility = View.VISIBLE
        viewModel.loadAlbumMedia(this, bucketId, albumName, isVideo)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.title = albumName
    }

    private fun setupRecyclerView() {
        rvGalleryList.closeItemAnimator()
        // Declares that item changes do not change the RecyclerView's own size, so it can skip a
        // full relayout.
        rvGalleryList.setHasFixedSize(true)
        rvGalleryList.setLayoutManager(
            GridLayoutManager(
                this@GKActivity, columnCount()
            )
        )
        rvGalleryList.adapter = adapter
        rvGalleryList.addItemDecoration(FlowGridDecor().also {
            it.setIncludeEdge(true)
            it.setSpacing(ActivityUtils.getPixelSize(this, R.dimen.comingsoon_albumDivider))
        })
        // Whenever the adapter reports a change in the all-selected state, the flag is copied and
        // the menu is rebuilt so the matching action shows.
        adapter.setSelectAllListener { selectAll ->
            allSelected = selectAll
            invalidateOptionsMenu()
        }
        // Item clicks need no action here
        adapter.setItemClickListener { media, position ->
        }
        adapter.setSelectCountListener { selectCount ->

            if (selectCount == 0) {
                toolbar.title = albumName
            } else {
                toolbar.title = "$albumName($selectCount)"
            }
        }
        fabLock.setOnClickListener {
            showConfirmDialog()
        }
        viewModel.mediaList.observe(this, androidx.lifecycle.Observer { mediaList ->
            adapter.setItems(mediaList)
            loadingView.visibility = View.GONE
        })
    }

    private fun readIntentExtras() {
        // Missing extras fall back to an empty name and id, and to photos, instead of failing.
        albumName = intent.getStringExtra(EXTRA_ALBUM_NAME) ?: ""
        bucketId = intent.getStringExtra(EXTRA_BUCKET_ID) ?: ""
        isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than portrait is treated as landscape when the column count is
        // recomputed.
        val isLandscape = (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
        rvGalleryList.updateSpanCount(columnCount(isLandscape))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comingsoon_activity_gallery_kit)
        readIntentExtras()
        setupToolbar()
        setupRecyclerView()
        loadMedia()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.comingsoon_config_select, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each action updates both the adapter's selection and the local flag, then rebuilds the
        // menu; every menu item is reported as handled.
        when (item.itemId) {
            R.id.select_cancel -> {
                adapter.setAllSelected(false)
                allSelected = false
                invalidateOptionsMenu()
            }
            R.id.select_all -> {
                adapter.setAllSelected(true)
                allSelected = true
                invalidateOptionsMenu()
            }
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val itemCancel = menu.findItem(R.id.select_cancel)
        val itemSelectAll = menu.findItem(R.id.select_all)
        // Exactly one of the two actions is visible at any time.
        if (allSelected) {
            itemCancel.isVisible = true
            itemSelectAll.isVisible = false
        } else {
            itemCancel.isVisible = false
            itemSelectAll.isVisible = true
        }
        return super.onPrepareOptionsMenu(menu)
    }

    private fun columnCount(isLandscape: Boolean = AppLockHelper.isLandscape(this)): Int {
        // Landscape shows 6 media columns and portrait shows 4; the default argument asks
        // AppLockHelper for the current orientation.
        return if (isLandscape) 6 else 4
    }

    companion object AlbumLauncher {
        private const val EXTRA_ALBUM_NAME: String = "EXTRA_ALBUM_NAME"

        private const val EXTRA_BUCKET_ID: String = "EXTRA_BUCKET_ID"

        private const val EXTRA_IS_VIDEO: String = "EXTRA_IS_VIDEO"

        fun start(
            act: Activity,
            name: String,
            bucketId: String,
            isVideo: Boolean,
            requestCode: Int
        ) {
            if (act is AiActivity) {
                act.stopAppService()
            }
            val intent = Intent(act, GKActivity::class.java)
            intent.putExtra(EXTRA_ALBUM_NAME, name)
            intent.putExtra(EXTRA_BUCKET_ID, bucketId)
            intent.putExtra(EXTRA_IS_VIDEO, isVideo)
            // Started for a result, so the caller gets its requestCode back with RESULT_OK once
            // items are queued.
            act.startActivityForResult(intent, requestCode)
        }

    }
}
