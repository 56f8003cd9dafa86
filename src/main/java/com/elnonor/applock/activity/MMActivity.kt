/*
 * Lists stored intruder media from IntruderStore in a two-column grid and lets the user open an
 * item, delete everything, or open the settings screen. onCreate builds the toolbar and the list,
 * loads the items, marks every stored item checked and sends two broadcasts. The menu's delete
 * entry tracks whether the adapter holds anything, so every change to the list ends with
 * invalidateOptionsMenu to re-run onPrepareOptionsMenu. The preview screen is started with
 * REQ_PREVIEW, and when it returns RESULT_OK the list is reloaded.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.R
import com.elnonor.applock.kernel.camera.IntruderPhotos
import com.elnonor.applock.kernel.camera.IntruderStore
import com.elnonor.applock.kernel.camera.MediaItem
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.ydin.monitori.MonitorListAdapter
import app.device.PermissionHelper
import app.android.extensions.ActivityUtils

class MMActivity : AiActivity() {

    /**
     * The adapter is created on first access, which happens in setupRecycler during onCreate.
     */
    private val adapterLazy = lazy { MonitorListAdapter() }
    private val adapter by adapterLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitor)
        setupToolbar()
        setupRecycler()
        onLayoutReady()
        refreshList()
        enableInvade()
        // Sent on every creation, after the items are marked checked and the invade broadcast has
        // gone out.
        BroadcastSender.sendAction("com.elnonor.applock.ACTION_TURVA_SUCCESS")
    }

    override fun onResume() {
        ActivityUtils.setPortrait(this)
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.monitor_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val clearItem = menu.findItem(R.id.menuDelete)
        // Delete is disabled while the list is empty, and alpha 85 of 255 dims its icon to about
        // one third opacity.
        if (adapter.data.isEmpty()) {
            clearItem.isEnabled = false
            clearItem.icon.alpha = 85
        } else {
            clearItem.isEnabled = true
            clearItem.icon.alpha = 255
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuReport -> {
                MSActivity.start(this)
            }
            R.id.menuDelete -> {
                DialogHelper.showIntruderPhotoDeleteDialog(
                    ctx   = this,
                    manager = supportFragmentManager
                ) {
                    // Files are deleted for a copy of what the adapter holds (clearList empties it
                    // while the files are still being deleted), and the
                    // completion callback is left empty. clearList then empties the screen without
                    // reading IntruderStore again.
                    IntruderPhotos.deleteAllFiles(ArrayList(adapter.data)) {}
                    clearList()
                }
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Only an OK result from the preview reloads the list. The settings branch ignores
            // resultCode and checks the camera permission directly.
            requestCode == REQ_PREVIEW && resultCode == RESULT_OK ->
                refreshList()
            requestCode == REQ_CAMERA_SETTINGS
                    && PermissionHelper.hasCameraPermission(this) ->
                onCameraPermissionGranted()
        }
    }

    override fun onBackPressed() = super.onBackPressed()
    override fun onDestroy() = super.onDestroy()

    override fun onCameraPermissionGranted() {
        super.onCameraPermissionGranted()
        // Granting camera permission here also turns the intruder flag on in LockPrefs.
        LockPrefs.setInvaderSafeFlag(this, true)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.rvIntruderList).apply {
            // Two columns, fixed regardless of orientation.
            layoutManager = GridLayoutManager(this@MMActivity, 2)
            this.adapter = this@MMActivity.adapter
        }
        adapter.setEmptyView(R.layout.view_monitor_empty)
        adapter.isAnimationFirstOnly = false
        // The clicked entry is cast to MediaItem, and anything else is ignored. A MediaItem opens
        // MDActivity with REQ_PREVIEW so that its result reaches onActivityResult.
        adapter.setOnItemClickListener { listAdapter, _, position ->
            val item = listAdapter.getItem(position) as? MediaItem
            if (item != null) MDActivity.start(this, item, REQ_PREVIEW)
        }
        adapter.animationEnable = true
    }

    private fun onLayoutReady() {
    }

    private fun refreshList() {
        // Reads the whole store each time. Invalidating the menu then re-evaluates the delete
        // item's enabled state.
        val items = IntruderStore.getAll()
        adapter.setList(items)
        invalidateOptionsMenu()
    }

    private fun clearList() {
        ActivityUtils.showToast(this, R.string.intruder_delete_success)
        // The explicit nullable List<MediaItem> type on null matches setList's parameter.
        adapter.setList(null as List<MediaItem>?)
        invalidateOptionsMenu()
        onListCleared()
    }

    private fun onListCleared() {
    }

    private fun enableInvade() {
        IntruderStore.setAllChecked(true)
        BroadcastSender.sendAction("com.elnonor.applock.ACTION_INVADE_CHANGED")
    }

    companion object {
        private const val REQ_PREVIEW = 11
        private const val REQ_CAMERA_SETTINGS = 12

        fun start(ctx: Context) {
            (ctx as? AiActivity)?.stopAppService()
            ctx.startActivity(Intent(ctx, MMActivity::class.java))
        }
    }
}
