/*
 * Builds the app's main screen, which has a toolbar, a start-side navigation drawer, a view pager
 * of pages from AvainAdapter, and a search action that filters the apps on the current page.
 * onCreate runs the setup steps in order. The pager must have its adapter before the menu and
 * drawer callbacks reach the current page through pageAdapter. A broadcast receiver refreshes the
 * options menu when themes change, and it is registered in onCreate and unregistered in onDestroy.
 * On the first resume, an intent extra can send the user to another screen instead of running the
 * startup checks.
 */
package com.elnonor.applock.activity

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import app.android.extensions.getColorCompat
import app.android.extensions.getDrawableSafe
import app.android.extensions.setHintTextColor
import app.android.extensions.setTextColor
import app.android.extensions.setTextSize
import app.market.MarketLauncher
import com.elnonor.applock.R
import com.elnonor.applock.kernel.AppRuntime
import com.elnonor.applock.kernel.camera.IntruderPhotos
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.leaveContextSafety
import com.elnonor.applock.vekotin.dialog.AbDig
import com.elnonor.applock.vekotin.dialog.AcDialog
import com.elnonor.applock.ydin.avain.AvainDView
import com.elnonor.applock.ydin.koti.AvainAdapter
import com.elnonor.applock.ydin.koti.AvainOb
import org.nortatec.special.base.sipuli.view.pv.BaseViewPager
import kotlin.math.abs

/**
 * Acts as the listener for its own pager, drawer and drawer menu, so pager changes, drawer
 * movement and drawer-menu actions all come back to this activity.
 */
