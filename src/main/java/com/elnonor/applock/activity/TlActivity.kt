/*
 * Lists downloadable wallpaper themes in a grid and lets the user apply one. The theme list is
 * taken once from AsuraApp's temp store, filtered in submitThemes and given to SkinListAdapter. A click
 * checks whether the item is available. An unavailable item opens a store dialog; an available one
 * launches TyActivity for a result. An OK result under request code 10 marks the theme applied and
 * may close the screen. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, redraws the list when the active theme or background changes elsewhere.
 */
package com.elnonor.applock.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.extensions.ActivityUtils
import app.android.extensions.ContextUtils
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.AsuraApp
import app.device.DisplayUtils
import app.market.MarketLauncher
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.ThemeHelper
import com.elnonor.applock.ydin.skin.SDDig
import com.elnonor.applock.ydin.skin.SkinItem
import com.elnonor.applock.ydin.skin.SkinListAdapter
import org.nortatec.special.base.sipuli.view.vr.FlowGridDecor

class TlActivity : AiActivity() {

    private val listAdapter: SkinListAdapter by lazy {
        SkinListAdapter()
    }
    private val themeReceiver = ThemeReceiver()
    /**
     * This comes from the launching intent and is passed on to TyActivity. It also decides whether
     * a successful apply closes this screen.
     */
    private var finishOnApply = false
    /**
     * This blocks a second launch of TyActivity until onResume clears it on return.
     */
    private var isApplying = false
    /**
     * This is the item last sent to TyActivity. onThemeApplied reads it, and it is never reset, so
     * it keeps the latest item.
     */
    private var pendingTheme: SkinItem? = null
    private var themeData: MutableList<SkinItem>? = null

    private inner class ThemeReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Both actions cause a full redraw, with the applied marker re-read from ThemeHelper.
            when (intent.action) {
                "com.elnonor.applock.ACTION_START_USE_SUCCESS", "com.elnonor.applock.ACTION_LOCK_BACKGROUND_CHANGED" -> {
                    refreshList()
                }
            }
        }
    }

    private fun setupToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        finishOnApply = intent.getBooleanExtra("EXTRA_BOOL_VALUE", false)
    }

    private fun setupRecyclerView(){
        findViewById<RecyclerView>(R.id.rvThemeList).addItemDecoration(FlowGridDecor().also {
            it.setIncludeEdge(true)
            it.setSpacing(ActivityUtils.getPixelSize(this, R.dimen.item_spacing))
        })
        findViewById<RecyclerView>(R.id.rvThemeList).setHasFixedSize(true)
        // The grid has 6 columns in landscape and 3 in portrait.
        findViewById<RecyclerView>(R.id.rvThemeList).layoutManager =
            GridLayoutManager(this, columnCountFor(AppLockHelper.isLandscape(this)))
        findViewById<RecyclerView>(R.id.rvThemeList).adapter = listAdapter
        listAdapter.setEmptyView(R.layout.theme_empty_view)
        listAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                onItemClicked(position)
            }
        })
        listAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                onItemClicked(position)
            }
        })
        // The theme already in use is marked before any data arrives.
        listAdapter.selectedPkg = ThemeHelper.getCurrentTheme(this)
    }

    private fun refreshList(){
        listAdapter.selectedPkg = ThemeHelper.getCurrentTheme(this)
        listAdapter.notifyDataSetChanged()
    }

    private fun registerThemeReceiver(){
        // A failed registration is swallowed. The screen still works but no longer refreshes on
        // theme broadcasts.
        try {
            val intent = IntentFilter()
            intent.addAction("com.elnonor.applock.ACTION_START_USE_SUCCESS")
            intent.addAction("com.elnonor.applock.ACTION_LOCK_BACKGROUND_CHANGED")
            BroadcastSender.registerReceiver2(themeReceiver, intent)
        } catch (ignore: Throwable) {
        }
    }

    private fun onPostCreate(){
    }

    private fun onThemeApplied(){
        // This only acts if a theme was launched from this screen. The toast text fills the
        // applied_theme template with the item's name.
        pendingTheme?.let {
            listAdapter.selectPackage(it.packageName)
            val template = getString(R.string.applied_theme)
            val message = String.format(template, it.name)
            ActivityUtils.showToast(this, message)
            if (finishOnApply) {
                finishWithTransition()
            }
        }
    }

    fun submitThemes(list: List<SkinItem>){
        val newList = java.util.ArrayList<SkinItem>()
        for (item in list) {
            // Only items that are wallpapers and not yet installed are kept. For example, an
            // installed wallpaper or any non-wallpaper item is dropped.
            if (!item.installed && item.wall) {
                newList.add(item)
            }
        }
        listAdapter.setList(newList)
    }

    fun onItemClicked(position: Int) {
        val item = listAdapter.getItem(position)
        item?.let {
            // Clicking the theme that is already selected does nothing.
            if (it.packageName == listAdapter.selectedPkg) {
                return
            }
            // The app's own package always counts as installed. Image themes count as installed
            // and pending when downloaded; other themes count as installed when their package is
            // on the device. The flags are written onto the list item itself.
            if (it.packageName == "com.elnonor.applock") {
                it.installed = true
            } else if (it.image) {
                it.pending = ThemeHelper.isThemeDownloaded(this, it.packageName)
                it.installed = ThemeHelper.isThemeDownloaded(this, it.packageName)
            } else {
                it.installed = DisplayUtils.isPackageInstalled(this, it.packageName)
            }
            // Example: a non-image theme whose package is absent opens the store dialog, while an
            // image theme goes on to apply even when it is not downloaded.
            if (!it.image && !it.installed) {
                showApplyDialog(it)
                return
            } else if (isApplying) {
                return
            }
            isApplying = true
            pendingTheme = it
            // Request code 10 must match the check in onActivityResult.
            TyActivity.startFromActivity(this, 10, it, finishOnApply)
        }
    }

    private fun showApplyDialog(item: SkinItem) {
        // Choosing download stops the app service before opening the store listing for the theme's
        // package.
        SDDig.show(this.supportFragmentManager, item).setOnDownload {
            stopAppService()
            MarketLauncher.openStoreListing(this, item.packageName)
        }
    }

    private fun columnCountFor(flg: Boolean): Int {
        return if (flg) 6 else 3
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10 && resultCode == RESULT_OK) {
            onThemeApplied()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper_theme)
        setupToolbar()
        setupRecyclerView()
        registerThemeReceiver()
        onPostCreate()
        // The stored list is removed as it is read and retained across recreation. A missing or non-list
        // value yields an empty grid.
        val themes = (lastCustomNonConfigurationInstance
            ?: AsuraApp.instance.takeTemp<Any>("KEY_THEMES_DATA")) as? MutableList<SkinItem>
        themeData = themes
        submitThemes(themes ?: java.util.ArrayList())
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? = themeData

    override fun onDestroy() {
        super.onDestroy()
        BroadcastSender.unregisterReceiver2(themeReceiver)
    }

    companion object Companion {
        fun launch(ctx: Context, themeList: List<SkinItem>, finishOnApply: Boolean) {
            AsuraApp.instance.putTemp("KEY_THEMES_DATA", themeList)
            val intent = Intent(ctx, TlActivity::class.java)
            intent.putExtra("EXTRA_BOOL_VALUE", finishOnApply)
            ctx.startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Resuming, including the return from TyActivity, re-enables clicks.
        isApplying = false
    }

}
