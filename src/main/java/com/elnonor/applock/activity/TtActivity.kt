/*
 * Shows the available skins in a ViewPager and keeps its list page showing only the skins that are
 * not installed. onCreate reads the launch extras first, then builds the pager, then registers a
 * package install/remove receiver, then starts a theme load through the view model. When themeList
 * emits, the observer stores the skins, filters them into the list fragment and hides the loading
 * view. The receiver re-runs the same filter over the stored list, so install state is re-checked
 * without reloading.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.android.extensions.applyEnterFade
import app.android.extensions.applyExitFade
import app.android.extensions.unregisterReceiverSafe
import com.elnonor.applock.R
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.leaveContextSafety
import com.elnonor.applock.ydin.skin.SkinItem
import com.elnonor.applock.ydin.skin.SkinPageAdapter
import com.elnonor.applock.ydin.skin.SkinViewMalli
import kotlinx.android.synthetic.main.activity_skin.*

/**
 * 作用：初始化adapter
 *
 */
class TtActivity : AiActivity(), ViewPager.OnPageChangeListener {
    // Every entry point puts the result-mode flag under EXTRA_BOOL_VALUE and a start page under
    // EXTRA_INT_VALUE, which setupToolbar reads back; start and startForResult always open page 0.
    companion object Launcher {
        fun start(ctx: Context, resultMode: Boolean = false) {
            ctx.leaveContextSafety()
            val intent = Intent(ctx, TtActivity::class.java)
            intent.putExtra("EXTRA_BOOL_VALUE", resultMode)
            intent.putExtra("EXTRA_INT_VALUE", 0)
            ctx.startActivity(intent)
        }

        fun startAt(ctx: Context, resultMode: Boolean, position: Int) {
            ctx.leaveContextSafety()
            val intent = Intent(ctx, TtActivity::class.java)
            intent.putExtra("EXTRA_BOOL_VALUE", resultMode)
            intent.putExtra("EXTRA_INT_VALUE", position)
            // Android requires FLAG_ACTIVITY_NEW_TASK when ctx is not an Activity, so startAt can
            // be called from any context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }

        fun startForResult(act: Activity, requestCode: Int, resultMode: Boolean = false) {
            // stopAppService is only called when the caller is an AiActivity; other activities are
            // started without it.
            if (act is AiActivity)
                act.stopAppService()

            val intent = Intent(act, TtActivity::class.java)
            intent.putExtra("EXTRA_BOOL_VALUE", resultMode)
            intent.putExtra("EXTRA_INT_VALUE", 0)
            act.startActivityForResult(intent, requestCode)
        }
    }

    private var resultMode = false

    private var startPosition = 0
    // Holds the last list emitted by the view model. It stays empty until the first emission, so a
    // refresh or the download menu before then works on an empty list.
    private var skins: List<SkinItem> = mutableListOf()

    private val viewModel by lazy {
        ViewModelProvider(this).get(SkinViewMalli::class.java)
    }

    // The adapter is created on first access in setupViewPager, after setupToolbar has read
    // resultMode. Touching it earlier would lock the default false into the adapter.
    private val pageAdapter by lazy {
        SkinPageAdapter(this, this.supportFragmentManager, resultMode)
    }

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Both actions re-run the filter over the cached list rather than reloading
                // themes.
                Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED -> {
                    refreshFragment()
                }
            }
        }
    }

    // The list fragment gets only the skins whose isInstalled is false. For example, with three
    // skins of which one is installed, two are passed on. If getListFragment returns null, nothing
    // is updated.
    private fun refreshFragment() {
        val tempSkins = mutableListOf<SkinItem>()
        skins.forEach { if (!it.installed) tempSkins.add(it) }
        pageAdapter.listFragment?.setThemes(tempSkins)
    }

    private fun loadSkins() {
        if (resultMode) {
            loadingView.visibility = View.VISIBLE
            // In result mode the load is posted 50 ms later on the main looper. The loading view
            // is already visible, and the observer hides it when the data arrives.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    viewModel.loadThemes(this)
                }, 50
            )
        } else {
            loadingView.visibility = View.VISIBLE
            viewModel.loadThemes(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skin)

        // setupToolbar must run before setupViewPager, because it sets startPosition and
        // resultMode, which the pager and the lazy adapter read.
        setupToolbar()
        setupViewPager()
        registerPackageReceiver()
        setupPlaceholder()
        loadSkins()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.skin, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_download)
            // Passes the current skins list and mode on. The method returns true for every item,
            // so no menu item goes on to other handlers.
            TdActivity.launch(this, skins, resultMode)
        return true
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        resultMode = intent.getBooleanExtra("EXTRA_BOOL_VALUE", false)
        startPosition = intent.getIntExtra("EXTRA_INT_VALUE", 0)
    }

    private fun setupViewPager() {
        viewPager.adapter = pageAdapter
        // Setting the limit to the page count keeps every page alive, so the list fragment stays
        // available to refreshFragment.
        viewPager.offscreenPageLimit = pageAdapter.count
        viewPager.addOnPageChangeListener(this)
        viewPager.currentItem = startPosition
        // Each emission replaces skins, re-filters the list page and hides the loading view shown
        // by loadSkins.
        viewModel.themeList.observe(this, Observer<List<SkinItem>> {
            skins = it
            refreshFragment()
            loadingView.visibility = View.GONE
        })
    }

    private fun setupPlaceholder() {

    }

    private fun registerPackageReceiver() {
        try {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_PACKAGE_ADDED) //应用安装
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED) //应用卸载
            // Package broadcasts carry a package: data URI, so the filter matches nothing unless
            // this scheme is added.
            filter.addDataScheme("package")
            registerReceiver(packageReceiver, filter)
        } catch (e: Throwable) {
        }
    }


    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {}

    override fun onResume() {
        super.onResume()
        if (resultMode) applyEnterFade()
    }

    override fun finish() {
        super.finish()
        // The exit fade is applied after super.finish, and only in result mode, matching the enter
        // fade in onResume.
        if (resultMode) applyExitFade()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerPackageReceiver in onCreate.
        unregisterReceiverSafe(packageReceiver)
    }
}
