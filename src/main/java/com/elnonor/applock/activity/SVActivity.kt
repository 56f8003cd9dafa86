/*
 * Shows video albums as a grid where tapping an album opens it and the floating button starts the
 * add flow. onCreate inflates the layout, then sets up the toolbar, the grid, the button, the
 * adapter with its LiveData observer and a broadcast receiver, and finally starts the first load.
 * The view model's videoAlbums LiveData supplies each loaded list, which replaces the adapter's
 * data. A safe-changed broadcast reloads the list, and onDestroy unregisters the receiver.
 */
package com.elnonor.applock.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.AlbumInfo
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.pohja.AsActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.ydin.turva.SVSovitin
import com.elnonor.applock.ydin.turva.common.DMalli
import app.android.extensions.setOnTapListener
import app.android.extensions.updateSpanCount
import kotlinx.android.synthetic.main.n_activity_media.*

class SVActivity : AsActivity() {
    // Kept in a field so the instance registered in onCreate is the same one unregistered in
    // onDestroy.
    private val safeChangedReceiver = SafeChangeReceiver()

    private var emptyViewLayout = R.layout.n_general_empty_album

    private val viewModel by lazy {
        ViewModelProvider(this).get(DMalli::class.java)
    }

    private val adapter by lazy {
        SVSovitin()
    }

    companion object {
        /**
         * Stops the app service first only when the caller is an AiActivity; any other context
         * just starts this screen.
         */
        fun launch(ctx: Context) {
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            ctx.startActivity(Intent(ctx, SVActivity::class.java))
        }
    }

    private inner class SafeChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the safe-changed action is acted on; any other action is ignored.
            when (intent.action) {
                "com.elnonor.applock.ACTION_SAFE_CHANGED" -> refreshList(isSafeState = true)
            }
        }
    }

    private fun setupToolbar() = with(toolbar) {
        setSupportActionBar(this)
        setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupRecyclerView() = with(rvVideoList) {
        // The starting column count follows the current orientation, 2 in portrait and 4 in
        // landscape.
        layoutManager = GridLayoutManager(this@SVActivity, spanCount())
    }

    private fun setupFab() = with(fabAdd) {
        setOnTapListener { GActivity.start(this@SVActivity, true) }
    }

    private fun setupAdapter() = with(adapter) {
        // Each item is cast to AlbumInfo, and its album name is what SDActivity receives.
        setOnItemClickListener { quickAdapter, _, position ->
            val album = quickAdapter.getItem(position) as AlbumInfo
            SDActivity.start(this@SVActivity, album.albumName, true)
        }

        with(rvVideoList) {
            setAdapter(this@SVActivity.adapter)
        }

        // Every emission replaces all adapter data and reapplies the empty view chosen by the
        // latest refresh.
        viewModel.videoAlbums.observe(this@SVActivity, Observer<List<AlbumInfo>> {
            adapter.setList(it)
            adapter.setEmptyView(emptyViewLayout)
        })
    }

    private fun registerSafeChangeReceiver() {
        BroadcastSender.registerReceiver2(safeChangedReceiver, IntentFilter().apply {
            addAction("com.elnonor.applock.ACTION_SAFE_CHANGED")
        })
    }

    private fun setupViews() = setupFab()

    // Reloads the albums; after a safe change the general empty view is shown instead of the album one.
    private fun refreshList(isSafeState: Boolean = false) {
        emptyViewLayout = if (isSafeState == false)
            R.layout.n_album_empty_view
        else
            R.layout.n_general_empty_album
        viewModel.loadVideoAlbums()
        // The observer's later emission reapplies the layout chosen here.
        adapter.setEmptyView(emptyViewLayout)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than portrait, including undefined, counts as landscape and gives
        // 4 columns.
        rvVideoList.updateSpanCount(spanCount(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_activity_media)
        setupToolbar()
        setupRecyclerView()
        setupViews()
        setupAdapter()
        registerSafeChangeReceiver()
        // Runs last, after the observer and receiver exist, with the default flag, so the album
        // empty view is chosen.
        refreshList()
    }

    override fun onDestroy() {
        super.onDestroy()
        BroadcastSender.unregisterReceiver2(safeChangedReceiver)
    }

    // The default reads the orientation from AppLockHelper, while onConfigurationChanged passes
    // the new configuration's value instead.
    private fun spanCount(isLandScape: Boolean = AppLockHelper.isLandscape(this)) =
        if (isLandScape) 4 else 2
}
