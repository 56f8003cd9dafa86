/*
 * Shows a grid of skin items and lets the user apply one or fetch it from the store. A click first
 * checks whether the item is available: built in, downloaded as an image, or installed as a
 * package. An available or image item launches a preview activity with request code 10; any other
 * item opens the download dialog. A successful result from the preview marks pendingTheme as
 * selected and shows a toast. When the fragment was opened with a lock enabled, it also sets the
 * host activity's result to OK. Theme-use and lock-background broadcasts reload the selection from
 * ThemeHelper, and the column count follows orientation.
 */
package com.elnonor.applock.ydin.skin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.elnonor.applock.R
import com.elnonor.applock.activity.TyActivity
import com.elnonor.applock.pohja.AbFragment
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.ScreenHelper
import com.elnonor.applock.util.ThemeHelper
import com.elnonor.applock.util.getSafeContext
import kotlinx.android.synthetic.main.fragment_theme_list.*
import app.android.extensions.getPixelSize
import app.android.extensions.getStringSafe
import app.android.extensions.isAttached
import app.android.extensions.showToast
import app.android.extensions.updateSpanCount
import app.device.DisplayUtils
import app.market.MarketLauncher
import org.nortatec.special.base.sipuli.view.vr.FlowGridDecor

class SkinListFragment : AbFragment() {

    private var lockEnabled: Boolean = false
    /**
     * Holds the item last sent to the preview, which onThemeUsed reads when the result comes back.
     */
    private var pendingTheme: SkinItem? = null
    /**
     * Set when a preview is launched and cleared in onResume or by the download callback. In
     * between, it blocks a second launch.
     */
    private var launching: Boolean = false

    private val listAdapter : SkinListAdapter by lazy { SkinListAdapter() }

    private val themeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast is ignored once the fragment is detached, because refreshAdapter needs
            // its context.
            if (!isAttached()) return
            when (intent.action ?: return) {
                "com.elnonor.applock.ACTION_START_USE_SUCCESS",
                "com.elnonor.applock.ACTION_LOCK_BACKGROUND_CHANGED" -> refreshAdapter()
                "com.elnonor.applock.ACTION_REWARD_CHANGED" -> {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments ?: return
        lockEnabled = arguments.getBoolean("EXTRA_BOOL_VALUE", false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_theme_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        registerThemeReceiver()
    }

    /**
     * The grid spacing of dp15 is also applied along the outer edges.
     */
    private fun setupRecyclerView() {
        rvThemeList.addItemDecoration(FlowGridDecor().also {
            it.setIncludeEdge(true)
            it.setSpacing(getPixelSize(R.dimen.dp15))
        })
        rvThemeList.setHasFixedSize(true)

        rvThemeList.layoutManager = GridLayoutManager(getSafeContext(), columnCount())
        rvThemeList.adapter = listAdapter
        listAdapter.setEmptyView(R.layout.rv_empty_view)
        listAdapter.setOnItemClickListener { _, _, position -> onItemClick(position) }
        listAdapter.setOnItemChildClickListener { _, _, position -> onItemClick(position) }
        // The in-use marker starts from the currently applied theme, before any list is set.
        listAdapter.selectedPkg = ThemeHelper.getCurrentTheme(getSafeContext())
    }

    private fun refreshAdapter() {
        listAdapter.selectedPkg = ThemeHelper.getCurrentTheme(getSafeContext())
        // The whole list is redrawn because both the old and the new selected rows may change.
        listAdapter.notifyDataSetChanged()
    }

    private fun registerThemeReceiver() {
        BroadcastSender.registerReceiver2(themeReceiver, IntentFilter().also {
            it.addAction("com.elnonor.applock.ACTION_START_USE_SUCCESS")
            it.addAction("com.elnonor.applock.ACTION_LOCK_BACKGROUND_CHANGED")
        })
    }

    private fun onThemeUsed() {
        pendingTheme?.also { theme ->
            listAdapter.selectPackage(theme.packageName)
            // theme_has_used is a format string filled with the item's name.
            getSafeContext().showToast(String.format(getStringSafe(R.string.theme_has_used), theme.name))

            if (lockEnabled) {
                showLockTip()
            }
        }
    }

    fun onItemClick(position: Int) {
        val theme = listAdapter.getItem(position) ?: return

        // Clicking the item already in use does nothing.
        if (theme.packageName == listAdapter.selectedPkg) return

        // The built-in theme is always available
        if (theme.packageName == "com.elnonor.applock") {
            theme.installed = true
        } else if(theme.image) {
            // For image items, pending and installed both take the downloaded state. Image items
            // still go to the preview even when not downloaded.
            theme.pending = ThemeHelper.isThemeDownloaded(getSafeContext(), theme.packageName)
            theme.installed = ThemeHelper.isThemeDownloaded(getSafeContext(), theme.packageName)
        } else {
            theme.installed = DisplayUtils.isPackageInstalled(getSafeContext(), theme.packageName)
        }
        if (theme.image || theme.installed) {

            // Guards against opening the preview twice before onResume resets the flag
            if (launching) return
            launching = true
            pendingTheme = theme

            // Request code 10 is the one matched in onActivityResult.
            TyActivity.startFromFragment(getSafeContext(), this, 10, theme, lockEnabled)

        } else {
            // Items that are neither image-based nor installed get the download dialog instead.
            showThemeDialog(theme)
        }
    }

    /** Opened for a result (from the lock screen): the caller learns that a theme was applied. */
    private fun showLockTip() {
        activity?.setResult(Activity.RESULT_OK)
    }

    private fun clearLaunching() {
        launching = false
    }

    private fun showThemeDialog(item: SkinItem) {
        SDDig.show(childFragmentManager, item)
            .setOnDownload {
                clearLaunching()
                MarketLauncher.openStoreListing(getSafeContext(), item.packageName)
            }
    }

    fun setThemes(list: List<SkinItem>) {
        listAdapter.setList(list)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the preview request applies pendingTheme.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            onThemeUsed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than portrait counts as landscape, giving 6 columns instead of 3.
        val isLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT
        rvThemeList.updateSpanCount(columnCount(isLandscape))
    }

    private fun columnCount(isLandscape: Boolean = ScreenHelper.isLandscape(getSafeContext())): Int {
        return if(isLandscape) 6 else 3
    }

    override fun onResume() {
        super.onResume()
        launching = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration made in onViewCreated.
        BroadcastSender.unregisterReceiver2(themeReceiver)
    }

    companion object {
        /**
         * The lock flag goes into the arguments so that onCreate reads it back, including when the
         * fragment is recreated.
         */
        fun newInstance(lockEnabled: Boolean): SkinListFragment {
            return SkinListFragment()
                .also { fragment ->
                    fragment.arguments = Bundle().also { bundle ->
                        bundle.putBoolean("EXTRA_BOOL_VALUE", lockEnabled)
                    }
                }
        }
    }
}
