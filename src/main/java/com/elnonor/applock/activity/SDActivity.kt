/*
 * Shows the photos or videos of one hidden album in a grid, where the user can browse them, select
 * some, and then delete them or move them out. The album name and the photo/video flag come from
 * the launch intent. onCreate wires the toolbar, the grid adapter and the view model, then asks
 * for the list; its observer fills the adapter and closes the screen once the list is empty.
 * Selection mode is driven by the options menu and the back key, and adapter callbacks keep the
 * toolbar title and the allSelected flag current for menu rebuilds.
 */
package com.elnonor.applock.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager

import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.ydin.turva.SDSovitin
import com.elnonor.applock.ydin.turva.common.CNakyma
import com.elnonor.applock.ydin.turva.common.DMalli

import app.android.extensions.closeItemAnimator
import app.android.extensions.showToast
import app.android.extensions.updateSpanCount

import kotlinx.android.synthetic.main.activity_safe_album.*

class SDActivity : AiActivity() {

    // Lazy, so the ViewModel is only fetched once the activity exists; it is scoped to this
    // activity through ViewModelProvider.
    private val viewModel: DMalli by lazy {
        ViewModelProvider(this).get(DMalli::class.java)
    }

    private val adapter by lazy { SDSovitin() }

    private var albumName = ""
    private var isVideo = false
    // Mirrors whether every item is selected. The adapter's select-all listener and the menu
    // actions set it, and only onPrepareOptionsMenu reads it.
    private var allSelected = false

    companion object {
        private const val EXTRA_ALBUM_NAME = "EXTRA_ALBUM_NAME"
        private const val EXTRA_IS_VIDEO = "EXTRA_IS_VIDEO"
        /**
         * stopAppService is called only when the caller is an AiActivity; any other Context just
         * starts this screen.
         */
        fun start(ctx: Context, albumName: String, isVideo: Boolean) {
            if (ctx is AiActivity) ctx.stopAppService()
            val intent = Intent(ctx, SDActivity::class.java)
            intent.putExtra(EXTRA_ALBUM_NAME, albumName)
            intent.putExtra(EXTRA_IS_VIDEO, isVideo)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_safe_album)
        // Must run before setupToolbar and loadAlbum, because both read albumName; in the other
        // order the title would be empty and the load would use an empty name.
        readIntentExtras()
        setupToolbar()
        setupRecyclerView()
        // The receiver is registered before the first load, and onDestroy unregisters it.
        registerSafeReceiver()
        loadAlbum()
        setupEmpty()
    }

