/*
 * Shows a scrolling list of lockable apps, grouped by the view model, with a rotating banner as
 * the list's header, and lets the user switch an app's lock from its row. Group data reaches the
 * list only through the observed appGroups, which loadAppList refreshes on view creation, on swipe
 * refresh and when the apps-changed broadcast arrives. Turning a lock on may first need
 * usage-access or overlay permission; the app is then parked in pendingItem, a settings screen is
 * opened, and onResume rechecks permissions and finishes the lock through handlePendingItem.
 * prepareSearch removes the banner header for a search, filterApps narrows the rows, and
 * endRefresh rebuilds and refills the header.
 */
package com.elnonor.applock.ydin.koti

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.elnonor.applock.AppLauncher
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.activity.MaActivity
import com.elnonor.applock.activity.common.PIActivity
import com.elnonor.applock.kernel.data.AppInfo
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.permission.UsageAccessChecker
import com.elnonor.applock.model.LockInfo
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BannerRepository
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.util.getSafeContext
import com.elnonor.applock.vekotin.SaView
import com.elnonor.applock.vekotin.dialog.ScaleFadeAnimation
import com.elnonor.applock.ydin.avain.AvainHView
import com.elnonor.applock.ydin.turva.common.BMalli
import app.device.PermissionHelper
import app.device.ScreenUtil
import app.android.extensions.applyMyItemAnimator
import app.android.extensions.context
import app.android.extensions.invalidateOptionsMenuAct
import app.android.extensions.isAttached
import app.android.extensions.stopScrollSafe
import com.elnonor.applock.ydin.mode.ModeNewAdapter
import kotlin.math.abs
import java.util.Locale
import org.nortatec.special.base.sipuli.BaseFragment
import org.nortatec.special.base.sipuli.view.bannerview.BannerViewPager
import org.nortatec.special.base.sipuli.view.bannerview.BaseBannerAdapter

/**
 * Home fragment that lists the lockable apps below a banner header.
 */
class AvainFragment : org.nortatec.special.base.sipuli.BaseFragment() {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives configuration
     * changes of the view.
     */
    private val viewModel: BMalli by lazy {
        ViewModelProvider(this)[BMalli::class.java]
    }
    /**
     * Built with two item layouts over an empty list; rows appear only after setGroups is called
     * from the appGroups observer.
     */
    private val listAdapter: ModeNewAdapter by lazy {
        ModeNewAdapter(
            R.layout.item_app_lock,
            R.layout.item_ads_list,
            ArrayList()
        )
    }
    private val bannerAdapter: BannerAdapter by lazy { BannerAdapter() }
    /**
     * Assigned in createBannerHeader, so onResume and onPause depend on onViewCreated having run
     * first; endRefresh reassigns it to the banner of a freshly built header.
     */
    private lateinit var bannerView: BannerViewPager<LockInfo, NetViewHolder>
    private var languageIcon: ImageView? = null
    /**
     * True while a permission dialog flow is open; onResume then rechecks usage and overlay
     * permissions instead of going straight to handlePendingItem.
     */
    private var awaitingSettings = false
    /**
     * Time in milliseconds of the last resume that passed the 500 ms gate in onResume.
     */
    private var lastResumeTime = 0L
    /**
     * App whose lock was requested while a permission was missing; handlePendingItem locks it once
     * the required permission is present and then clears it.
     */
    private var pendingItem: AppInfo? = null

    private var pendingRefresh = false

    /**
     * Reloads the group list on the apps-changed action; the attached check matters because the
     * receiver is unregistered only in onDestroy, so it can fire while no view exists.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!this@AvainFragment.isAttached()) return
            when (intent.action) {
                "com.elnonor.applock.ACTION_MAIN_APPS_CHANGED" -> {
                    loadAppList()
                }
            }
        }
    }

    /**
     * Binds LockInfo banner pages to the item_banner_view1 layout and leaves the drawing to
     * NetViewHolder.
     */
    class BannerAdapter : BaseBannerAdapter<LockInfo, NetViewHolder>() {
        @Override
        override fun getLayoutId(viewType: Int): Int { return R.layout.item_banner_view1 }
        @Override
        override fun createViewHolder(itemView: View, viewType: Int): NetViewHolder { return NetViewHolder(itemView) }
        @Override
        override fun onBind(holder: NetViewHolder, data: LockInfo?, position: Int, pageSize: Int) {
            holder.bindData(data, position, pageSize)
        }
    }