class MaActivity : AiActivity(),
    ViewPager.OnPageChangeListener,
    DrawerLayout.DrawerListener,
    AvainDView.Listener {

    companion object {
        /**
         * The optional block can add extras to the intent before it starts. Any Throwable from
         * building or starting the activity is printed and swallowed, so callers never see a
         * failure.
         */
        fun launch(ctx: Context, block: ((Intent) -> Unit)? = null) {
            try {
                val intent = Intent(ctx, MaActivity::class.java)
                block?.invoke(intent)
                ctx.startActivity(intent)
            } catch (exception: Throwable) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Stays null until onCreateOptionsMenu runs. Until then, every search helper below does
     * nothing, because each one goes through a null-safe call.
     */
    private var searchMenuItem: MenuItem? = null
    /**
     * Created on first access in setupViewPager. Every later call to currentFragment() goes
     * through this same instance.
     */
    private val pageAdapter by lazy { AvainAdapter(this, supportFragmentManager) }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setContentInsetStartWithNavigation(0)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Runs on every onCreate, so a recreated activity also counts as another open.
        FlagStore.incrementOpenAppCount(this)
    }

    private fun setupDrawer() {
        // Links the toolbar's navigation icon to the drawer. It must be added as a drawer
        // listener, and syncState called, so the icon matches the drawer's current state. The
        // activity is then added as a second listener for its own open, close and state callbacks.
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.drawerLayout),
            findViewById(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(this)
    }

    private fun setupViewPager() {
        AppRuntime.getInstance2().updateMemoryUsage(this)
        // Sets the offscreen limit to the page count, so every page stays alive instead of being
        // torn down when the user swipes away from it.
        findViewById<BaseViewPager>(R.id.viewPager).offscreenPageLimit = pageAdapter.count
        findViewById<BaseViewPager>(R.id.viewPager).adapter = pageAdapter
        findViewById<BaseViewPager>(R.id.viewPager).addOnPageChangeListener(this)
        findViewById<AvainDView>(R.id.drawerMenu).setListener(this)
    }

    private fun registerThemesReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.elnonor.applock.ACTION_THEMES_CHANGED")
        // Registered through BroadcastSender.registerReceiver2, so onDestroy must unregister it
        // through unregisterReceiver2.
        BroadcastSender.registerReceiver2(themesReceiver, intentFilter)
    }

    /**
     * Expanding the search action forwards to prepareSearch() on the current page, and collapsing it
     * forwards to endRefresh(). Both do nothing when no page is current.
     */
    private fun onSearchExpanded() {
        pageAdapter.currentFragment()?.prepareSearch()
    }

    private fun onSearchCollapsed() {
        pageAdapter.currentFragment()?.endRefresh()
    }

    private fun isSearchExpanded(): Boolean {
        return searchMenuItem?.isActionViewExpanded ?: false
    }

    private fun collapseSearchView() {
        searchMenuItem?.let {
            val searchView = it.actionView as androidx.appcompat.widget.SearchView
            // Clearing the query fires onQueryTextChange with an empty string, so filterApps("")
            // runs before the search view collapses.
            searchView.setQuery("", false)
            searchView.isIconified = true
            it.collapseActionView()
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Back never calls super. When the drawer is open, back ends all tasks. When it is closed,
        // back opens it.
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START)) {
            finishAllTasks()
        } else {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupToolbar()
        setupDrawer()
        setupViewPager()
        registerThemesReceiver()
        maybeShowRateDialog()
        lifecycle.addObserver(AvainOb())
    }

    private fun maybeShowRateDialog() {
        showRateAppDialog()
    }

    /**
     * Returns true only when the rate dialog is created. The key_rate_app flag is set at the same
     * moment, so the dialog appears at most once whatever the user picks. For example, an install
     * record one day old gives 86,400,000 ms, which is below 172,800,000 ms (2 × 24 × 3600 ×
     * 1000), so the dialog is skipped. abs() counts a gap in either direction.
     */
    private fun showRateAppDialog(): Boolean {
        var result = false
        if (!FlagStore.getBooleanPref(this, "key_rate_app")) {
            val installRecord = FlagStore.getInstallRecord(this)
            // Not before two days have passed
            if (abs(System.currentTimeMillis() - installRecord) >= 172800000L) {
                val dialog = AcDialog.create(supportFragmentManager)
                // Cancelling the rate dialog ends all tasks. Confirming it calls
                // leaveContextSafety and then opens the store listing.
                dialog.onCancel = {
                    finishAllTasks()
                }
                dialog.onConfirm = {
                    leaveContextSafety()
                    MarketLauncher.openStore(this)
                }
                FlagStore.setBooleanPref(this, "key_rate_app", true)
                result = true
            }
        }
        return result
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        searchMenuItem = menu.findItem(R.id.action_search)

        if (searchMenuItem != null) {
            // Expanding and collapsing the search action are forwarded to the current page.
            // Returning true lets the action view actually expand or collapse.
            searchMenuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    onSearchExpanded()
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    onSearchCollapsed()
                    return true
                }
            })
        }

        val searchView = searchMenuItem?.actionView as? androidx.appcompat.widget.SearchView

        searchView?.queryHint = getString(android.R.string.search_go)

        // Clears the default plate and submit-area backgrounds so that the custom
        // search_background is the only one that shows.
        searchView?.findViewById<android.view.View>(R.id.search_plate)?.background = null
        searchView?.findViewById<android.view.View>(R.id.submit_area)?.background = null
        searchView?.background = getDrawableSafe(R.drawable.search_background)

        searchView?.setTextColor(getColorCompat(R.color.colorLight))
        searchView?.setHintTextColor(getColorCompat(R.color.colorLightGray))
        searchView?.setTextSize(14f)

        searchView?.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every change to the text filters the current page's apps. Returning false keeps
                // the SearchView's default handling.
                pageAdapter.currentFragment()?.filterApps(newText)
                return false
            }
        })

        val searchEditText = searchView?.findViewById<View>(R.id.search_src_text) as EditText

        // The cursor reflection and setSearchableInfo use separate try blocks, so if the reflection
        // throws, the searchable info is still set. Any such failure is swallowed.
        try {
            tintSearchCursor(searchEditText, searchView)
        } catch (exception: Throwable) {
        }
        try {
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        } catch (exception: Throwable) {
        }

        return true
    }

    // Sets the cursor drawable through TextView's private field
    @SuppressLint("DiscouragedPrivateApi")
    private fun tintSearchCursor(searchEditText: EditText, searchView: androidx.appcompat.widget.SearchView?) {
        // Uses reflection to set the resource id of TextView's cursor drawable, which has no
        // public setter here.
        val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
        field.isAccessible = true
        field.set(searchEditText, R.drawable.search_cursor_tint)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Search is shown only on the first page. This is checked again whenever the menu is
        // invalidated, for example by themesReceiver.
        menu.findItem(R.id.action_search).isVisible =
            findViewById<BaseViewPager>(R.id.viewPager).currentItem == 0
        return true
    }

    /**
     * Handles the launch extra once, on the first resume, and not on every onResume.
     */
    override fun onFirstResume() {
        super.onFirstResume()
        handleOpenActivityExtra()
    }

    private fun handleOpenActivityExtra() {
        // A missing extra becomes an empty string. Any non-empty value returns early and skips the
        // startup checks, even a value that matches neither case. Request codes 1001 and 1002 tag
        // the results of the vault and theme screens.
        val openExtra = intent.getStringExtra("com.elnonor.applock.EXTRA_OPEN_ACTIVITY") ?: ""
        if (openExtra.isNotEmpty()) {
            when (openExtra) {
                "com.elnonor.applock.VaultActivity" -> openVaultActivity()
                "com.elnonor.applock.teema.TeemavalitsinActivity" -> {
                    TtActivity.start(
                        this,
                        true
                    )
                }
            }
            return
        }
        showStartupChecks()
    }

    private fun showStartupChecks() {
        // When isIntruderEnabled(this, true) returns true, the setup-tips screen is not opened.
        if (IntruderPhotos.isIntruderEnabled(this, true)) {
            return
        }
        if (FlagStore.shouldShowSetupTips(this)) {
            RSSActivity.startWithSkipMode(this, true)
        }
    }

    override fun finishWithTransition() {
        super.finishWithTransition()
    }

    fun openAccActivity() {
        AccActivity.launch(this, requestCode = 0)
    }

    fun openSsActivity() {
        SSActivity.start(this)
    }

    fun openMmActivity() {
        MMActivity.start(this)
    }

    fun openVaultActivity() {
        SMActivity.start(this, 1001)
    }

    fun openMlActivity() {
        MLActivity.start(this)
    }

    fun openTeemaActivity() {
        TtActivity.start(this)
    }

    /** The banner header advertises the themes: a tap opens the theme screen. */
    fun openBannerPage() {
        openTeemaActivity()
    }

    override fun showInvadeDialog() {
        AbDig.create(supportFragmentManager)
    }

    /**
     * Stops the app service before sharing moves the user to another app.
     */
    override fun onShareClick() {
        stopAppService()
        AppLockHelper.shareApp(this)
    }

    override fun onLockSwitchAction() {
        stopAppService()
        AppLockHelper.syncAActivityState(this)
    }

    override fun onLockListCleared() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        invalidateOptionsMenu()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        // Moves focus to the drawer, then tells the drawer menu it has opened. onDrawerClosed
        // sends the matching close notice.
        findViewById<DrawerLayout>(R.id.drawerLayout).requestFocus()
        findViewById<AvainDView>(R.id.drawerMenu).onOpened()
    }

    override fun onDrawerClosed(drawerView: View) {
        findViewById<AvainDView>(R.id.drawerMenu).onClosed()
    }

    override fun onDrawerStateChanged(newState: Int) {
        // Any change in drawer state collapses an expanded search, which clears the query and the
        // page filter with it.
        if (isSearchExpanded()) {
            collapseSearchView()
        }
    }

    override fun onResume() {
        super.onResume()
        // Tells the current page it is ready on every resume. This does nothing if the adapter has
        // no current fragment.
        val currentFragment = pageAdapter.currentFragment()
        currentFragment?.onReady()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the themes receiver and resets AppRuntime's running and paused flags to
        // false.
        BroadcastSender.unregisterReceiver2(themesReceiver)
        AppRuntime.getInstance2().running = false
        AppRuntime.getInstance2().paused = false
    }

    /**
     * Although it is declared last, this property is initialized while the activity is being
     * constructed, so it already exists when onCreate registers it.
     */
    private val themesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.elnonor.applock.ACTION_THEMES_CHANGED" -> invalidateOptionsMenu()
            }
        }
    }
}
