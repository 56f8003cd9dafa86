/*
 * Lets the user pick a camouflage icon from a three-column grid filled by CamouflageApp.load and
 * marks the choice stored in FlagStore. Tapping a tile stores the new index, shows a toast,
 * redraws the grid and sends an intent built from that item's activity class and sibling
 * activities. selectedIcon is the state shared by initIconList, the adapter's convert and
 * applyIcon. It must change before each notifyDataSetChanged so the redraw moves the mark. The
 * screen is opened for a result from a fragment.
 */
package com.elnonor.applock.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.ydin.ad.CamouflageApp
import android.content.ComponentName
import android.content.pm.PackageManager
import app.android.extensions.ActivityUtils

class CAActivity : AiActivity() {

    companion object Launcher {
        /**
         * The app service is stopped only when the caller is an AiActivity. The result goes back
         * to the fragment's onActivityResult under requestCode.
         */
        fun start(ctx: Context, fragment: Fragment, requestCode: Int) {
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            fragment.startActivityForResult(Intent(ctx, CAActivity::class.java), requestCode)
        }
    }

    /**
     * Holds the index of the icon in use. convert compares each item's getIndex to it while
     * binding, so only the tile with an equal index is marked.
     */
    private var selectedIcon = 0
    /**
     * Built lazily and refilled by initIconList.
     */
    private val itemList: MutableList<CamouflageApp> by lazy { ArrayList<CamouflageApp>() }
    private val adapter: ListAdapter by lazy { ListAdapter() }

    private inner class ListAdapter : BaseQuickAdapter<CamouflageApp, BaseViewHolder>(R.layout.item_camouflage) {
        protected override fun convert(helper: BaseViewHolder, item: CamouflageApp) {
            // Marks the icon that is currently in use
            helper.setVisible(R.id.ivIconSelect, item.index == selectedIcon)
            helper.getView<ImageView>(R.id.ivIcon).setImageResource(item.iconRes)
            helper.setText(R.id.tvName, item.label)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camouflage)
        setupToolbar()
        setupIconGrid()
        initIconList()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { view -> onBackPressed() }
    }

    private fun setupIconGrid() {
        findViewById<RecyclerView>(ViewIds.rvIconList).setLayoutManager(GridLayoutManager(this, 3))
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initIconList() {
        // The stored choice is read before the adapter is attached, so the first bind already
        // marks the right tile.
        selectedIcon = FlagStore.getAppIconType(this)
        // Clearing first keeps a repeated call from doubling the entries.
        itemList.clear()
        itemList.addAll(CamouflageApp.createDefaults(this))
        findViewById<RecyclerView>(ViewIds.rvIconList).setAdapter(adapter)
        adapter.setList(itemList)
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The listener gets the untyped base adapter, so the item is cast back to
                // CamouflageApp.
                val item: CamouflageApp = adapter.getItem(position) as CamouflageApp
                applyIcon(item)
            }
        })
        ((if (adapter is RecyclerView.Adapter<*>) adapter else null) as? RecyclerView.Adapter<*>)?.notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun applyIcon(item: CamouflageApp) {
        // The field is set before the refresh below so that convert moves the mark from the old
        // tile to the new one. The same index is also persisted so that initIconList restores it
        // next time.
        selectedIcon = item.index
        FlagStore.setAppIconType(this, item.index)
        // R.string.setting_success
        val msg: String = getString(R.string.setting_success)
        ActivityUtils.showToast(this, msg)
        // The settings tab re-reads its hide-app switch only on RESULT_OK (request 1004).
        setResult(RESULT_OK)
        ((if (adapter is RecyclerView.Adapter<*>) adapter else null) as? RecyclerView.Adapter<*>)?.notifyDataSetChanged()
        val allowedPackage: String = "com.elnonor.applock"
        // The chosen item's launcher alias is enabled and its sibling aliases disabled, all within
        // the package held in allowedPackage.
        packageManager.setComponentEnabledSetting(ComponentName(allowedPackage, item.activityClass),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        for (sibling in item.siblingActivities) {
            packageManager.setComponentEnabledSetting(ComponentName(allowedPackage, sibling),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
    }
}