    class NetViewHolder(itemView: View) : org.nortatec.special.base.sipuli.view.bannerview.BaseViewHolder<LockInfo>(itemView) {
        @Override
        override fun bindData(data: LockInfo?, position: Int, pageSize: Int) {
            // The item's title field is handed to Glide as the image source, and both the loading
            // and failure states show the placeholder drawable.
            val iv = findView<ImageView>(R.id.iv)
            try {
                Glide.with(context)
                    .load(data?.title ?: "")
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(iv)
            } catch (e: Exception) {

            }
        }
    }

    @Override
    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        return layoutInflater.inflate(R.layout.activity_ydin_home, container, false)
    }


    /**
     * Stops any fling before the adapter's data changes, then filters with the keyword upper-cased
     * in the default locale, so "cam" is passed as "CAM"; any throwable is caught and the call
     * does nothing.
     */
    fun filterApps(keyword: String) {
        if (!this@AvainFragment.isAttached()) return
        try {
            view?.findViewById<RecyclerView?>(R.id.rvAppList)?.stopScrollSafe()
            listAdapter.filter(keyword.uppercase(Locale.getDefault()))
        } catch (e: Throwable) {}
    }

    @Override
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // setupViews must run first: it assigns bannerView, which loadBanners uses, and attaches
        // the appGroups observer that receives loadAppList's result.
        setupViews()
        registerAppsReceiver()
        loadAppList()
        loadBanners()
    }

    private fun loadAppList() {
        // The result does not come back here; it arrives through the appGroups observer set in
        // setupViews.
        viewModel.loadAppGroups(getSafeContext())
    }


    @Override
    override fun handleMessage5(message: Message) {
        super.handleMessage5(message)

    }


    @Override
    override fun onResume() {
        super.onResume()
        // The banner loop is started on resume and stopped on pause, so auto-advance only runs
        // while the fragment is visible.
        bannerView.startLoop()
        // A one-shot flag on the application: when it is set, this resume only clears it and skips
        // the whole permission follow-up.
        if (AsuraApp.getInstance().skipNextResumeCheck) {
            AsuraApp.getInstance().skipNextResumeCheck = false
        } else {
            val now = System.currentTimeMillis()
            // Ignore resumes that arrive within 500 ms of the previous one
            if (abs(now - lastResumeTime) < 500) {
                return
            }
            // Only resumes that pass the gate update the timestamp, so resumes at 0, 300 and 700
            // ms handle the first and third; a dropped resume still started the banner loop above.
            lastResumeTime = now
            // With no dialog flow open, just try to finish any pending lock; otherwise usage
            // access is checked before overlay, each missing one shows its dialog again, and only
            // with both granted is the flag cleared and the lock completed.
            if (!awaitingSettings) {
                handlePendingItem()
            } else {
                val hasUsage = PermissionHelper.hasUsageStatsPermission(getSafeContext())
                val hasOverlay = PermissionHelper.canDrawOverlays(getSafeContext())
                if (!hasUsage) {
                    showFirstPermissionDialog()
                } else if (!hasOverlay) {
                    showSecondPermissionDialog()
                } else {
                    awaitingSettings = false
                    handlePendingItem()
                }
            }
        }
    }

    @Override
    override fun onPause() {
        // Stopping before super mirrors the startLoop call at the top of onResume.
        bannerView.stopLoop()
        super.onPause()
    }

    private fun setupViews() {
        computeBannerHeight()
        // Refresh stays disabled until the first group list arrives, when the observer enables it.
        requireView().findViewById<SwipeRefreshLayout?>(R.id.refreshLayout)?.isEnabled = false
        requireView().findViewById<SwipeRefreshLayout?>(R.id.refreshLayout)?.setColorSchemeResources(R.color.color_drag)
        requireView().findViewById<SwipeRefreshLayout?>(R.id.refreshLayout)?.setOnRefreshListener { loadAppList() }

        requireView().findViewById<RecyclerView?>(R.id.rvAppList)?.applyMyItemAnimator()
        requireView().findViewById<RecyclerView?>(R.id.rvAppList)?.layoutManager = LinearLayoutManager(getSafeContext())
        listAdapter.adapterAnimation = ScaleFadeAnimation()
        // The banner header and the loading footer go in before the adapter is attached; the
        // footer remains until the first group list replaces it.
        listAdapter.addHeaderView(createBannerHeader())
        listAdapter.addFooterView(createLoadingView())
        listAdapter.animationEnable = true
        listAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Rows flagged isHeader carry no lock switch and ignore taps; only app rows reach
                // toggleLock.
                if (!listAdapter.getItem(position).isHeader) {
                    toggleLock(position, view.findViewById<SaView>(R.id.lockSwitch)!!)
                }
            }
        })
        requireView().findViewById<RecyclerView?>(R.id.rvAppList)?.adapter = listAdapter
        LockManager.instance.reloadLockedPkgs()

        // Each view model callback marks pendingRefresh and rebuilds the host's options menu.
        viewModel.callback = {
            pendingRefresh = true
            invalidateOptionsMenuAct()
        }
        // On every new group list, default states are applied first, then the adapter receives a
        // mutable copy, the loading footer is dropped and the refresh spinner is stopped and
        // enabled.
        viewModel.appGroups.observe(viewLifecycleOwner) {
            AppLister.applyDefaultStates(it)
            listAdapter.setGroups(it.toMutableList())
            listAdapter.removeAllFooterView()
            requireView().findViewById<SwipeRefreshLayout?>(R.id.refreshLayout)?.isRefreshing = false
            requireView().findViewById<SwipeRefreshLayout?>(R.id.refreshLayout)?.isEnabled = true
        }
    }

    private fun handlePendingItem() {
        val item = pendingItem ?: return

        // This package needs only usage access, checked through UsageAccessChecker; the item is
        // cleared whether or not it was granted, so a declined permission is not retried on later
        // resumes.
        if (item.packageName == "com.elnonor.notification") {
            val hasUsage = UsageAccessChecker.isGranted(getSafeContext())
            if (hasUsage) {
                item.locked = true
                LockManager.instance.addPkgToLock(getSafeContext(), item.packageName, item.sceneId)
                listAdapter.updateApp(item)
            }
            pendingItem = null
            return
        }

        val hasUsageStats = PermissionHelper.hasUsageStatsPermission(getSafeContext())
        var autoLockActivated = false

        // Auto-lock is switched on only while it is off and either usage stats or device admin is
        // available; it seeds the default whitelist, stores the flag, refreshes the adapter's
        // auto-lock state and schedules a full redraw through postDelayedBlock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && !SettingsStore.isAutoLockEnabled(getSafeContext())
            && (hasUsageStats || AppLockHelper.isDeviceAdminActive(getSafeContext()))) {
            LockManager.instance.initDefaultWhitelist(getSafeContext())
            SettingsStore.setAutoLockEnabled(getSafeContext(), true)
            listAdapter.refreshAutoLockState()
            postDelayedBlock(101, 500) {
                notifyAdapterChanged()
            }
            autoLockActivated = true
        }

        // When auto-lock was just switched on and the parked app is the settings package, the item
        // is dropped without being locked here.
        if (autoLockActivated && item.packageName == "com.android.settings") {
            pendingItem = null
            return
        }

        // Locking otherwise needs usage stats; without it pendingItem is kept, so a later resume
        // can retry, for example after the user grants overlay but not usage access.
        val canFullLock = hasUsageStats
        if (canFullLock) {
            item.locked = true
            LockManager.instance.addPkgToLock(getSafeContext(), item.packageName, item.sceneId)
            listAdapter.updateApp(item)
            pendingItem = null
        }
    }

    private fun notifyAdapterChanged() {
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Inflated with the list as parent only for layout parameters; adding it as a footer attaches
     * it.
     */
    private fun createLoadingView(): View {
        return layoutInflater.inflate(R.layout.headview_loading, requireView().findViewById<RecyclerView?>(R.id.rvAppList), false)
    }

    /**
     * Builds a new header on every call and overwrites bannerView and languageIcon, so after
     * endRefresh the fields point at the new header.
     */
    private fun createBannerHeader(): View {
        val headerView = layoutInflater.inflate(R.layout.banner_header_view_v9_n, requireView().findViewById<RecyclerView?>(R.id.rvAppList), false)
        bannerView = headerView.findViewById(R.id.bannerView)
        var appNameView = headerView.findViewById<AvainHView?>(R.id.appNameView)
        languageIcon = headerView.findViewById<ImageView?>(R.id.languageIcon)
        // Any page tap, whatever its position, goes to openMainScreen with a null item.
        bannerView?.setOnPageClickListener(BannerViewPager.OnPageClickListener { position -> openMainScreen(null) })
        bannerView?.setAutoPlay(true)
        bannerView?.setAdapter(bannerAdapter)
        bannerView?.setInterval(4000)
        bannerView?.setPageMargin(resources.getDimensionPixelOffset(R.dimen.d12dp))
        bannerView?.setRevealWidth(resources.getDimensionPixelOffset(R.dimen.d10dp))
        bannerView?.setPageStyle(8)

        // The icon follows the language_code string resource, which changes with the app's locale
        // resources; gu, hi, kn, mr, ta and te each have a drawable, and any other code gets
        // language_en.
        if (getString(R.string.language_code).equals("gu")) {
                languageIcon?.setImageResource(R.drawable.language_gu)
            } else if (getString(R.string.language_code).equals("hi")) {
                languageIcon?.setImageResource(R.drawable.language_hi)
            } else if (getString(R.string.language_code).equals("kn")) {
                languageIcon?.setImageResource(R.drawable.language_kn)
            } else if (getString(R.string.language_code).equals("mr")) {
                languageIcon?.setImageResource(R.drawable.language_mr)
            } else if (getString(R.string.language_code).equals("ta")) {
                languageIcon?.setImageResource(R.drawable.language_ta)
            } else if (getString(R.string.language_code).equals("te")) {
                languageIcon?.setImageResource(R.drawable.language_te)
            } else {
                languageIcon?.setImageResource(R.drawable.language_en)
            }

        // Tapping the icon asks AppLauncher to open the package named here.
        languageIcon?.setOnClickListener {
            AppLauncher.openApp(getSafeContext(), "com.senyou.applock")
        }

        return headerView
    }

    private fun loadBanners() {
        // When the repository returns null, no pages are created and the banner keeps whatever it
        // showed before.
        val banners = BannerRepository.loadBanners(getSafeContext())
        if (banners != null) {
            bannerView?.create(banners)
        }
    }

    /**
     * Returns 86% of the screen width, or of the screen height when the activity requests
     * landscape; a 1080 px wide portrait screen gives 928.8.
     */
    private fun computeBannerHeight(): Float {
        val isLandscape = activity!!.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val baseWidth = if (isLandscape) ScreenUtil.getScreenHeight(getSafeContext()) else ScreenUtil.getScreenWidth(getSafeContext())
        return baseWidth * 0.86f
    }

    private fun registerAppsReceiver() {
        // Listens only for the apps-changed action; the matching unregister is in onDestroy rather
        // than when the view is destroyed.
        BroadcastSender.registerReceiver2(receiver, IntentFilter().apply {
            addAction("com.elnonor.applock.ACTION_MAIN_APPS_CHANGED")
        })
    }

    @Override
    override fun onDestroy() {
        super.onDestroy()
        BroadcastSender.unregisterReceiver2(receiver)
    }

    /**
     * Does something only when the fragment's context is MaActivity, which opens its banner page;
     * with any other host the tap is ignored.
     */
    private fun openMainScreen(appInfo: LockInfo?) {
        val activity = getSafeContext()
        if (activity is MaActivity) {
            activity.openBannerPage()
        }
    }

    private fun toggleLock(position: Int, switchView: SaView) {
        requireView().findViewById<RecyclerView?>(R.id.rvAppList)?.stopScrollSafe()
        // A tap on a row with no app or no group does nothing.
        val app = listAdapter.getItem(position).appInfo ?: return
        val sceneData = listAdapter.getGroupAt(position) ?: return
        // The target state is the inverse of the current one; the permission branches below apply
        // only when locking.
        val shouldLock = !app.locked

        // Without usage access, this package shows a message dialog; on confirm, PIActivity opens
        // and the app is parked so the next resume can finish the lock.
        if (shouldLock && app.packageName == "com.elnonor.notification"
            && !UsageAccessChecker.isGranted(getSafeContext())) {
            DialogHelper.showUsageStatsMessageDialog(getSafeContext(), childFragmentManager, {
                    PIActivity.start(getSafeContext(), 101)
                    pendingItem = app
                }
            )
            return
        }

        // Above Android P, unless canSkipPermissionCheck allows it, locking another app needs both
        // usage and overlay permission; a missing one parks the app and shows the dialog for the
        // first gap, while with both present the app is locked at once through handlePendingItem.
        if (shouldLock && Build.VERSION.SDK_INT > Build.VERSION_CODES.P
            && app.packageName != "com.elnonor.notification"
            && !AppLockHelper.canSkipPermissionCheck(getSafeContext())) {
            val hasUsagePermission = PermissionHelper.hasUsageStatsPermission(getSafeContext())
            val hasOverlayPermission = PermissionHelper.canDrawOverlays(getSafeContext())

            if (!hasUsagePermission || !hasOverlayPermission) {
                pendingItem = app
                if (!hasUsagePermission) {
                    showFirstPermissionDialog()
                } else if (!hasOverlayPermission) {
                    showSecondPermissionDialog()
                }
                return
            } else {
                pendingItem = app
                handlePendingItem()
                return
            }
        }

        // Reached up to Android P, or when the check above was skipped: usage stats alone is
        // required; awaitingSettings is not set here, so the next resume calls handlePendingItem
        // directly.
        if (shouldLock && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
            && app.packageName != "com.elnonor.notification"
            && !PermissionHelper.hasUsageStatsPermission(getSafeContext())) {
            DialogHelper.showUsageStatsPermissionDialog(getSafeContext(), childFragmentManager, {
                    PIActivity.start(getSafeContext(), 100)
                    pendingItem = app
                },
                {
                    awaitingSettings = false
                }
            )
            return
        }

        // Unlocking the settings package or any admin package needs confirmation; the switch and
        // the lock list change only in the dialog's confirm action.
        if (app.locked && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
            && app.packageName == "com.android.settings") {
            DialogHelper.showUnlockSettingsDialog(getSafeContext(), app.label, childFragmentManager, {
                    app.locked = !app.locked
                    switchView.setChecked(app.locked, true)
                    LockManager.instance.removePkgFromLock(getSafeContext(), app.packageName, app.sceneId)
                }
                )
            return
        }

        if (app.locked && LockManager.instance.isAdminPkg(app.packageName)) {
            DialogHelper.showUnlockSettingsDialog(getSafeContext(), app.label, childFragmentManager, {
                    app.locked = !app.locked
                    switchView.setChecked(app.locked, true)
                    LockManager.instance.removePkgFromLock(getSafeContext(), app.packageName, app.sceneId)
                }
                )
            return
        }

        // The switch animates to the new state before the lock manager adds or removes the package
        // under this app's scene.
        app.locked = shouldLock
        switchView.setChecked(app.locked, true)
        if (app.locked) {
            LockManager.instance.addPkgToLock(getSafeContext(), app.packageName, app.sceneId)
        } else {
            LockManager.instance.removePkgFromLock(getSafeContext(), app.packageName, app.sceneId)
        }

        // A group may list the same package more than once; every copy gets the new state, and a
        // full redraw runs only when there are two or more copies, because the tapped switch was
        // already updated.
        var syncCount = 0
        sceneData.apps.forEach {
            if (it.packageName == app.packageName) {
                syncCount++
                it.locked = app.locked
            }
        }
        if (syncCount > 1) {
            listAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Removes the banner header and disables pull-to-refresh so a search shows only the app rows;
     * any throwable is caught.
     */
    fun prepareSearch() {
        if (!this@AvainFragment.isAttached()) return
        try {
            listAdapter.removeAllHeaderView()
            requireView().findViewById<SwipeRefreshLayout?>(R.id.refreshLayout)?.isEnabled = false
        } catch (e: Throwable) {}
    }

    fun endRefresh() {
        if (!this@AvainFragment.isAttached()) return
        try {
            listAdapter.addHeaderView(createBannerHeader())
            loadBanners()
            // Scrolling is posted so it runs after the re-added header has been laid out.
            requireView().findViewById<RecyclerView?>(R.id.rvAppList)?.post { requireView().findViewById<RecyclerView?>(R.id.rvAppList)?.scrollToPosition(0) }
            requireView().findViewById<SwipeRefreshLayout?>(R.id.refreshLayout)?.isEnabled = true
        } catch (e: Throwable) {}
    }

    /**
     * The flag is set before the dialog shows so the next resume rechecks permissions; its cancel
     * action clears the flag, which makes onResume go straight to handlePendingItem.
     */
    private fun showFirstPermissionDialog() {
        awaitingSettings = true
        DialogHelper.showUsageStatsPermissionDialog(
            getSafeContext(), childFragmentManager,
            {
                PIActivity.start(getSafeContext(), 100)
            },
            {
                awaitingSettings = false
            }
        )
    }

    private fun showSecondPermissionDialog() {
        // Same flow as the first dialog, but for the overlay permission, and it opens PIActivity
        // with its own request code.
        awaitingSettings = true
        DialogHelper.showOverAndroidQPermissionDialog(
            getSafeContext(), childFragmentManager,
            {
                PIActivity.start(getSafeContext(), 103)
            },
            {
                awaitingSettings = false
            }
        )
    }

    companion object {
        fun newInstance(): AvainFragment = AvainFragment()
    }
}
