/*
 * Shows a grid of album entries from the DMalli view model, reloading them at creation and
 * whenever a safe-changed broadcast arrives. onCreate wires the toolbar and grid, attaches the
 * adapter and its observer, registers the receiver, then asks for the first load. photoAlbums
 * feeds the adapter through that observer. The receiver registered in onCreate is unregistered in
 * onDestroy, so the two calls stay paired.
 */
package com.elnonor.applock.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.extensions.setOnTapListener
import app.android.extensions.updateSpanCount
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.album.AlbumInfo
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.pohja.AsActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.ydin.turva.SPSovitin
import com.elnonor.applock.ydin.turva.common.DMalli

class SPActivity : AsActivity() {

    companion object {
        /**
         * The apply block runs while the intent is built, so an AiActivity caller has
         * stopAppService called before the new screen starts; other contexts just start it.
         */
        fun launch(ctx: Context) = ctx.startActivity(Intent(ctx, SPActivity::class.java).apply {
            if (ctx is AiActivity) ctx.stopAppService()
        })
    }

    /* ------------------------------------------------------------------ */
    /* 1. 只读属性                                                         */
    /* ------------------------------------------------------------------ */
    private val viewModel by lazy { ViewModelProvider(this)[DMalli::class.java] }
    /**
     * Created on first use in setupRecyclerView, so click handler, observer and RecyclerView all
     * share this one instance.
     */
    private val adapter by lazy { SPSovitin() }

    /* ------------------------------------------------------------------ */
    /* 2. 生命周期                                                         */
    /* ------------------------------------------------------------------ */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album)

        setupToolbar()
        setupRecyclerView()
        registerSafeReceiver()
        // Runs last so the adapter is attached and observed before loading starts; the first load
        // shows the permission empty view until the observer replaces it.
        refresh(showEmpty = false)
    }

    override fun onDestroy() {
        super.onDestroy()
        BroadcastSender.unregisterReceiver2(safeChangedReceiver)
    }

    /* ------------------------------------------------------------------ */
    /* 3. 动态 Receiver                                                    */
    /* ------------------------------------------------------------------ */
    private val safeChangedReceiver = object : BroadcastReceiver() {
        // Only the safe-changed action triggers a reload, and that reload uses the plain empty
        // view; any other action is ignored.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.elnonor.applock.ACTION_SAFE_CHANGED" -> refresh(showEmpty = true)
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* 4. UI 初始化                                                        */
    /* ------------------------------------------------------------------ */
    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(ViewIds.rvPhotoList).apply {
            layoutManager = GridLayoutManager(this@SPActivity, columnCount(AppLockHelper.isLandscape(this@SPActivity)))
        }

        findViewById<FloatingActionButton>(ViewIds.fabAdd).setOnTapListener {
            GActivity.start(this, false)
        }

        // Items are cast to AlbumInfo, and only the album name is passed on to SDActivity.
        adapter.setOnItemClickListener { adapter, _, position ->
            val info = adapter.getItem(position) as AlbumInfo
            SDActivity.start(this, info.albumName, false)
        }
        findViewById<RecyclerView>(ViewIds.rvPhotoList).adapter = adapter

        // Every emission replaces the whole list and resets the empty view to the plain one,
        // overriding whichever layout refresh chose.
        viewModel.photoAlbums.observe(this) { list ->
            adapter.setList(list)
            adapter.setEmptyView(R.layout.common_empty_view)
        }
    }

    private fun registerSafeReceiver() = IntentFilter().apply {
        addAction("com.elnonor.applock.ACTION_SAFE_CHANGED")
    }.let { BroadcastSender.registerReceiver2(safeChangedReceiver, it) }

    /* ------------------------------------------------------------------ */
    /* 5. 辅助方法                                                         */
    /* ------------------------------------------------------------------ */
    private fun refresh(showEmpty: Boolean) {
        viewModel.loadPhotoAlbums()
        // showEmpty false, at creation, picks the permission empty view; true, after a broadcast,
        // picks the plain one.
        adapter.setEmptyView(if (showEmpty) R.layout.common_empty_view else R.layout.permission_empty_view)
    }

    /**
     * Portrait gives 2 columns and landscape 4, used both at creation and on rotation.
     */
    private fun columnCount(isLandscape: Boolean) = if (isLandscape) 4 else 2

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than portrait counts as landscape here, so an undefined
        // orientation also gives 4 columns.
        findViewById<RecyclerView>(ViewIds.rvPhotoList)
                .updateSpanCount(columnCount(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT))
    }
}
