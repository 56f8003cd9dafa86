/*
 * Theme picker grid. The launcher stashes the theme list in AsuraApp's temp store, and onCreate removes
 * it; the list is retained across recreation. submitThemes puts the default theme first and keeps
 * only installed items. Tapping a theme checks its availability: unavailable package themes open a
 * download dialog, while the rest are stored as pendingTheme and opened in TyActivity with request
 * code 10. A RESULT_OK from that screen marks the theme as selected and may close this one, and a
 * broadcast receiver refreshes the selection when the current theme changes.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.extensions.ActivityUtils
import app.android.extensions.ContextUtils
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.AsuraApp
import app.device.DisplayUtils
import app.market.MarketLauncher
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.ThemeHelper
import com.elnonor.applock.util.leaveContextSafety
import com.elnonor.applock.ydin.skin.SDDig
import com.elnonor.applock.ydin.skin.SkinItem
import com.elnonor.applock.ydin.skin.SkinListAdapter
import org.nortatec.special.base.sipuli.view.vr.FlowGridDecor

class TdActivity : AiActivity() {

    companion object TdLauncher {
        fun launch(ctx: Context, themeList: List<SkinItem>, applyAfterSelect: Boolean) {
            ctx.leaveContextSafety()
            // The list travels through the shared store instead of the intent; onCreate removes
            // the entry, so a second read would find nothing.
            AsuraApp.instance.putTemp("KEY_THEMES_DATA", themeList)
            val intent = Intent(ctx, TdActivity::class.java)
            intent.putExtra("EXTRA_BOOL_VALUE", applyAfterSelect)
            ctx.startActivity(intent)
        }
    }

    private val listAdapter: SkinListAdapter by lazy { SkinListAdapter() }

    /**
     * Set only in onThemeClicked and read in applyPendingTheme once TyActivity returns RESULT_OK.
     */
    private var pendingTheme: SkinItem? = null
    /**
     * Set when TyActivity is launched and cleared in onResume on return, so further taps during
     * that launch are ignored.
     */
    private var themePending = false
    /**
     * Taken from the intent in setupToolbar; when true, a successful apply closes this screen.
     */
    private var applyAfterSelect = false
    private var themeData: MutableList<SkinItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vault_skin_list)
        setupToolbar()
        setupRecycler()
        registerThemeReceiver()
        setupEmpty()
        val raw = lastCustomNonConfigurationInstance ?: AsuraApp.instance.takeTemp<Any>("KEY_THEMES_DATA")
        // If the stored value is missing or not a list, an empty list is used, and the grid shows
        // only the default theme.
        val list = raw as? MutableList<SkinItem> ?: arrayListOf()
        themeData = list
        submitThemes(list)
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? = themeData

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 10 with RESULT_OK applies the pending theme; any other result leaves
        // the selection unchanged.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) applyPendingTheme()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver registered in onCreate is released here so it does not outlive the
        // activity.
        BroadcastSender.unregisterReceiver2(themeReceiver)
    }

    override fun onResume() {
        super.onResume()
        themePending = false
    }

    /**
     * Initialized when the activity is constructed, so it already exists when
     * registerThemeReceiver runs in onCreate; both actions lead to the same refresh.
     */
    private val themeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.elnonor.applock.ACTION_START_USE_SUCCESS" -> refreshList()
                "com.elnonor.applock.ACTION_LOCK_BACKGROUND_CHANGED" -> refreshList()
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        val bar = findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.toolbar)
        bar.setNavigationOnClickListener { onBackPressed() }
        applyAfterSelect = intent.getBooleanExtra("EXTRA_BOOL_VALUE", false)
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(ViewIds.rvThemeList).apply {
            val grid = FlowGridDecor()
            grid.setIncludeEdge(true)
            grid.setSpacing(ActivityUtils.getPixelSize(this@TdActivity, R.dimen.px2))
            addItemDecoration(grid)
            setHasFixedSize(true)
            // The column count is fixed at setup: 3 in portrait, 6 in landscape.
            layoutManager = GridLayoutManager(this@TdActivity, columnCount(AppLockHelper.isLandscape(this@TdActivity)))
            adapter = listAdapter
            listAdapter.setEmptyView(R.layout.item_vault_skin_empty)
            // Two listener types are registered with the same handler, so either callback leads to
            // onThemeClicked(position).
            listAdapter.setOnItemClickListener(object : com.chad.library.adapter.base.listener.OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    onThemeClicked(position)
                }
            })
            listAdapter.setOnItemChildClickListener(object : com.chad.library.adapter.base.listener.OnItemChildClickListener {
                override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    onThemeClicked(position)
                }
            })
        }
        // Marks the currently applied theme before any list is submitted, so the selection is
        // known when items first bind.
        listAdapter.selectedPkg = ThemeHelper.getCurrentTheme(this)
    }

    private fun setupEmpty() {}

    private fun refreshList() {
        // Rereads the current theme and redraws every item, because the selected package may have
        // changed outside this screen.
        listAdapter.selectedPkg = ThemeHelper.getCurrentTheme(this)
        listAdapter.notifyDataSetChanged()
    }

    private fun registerThemeReceiver() {
        try {
            val filter = IntentFilter()
            filter.addAction("com.elnonor.applock.ACTION_START_USE_SUCCESS")
            filter.addAction("com.elnonor.applock.ACTION_LOCK_BACKGROUND_CHANGED")
            BroadcastSender.registerReceiver2(themeReceiver, filter)
        } catch (ignored: Throwable) {
        }
    }

    private fun applyPendingTheme() {
        // Returns without effect if no theme was clicked before the result arrived.
        val theme = pendingTheme ?: return
        listAdapter.selectPackage(theme.packageName)
        ActivityUtils.showToast(this, String.format(getString(R.string.applied_theme), theme.name))
        if (applyAfterSelect) finishWithTransition()
    }

    fun submitThemes(list: List<SkinItem>) {
        val result = arrayListOf<SkinItem>()
        result.add(ThemeHelper.getDefaultSkin(this))
        for (item in list) {
            // Only installed items are kept after the default: with input [A installed, B not],
            // the result is [default, A].
            if (item.installed) result.add(item)
        }
        listAdapter.setList(result)
    }

    fun onThemeClicked(position: Int) {
        val item = listAdapter.getItem(position) ?: return
        val selectedPkg = listAdapter.selectedPkg
        // Tapping a missing item or the already selected theme does nothing.
        if (item.packageName == selectedPkg) return
        when {
            // The app's own package always counts as installed; image themes take both flags from
            // the download check, and the rest use a package-install check.
            item.packageName == "com.elnonor.applock" -> item.installed = true
            item.image -> {
                item.pending = ThemeHelper.isThemeDownloaded(this, item.packageName)
                item.installed = ThemeHelper.isThemeDownloaded(this, item.packageName)
            }
            else -> item.installed = DisplayUtils.isPackageInstalled(this, item.packageName)
        }
        // Image themes never reach the download dialog, even when not downloaded; only uninstalled
        // package themes do.
        if (!item.image && !item.installed) {
            showDownloadDialog(item)
            return
        }
        // The pending state is checked after availability, so a download dialog can still open
        // while a theme launch is pending.
        if (themePending) return
        themePending = true
        pendingTheme = item
        TyActivity.startFromActivity(this, 10, item, applyAfterSelect)
    }

    private fun showDownloadDialog(theme: SkinItem) {
        val dialog = SDDig.show(supportFragmentManager, theme)
        dialog.setOnDownload {
            // The app service is stopped before the store listing opens.
            stopAppService()
            MarketLauncher.openStoreListing(this, theme.packageName)
        }
    }

    private fun columnCount(landscape: Boolean): Int {
        return if (landscape) 6 else 3
    }
}