    private fun readIntentExtras() {
        // A missing extra leaves the album name empty and the flag set to photos.
        albumName = intent.getStringExtra(EXTRA_ALBUM_NAME) ?: ""
        isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, false)
    }

    private fun setupEmpty() {}


    private fun setupRecyclerView() {
        rvPhotoList.closeItemAnimator()
        rvPhotoList.setHasFixedSize(true)
        // The starting column count comes from the current orientation, giving 6 in landscape and
        // 4 in portrait.
        rvPhotoList.layoutManager = GridLayoutManager(this, columnCount(AppLockHelper.isLandscape(this)))
        rvPhotoList.adapter = adapter
        // The menu is rebuilt so that Select all and Deselect swap when the adapter reports a
        // change in its select-all state.
        adapter.setSelectAllListener { selectAll ->
            allSelected = selectAll
            invalidateOptionsMenu()
        }
        adapter.setItemClickListener { media, position ->
            if (isVideo) {
                // The viewer receives a copy of the current items and the tapped position; isVideo
                // picks the video viewer or the photo viewer.
                SVwActivity.launch(this, adapter.copyItems(), position)
            } else {
                SPPActivity.start(this, adapter.copyItems(), position)
            }
        }
        // For example, album "Trip" with 3 items selected shows "Trip(3)", and a count of zero
        // restores the plain name.
        adapter.setSelectCountListener { count ->
            if (count == 0) {
                toolbar.title = albumName
            } else {
                toolbar.title = "$albumName($count)"
            }
        }

        optsView.doOnClickDelete = {
            confirmDelete()
        }
        optsView.doOnClickUnlock = {
            confirmUnlock()
        }
        // Each emission replaces the adapter items and hides the loader. An empty list, including
        // one from a broadcast-driven reload, finishes the screen.
        viewModel.mediaList.observe(this, { list ->
            adapter.setItems(list)

            loadingView.visibility = View.GONE

            if (list.isEmpty()) {
                finishWithTransition()
            }
        })
    }

    private fun confirmDelete() {
        // With nothing selected, only a toast is shown and no transfer is queued.
        if (adapter.selectList.isEmpty()) {
            showToast(R.string.msg_no_file_selected)
            return
        }
        val title = if (isVideo) R.string.dc_delete_videos else R.string.photo
        val displayTitle = getString(title)
        DialogHelper.showConfirmDeleteDialog(
            this, supportFragmentManager,
            displayTitle
        ) {
            // Runs only after the dialog is confirmed. It queues deletion of the selected items,
            // hands the returned request to MTActivity, and then closes this screen.
            val request = MediaTransfer.get()
                .enqueueMediaDelete(albumName, adapter.selectList)
            MTActivity.startWithItem(this, request)
            finishWithTransition()
        }
    }

    private fun confirmUnlock() {
        if (adapter.selectList.isEmpty()) {
            showToast(R.string.msg_no_file_selected)
            return
        }
        DialogHelper.showMoveOutSafeDialog(
            this, supportFragmentManager
        ) {
            // Same flow as delete, but it queues a restore transfer that moves the selected items out
            // of the album.
            val request = MediaTransfer.get()
                .enqueueMediaRestore(albumName, adapter.selectList)
            MTActivity.startWithItem(this, request)
            finishWithTransition()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.title = albumName
    }

    private fun registerSafeReceiver() {
        val filter = IntentFilter()
        // This action string must match the one checked in safeChangedReceiver.
        filter.addAction("com.elnonor.applock.ACTION_SAFE_CHANGED")
        BroadcastSender.registerReceiver2(safeChangedReceiver, filter)
    }

    // This is a property initializer, so it is built during construction and already exists when
    // onCreate registers it, even though it is declared below that code.
    private val safeChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.elnonor.applock.ACTION_SAFE_CHANGED" -> loadAlbum()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than portrait, including undefined, is treated as landscape.
        val isLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT
        rvPhotoList.updateSpanCount(columnCount(isLandscape))
    }

    private fun loadAlbum() {
        adapter.updateAlbum(albumName, isVideo, false)
        viewModel.loadMediaList(albumName, isVideo)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bs_opt_overflow_menu, menu)
        return true
    }

    override fun onBackPressed() {
        // The first back press only leaves selection mode; a second one closes the screen.
        if (adapter.isSelectMode) {
            exitSelectMode()
            return
        }
        super.onBackPressed()
    }

    private fun exitSelectMode() {
        toolbar.title = albumName
        // Clears the selection before turning selection mode off, then hides the action bar and
        // rebuilds the menu so Select shows again.
        adapter.setAllSelected(selectAll = false)
        adapter.disableSelectMode()
        optsView.visibility = View.GONE
        invalidateOptionsMenu()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val itemSelect = menu.findItem(R.id.select)
        val itemDeselect = menu.findItem(R.id.deselect)
        val itemAll = menu.findItem(R.id.selectAll)
        // Keep the select icon fully opaque
        itemSelect.icon.alpha = 255

        // There are three states: outside selection mode only Select shows; in selection mode with
        // all selected only Deselect shows; otherwise only Select all shows.
        if (adapter.isSelectMode) {
            itemSelect.isVisible = false
            if (allSelected) {
                itemDeselect.isVisible = true
                itemAll.isVisible = false
            } else {
                itemDeselect.isVisible = false
                itemAll.isVisible = true
            }
        } else {
            itemSelect.isVisible = true
            itemDeselect.isVisible = false
            itemAll.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.select -> {
                adapter.enableSelectMode()
                optsView.visibility = View.VISIBLE
                invalidateOptionsMenu()
            }
            R.id.deselect -> {
                adapter.setAllSelected(selectAll = false, notifyChanged = true)
                // The flag is updated before invalidating, so the rebuilt menu offers the opposite
                // action.
                allSelected = false
                invalidateOptionsMenu()
            }
            R.id.selectAll -> {
                adapter.setAllSelected(selectAll = true, notifyChanged = true)
                allSelected = true
                invalidateOptionsMenu()
            }
            else -> {}
        }
        // Returns true for every item, including unknown ids, so every selection counts as handled
        // here.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration made in onCreate.
        BroadcastSender.unregisterReceiver2(safeChangedReceiver)
    }

    // Used both at creation and on orientation changes, so the grid always has 6 columns in
    // landscape and 4 in portrait.
    private fun columnCount(isLandscape: Boolean) = if (isLandscape) {
        6
    } else {
        4
    }
}
