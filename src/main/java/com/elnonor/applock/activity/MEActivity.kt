/*
 * Edits one lock scene, either new or existing. It seeds lockedPkgs from the intent extras and
 * LockDB, loads app groups through the ViewModel, and marks them locked from that list. It then
 * lets the user toggle single apps or every app, and on save writes the scene name and a package
 * map to LockDB. onCreate's order matters: extras must be read before seeding, and the observer
 * and seed must be in place before the first load. lockedPkgs is the shared working set that
 * toggles, select-all, the adapter's keywords and each reload all read or update. dirty, together
 * with comparing modeName against the input text, decides whether leaving asks to save.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.activity.common.PIActivity
import com.elnonor.applock.kernel.data.AppInfo
import com.elnonor.applock.kernel.data.AppLister
import com.elnonor.applock.kernel.data.LockDB
import com.elnonor.applock.kernel.data.LockItem
import com.elnonor.applock.kernel.data.LockManager
import com.elnonor.applock.kernel.data.SceneData
import com.elnonor.applock.kernel.permission.UsageAccessChecker
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.util.SettingsStore
import com.elnonor.applock.vekotin.SaView
import com.elnonor.applock.vekotin.dialog.ScaleFadeAnimation
import com.elnonor.applock.ydin.mode.ModeNewAdapter
import com.elnonor.applock.ydin.turva.common.CMalli
import app.android.extensions.ActivityUtils
import app.android.extensions.ContextUtils
import app.android.extensions.cursorMove2Last
import app.android.extensions.setHintTextColor
import app.android.extensions.setTextColor
import app.android.extensions.setTextSize
import app.android.extensions.stopScrollSafe
import app.io.KeyboardHelper
import java.util.Locale

/** 情景模式编辑页（新建或修改） */
class MEActivity : AiActivity() {

    /**
     * Obtained through ViewModelProviders.of(this), so it is scoped to this activity and its
     * appGroups LiveData keeps the last loaded result across configuration changes.
     */
    private val viewModel: CMalli by lazy { ViewModelProviders.of(this).get(CMalli::class.java) }
    private val listAdapter: ModeNewAdapter by lazy {
        // Starts with an empty list; rows only arrive later through setGroups in the appGroups
        // observer.
        ModeNewAdapter(R.layout.item_app_lock, R.layout.item_ads_list, ArrayList<LockItem>())
    }
    /**
     * Working set of locked package names: seeded by populateSelectedPackages, updated by toggles
     * and select-all, and handed to AppLister.applyLocks on every load so reloads reflect the
     * current choices.
     */
    private val lockedPkgs: ArrayList<String> by lazy { ArrayList<String>() }

    private var searchItem: MenuItem? = null
    /**
     * Recomputed by updateSelectAllState; it picks which of the two select-all menu items is
     * visible and is passed to the select-all dialog, whose callback applies !allSelected.
     */
    private var allSelected = false
    /**
     * Set by markDirty, or from copyFromLocking in updateSearchHint; onBackPressed reads it to
     * decide whether to offer saving.
     */
    private var dirty = false

    /** 启动 PIActivity 后等待授权返回时待处理的应用 */
    private var pendingItem: AppInfo? = null

    /** 缓存 findViewById 的结果 */
    private var viewCache: HashMap<Int, View?>? = null

    /** 当前编辑的模式ID；<0 表示新建 */
    private var modeId: Long = -1
    /** 当前编辑的模式名称 */
    private var modeName: String = ""
    /** true: 复制当前已锁定的应用 */
    private var copyFromLocking = false

    /**
     * Each access goes through findCachedViewById; the non-null cast throws if the layout lacks
     * the id.
     */
    private val refreshLayout: SwipeRefreshLayout
        get() = findCachedViewById(R.id.refreshLayout) as SwipeRefreshLayout
    private val bottomView: FrameLayout
        get() = findCachedViewById(R.id.bottomView) as FrameLayout
    private val etInput: EditText
        get() = findCachedViewById(R.id.etInput) as EditText
    private val rvAppList: RecyclerView
        get() = findCachedViewById(R.id.rvAppList) as RecyclerView
    private val toolbar: Toolbar
        get() = findCachedViewById(R.id.toolbar) as Toolbar
    private val tvSave: TextView
        get() = findCachedViewById(R.id.tvSave) as TextView

    /**
     * Creates the map on first use; on a miss it calls findViewById and stores the result, and
     * because a stored null still counts as a miss, an absent id is looked up again on every call.
     */
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Used while the search action is expanded.
     */
    private fun disableRefreshAndHideBottom() {
        refreshLayout.isEnabled = false
        bottomView.visibility = View.GONE
    }

    private fun enableRefreshAndShowBottom() {
        refreshLayout.isEnabled = true
        bottomView.visibility = View.VISIBLE
    }

    /**
     * 根据已选包名更新"全选/取消全选"按钮显示状态
     */

    private fun updateSelectAllState() {
        // invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, which swaps
        // the visible select-all item to match the new value.
        allSelected = listAdapter.allPermissionsGranted(this)
        invalidateOptionsMenu()
    }

    /**
     * 加载 loading 视图
     */
    private fun createLoadingView(): View {
        // Inflated with the RecyclerView as parent but not attached, so it gets RecyclerView
        // layout params while the adapter decides where it is shown.
        return layoutInflater.inflate(R.layout.headview_loading, rvAppList, false)
    }

    /** 根据 modeName 和 copyFromLocking 设置输入框内容和提示语 */
    private fun updateSearchHint() {
        // 如果有模式名称，显示名称作为输入框内容
        if (modeName.isNotEmpty()) {
            // An existing name fills the input and the cursor is moved to its end; onBackPressed
            // later compares this text with modeName.
            etInput.setText(modeName)
            etInput.setHint(R.string.scene_copy_hint)
            etInput.cursorMove2Last()
        } else {
            etInput.hint = if (copyFromLocking) {
                getString(R.string.scene_copy_hint)
            } else {
                getString(R.string.scene_name_hint)
            }
        }

        // A scene copied from the locked apps starts dirty, so backing out of a fresh copy still
        // offers to save.
        dirty = copyFromLocking
        // 设置输入框背景
        etInput.setBackgroundResource(R.drawable.bg_scene_input)
    }

    /**
     * 显示"保护全部 / 全不保护"确认对话框
     */
    private fun showSelectAllDialog() {
        val fm = supportFragmentManager
        // The callback first marks the scene dirty, then applies the opposite of the current
        // allSelected, then recomputes it so the menu flips.
        DialogHelper.showProtectAllDialog(this, fm, allSelected) {
            markDirty()
            applyToAllItems(!allSelected)
            updateSelectAllState()
        }
    }

    /**
     * 启动情景模式编辑页。
     *
     * @param act 调用者
     * @param sceneId 要编辑的模式 ID；<0 表示新建
     * @param sceneName 模式名称
     * @param copyFromLocking true=复制当前已锁定的应用
     * @param value 传给 EXTRA_VALUE 的值
     * @param requestCode requestCode
     */
    companion object SceneLauncher {
        /**
         * Stops the app service when the caller is an AiActivity, then starts this page for a
         * result; it returns RESULT_OK once a name or locks are saved.
         */
        fun launch(
            act: Activity,
            sceneId: Long = -1L,
            sceneName: String = "",
            copyFromLocking: Boolean = true,
            value: Boolean = true,
            requestCode: Int
        ) {
            if (act is AiActivity) {
                act.stopAppService()
            }
            val intent = Intent(act, MEActivity::class.java)
            intent.putExtra("com.elnonor.syslock.EXTRA_SCENE_ID", sceneId)
            intent.putExtra("com.elnonor.syslock.EXTRA_SCENE_NAME", sceneName)
            intent.putExtra("com.elnonor.applock.EXTRA_COPY_FROM_LOCKING", copyFromLocking)
            intent.putExtra("EXTRA_VALUE", value)
            act.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * 处理授权弹窗发起后返回本页时的回调。
     * 如果用户已授予使用统计权限，自动锁定 pendingItem 并选中它。
     */
    private fun handlePendingPermission() {
        // pendingItem is set in toggleLock just before PIActivity opens. Here it is resolved only
        // for the usage-access package: when access is now granted the app is locked and added,
        // and otherwise it is dropped, so the user has to toggle again.
        val item = pendingItem ?: return
        if (item.packageName == "com.elnonor.notification") {
            val granted = UsageAccessChecker.isGranted(this)
            if (granted) {
                item.locked = true
                lockedPkgs.add(item.packageName)
                listAdapter.updateApp(item)
            }
            pendingItem = null
        }
    }

    /**
     * ViewModel 的 LiveData 已在 setupViews 中注册了 Observer，
     * 这里只负责触发 ViewModel 从数据源拉取数据。
     */

    private fun loadApps() {
        // Also triggered by pull-to-refresh; results come back through the observer registered in
        // setupViews.
        viewModel.loadAppGroups(this)
    }

    /** Toolbar 初始化 */
    private fun setupToolbar() {
        toolbar.title = ""
        toolbar.contentInsetStartWithNavigation = 0
        setSupportActionBar(toolbar)
        // Navigation goes through onBackPressed, so the unsaved-changes check also covers the
        // toolbar arrow.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /** 控件初始化 */
    private fun setupViews() {
        //确定完成
        tvSave.setOnClickListener { onSaveClicked() }
        // 下拉刷新
        refreshLayout.isEnabled = false
        // Refresh stays disabled until the observer delivers the first result and enables it.
        refreshLayout.setColorSchemeResources(R.color.accent)
        refreshLayout.setOnRefreshListener { loadApps() }
        // RecyclerView + 适配器
        rvAppList.setHasFixedSize(true)
        rvAppList.layoutManager = LinearLayoutManager(this)
        rvAppList.adapter = listAdapter
        listAdapter.adapterAnimation = ScaleFadeAnimation()
        listAdapter.addFooterView(createLoadingView())
        listAdapter.animationEnable = true
        // 点击 header 不响应，点击其他 item 切换锁定状态
        listAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // Header rows are ignored; the row's switch is looked up inside the clicked view
                // so toggleLock can animate it directly.
                val item = listAdapter.getItem(position) as LockItem
                if (!item.isHeader) {
                    toggleLock(position, view.findViewById<SaView>(R.id.lockSwitch))
                }
            }
        })
        // 把已选包名列表传给适配器
        listAdapter.setKeywords(lockedPkgs)
        // 观察 ViewModel 加载结果
        viewModel.appGroups.observe(this, Observer<List<SceneData>> { groups ->
            // 根据 lockedPkgs 标记锁定状态
            AppLister.applyLocks(groups, lockedPkgs)

            listAdapter.removeAllFooterView()
            // applyLocks runs on the groups before they reach the adapter, so a pull-to-refresh
            // reload shows the current lockedPkgs rather than the stored state.
            listAdapter.setGroups(groups.toMutableList())
            // Stops the spinner and enables pull-to-refresh, which also covers the initial load.
            refreshLayout.isRefreshing = false
            refreshLayout.isEnabled = true

            // 加载完成后更新全选按钮状态
            updateSelectAllState()
        })
    }

    /**
     * 填充初始的已锁定包名列表。
     */
    private fun populateSelectedPackages() {
        // There are three sources. A new scene (modeId -1) without copying gets the settings
        // package plus the excluded packages. With copyFromLocking every currently locked package
        // is used, even if modeId is set. Otherwise the packages already stored for modeId are
        // used.
        lockedPkgs.clear()
        if (!copyFromLocking && modeId < 0) {
            // 新建模式且不复制当前锁定列表
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!lockedPkgs.contains("com.android.settings")) {
                    lockedPkgs.add("com.android.settings")
                }
            }
            // Excluded packages are appended with duplicate checks, so a package also seeded above
            // appears once.
            val excluded = AppLister.getExcludedPackages(this)
            for (pkg in excluded) {
                if (!lockedPkgs.contains(pkg)) {
                    lockedPkgs.add(pkg)
                }
            }
        } else {
            // 复制当前锁定列表，或读取已有模式的包名
            if (copyFromLocking) {
                lockedPkgs.addAll(LockDB.get().listPackages())
            } else {
                lockedPkgs.addAll(LockDB.get().listPackagesForScene(modeId))
            }
        }
    }

    /**
     * 标记为已修改；若编辑的是当前启用的模式，则清除启用状态。
     */
    private fun markDirty() {
        // If the stored enabled mode equals this scene's id, it is cleared on the first change.
        dirty = true
        if (SettingsStore.getEnableMode(this) == modeId) {
            SettingsStore.clearEnableMode(this)
        }
    }

    /**
     * 保存模式名称：新建时添加新模式，修改时重命名已有模式。
     */
    private fun saveSceneName() {
        // An unchanged name writes nothing. Otherwise a new scene is inserted and its returned id
        // is kept in modeId, so a second save renames instead of inserting again.
        if (modeName == etInput.text.toString()) return
        modeName = etInput.text.toString()
        if (modeId < 0) {
            modeId = LockDB.get().addScene(modeName)
        } else {
            LockDB.get().renameScene(modeId, modeName)
        }
        // RESULT_OK is set as soon as the name is written, even if saving locks stops later.
        setResult(Activity.RESULT_OK)
    }

    /**
     * 完成按钮点击事件：
     * 1. 检查是否选择了应用
     * 2. 检查模式名称是否为空，为空则弹键盘提示输入
     * 3. 调用 saveSceneName() 保存名称
     * 4. 保存锁定数据，关闭界面并通知调用方刷新
     */
    private fun onSaveClicked() {
        // At least one enabled app is required before anything is written.
        if (!listAdapter.hasEnabledApp()) {
            ActivityUtils.showToast(this, R.string.scene_select_app)
            return
        }
        if (etInput.text.isEmpty()) {
            etInput.requestFocus()
            // The keyboard is shown 200 ms after focus is requested, posted to the main looper;
            // nothing is saved on this path.
            Handler(Looper.getMainLooper()).postDelayed({
                KeyboardHelper.showKeyboard(etInput)
            }, 200)
            return
        }
        saveSceneName()
        // A modeId of -1 here means no scene id is known, so a message is shown and no locks are
        // written.
        if (modeId == -1L) {
            ActivityUtils.showToast(this, R.string.scene_save_failed)
            return
        }

        // Old locks for the scene are deleted, then rebuilt from the adapter's groups: the items'
        // locked flags are the source here, not lockedPkgs.
        showLoadingDialog(false)
        LockDB.get().deleteLocksForScene(modeId)

        // 构建 Map<String, Int> 参数
        val lockedMap = HashMap<String, Int>()
        for (scene in listAdapter.getGroups()) {
            for (app in scene.apps) {
                if (app.locked) {
                    // Each value is the item's own sceneId; if a package appears twice, the later
                    // entry's value overwrites the earlier one.
                    lockedMap[app.packageName] = app.sceneId
                }
            }
        }

        // Android KitKat 特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and above, locking the downloads UI also adds an entry for the documents
            // UI package.
            if (lockedMap.containsKey("com.android.providers.downloads.ui")) {
                lockedMap["com.android.documentsui"] = 1
            }
        }

        // 替换当前模式的锁定数据
        LockDB.get().replaceLocksForScene(modeId, lockedMap)

        dismissProgressDialog()

        setResult(Activity.RESULT_OK)

        // Closes the page only after the lock map was replaced and the progress dialog dismissed.
        finishWithTransition()
    }

    /** 读取 Intent extra */
    private fun readIntentExtras() {
        // Absent extras give a new scene (-1), an empty name and no copying.
        modeId = intent.getLongExtra("com.elnonor.syslock.EXTRA_SCENE_ID", -1)
        modeName = intent.getStringExtra("com.elnonor.syslock.EXTRA_SCENE_NAME") ?: ""
        copyFromLocking = intent.getBooleanExtra("com.elnonor.applock.EXTRA_COPY_FROM_LOCKING", false)
        intent.getBooleanExtra("EXTRA_VALUE", true)
    }

    /** 返回键拦截：未修改直接退出，已修改提示保存 */
    override fun onBackPressed() {
        // A page counts as unchanged only when nothing was marked dirty and the input still equals
        // modeName; for example, modeName "Home" with text "Home2" opens the dialog.
        if (!dirty && modeName == etInput.text.toString()) {
            super.onBackPressed()
            return
        }
        // Discard closes without saving. Save runs onSaveClicked, which can return early, for
        // instance with an empty name, and leave the page open.
        DialogHelper.showSaveChangesDialog(this, supportFragmentManager,
            doCancel = { finishWithTransition() },
            doConfirm = { onSaveClicked() })
    }
    /**
     * Extras come first because the seed and hint depend on them. The observer is registered
     * before loadApps, and lockedPkgs is seeded before loadApps so applyLocks sees it.
     * updateSearchHint runs last and sets the initial dirty flag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode_edit)
        readIntentExtras()
        setupToolbar()
        setupViews()
        populateSelectedPackages()
        loadApps()
        updateSearchHint()
    }

    /**
     * Runs again on every invalidateOptionsMenu, so searchItem and the listeners are replaced each
     * time.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_mode_edit, menu)
        searchItem = menu.findItem(R.id.action_search)
        val menuAllProtect = menu.findItem(R.id.menu_all_protect)
        val menuAllNoProtect = menu.findItem(R.id.menu_all_no_protect)

        // While search is expanded, pull-to-refresh is off and the bottom save bar is hidden;
        // collapsing restores both.
        searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                disableRefreshAndHideBottom()
                return true
            }
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                enableRefreshAndShowBottom()
                return true
            }
        })

        // A safe cast; if the action view is not a SearchView, the styling and query listener
        // below are all skipped.
        val searchView = searchItem?.actionView as? SearchView
        searchView?.queryHint = getString(android.R.string.search_go)
        searchView?.findViewById<View>(R.id.search_plate)?.background = null
        searchView?.findViewById<View>(R.id.submit_area)?.background = null
        searchView?.background = ContextUtils.getDrawableSafe(this, R.drawable.bg_search)
        if (null != searchView)
            searchView.setTextColor(ContextUtils.getColorCompat(this, R.color.search_text))
        if (null != searchView)
            searchView.setHintTextColor(ContextUtils.getColorCompat(this, R.color.search_hint))
        if (null != searchView)
            searchView.setTextSize(14F)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean { return false }
            override fun onQueryTextChange(newText: String): Boolean {
                // Filters on every keystroke; returning false leaves the SearchView's default
                // handling in place.
                filterApps(newText)
                return false
            }
        })

        // Any failure while attaching searchable info is swallowed; filtering still works through
        // the query listener.
        try {
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        } catch (e: Throwable) {
            // ignore
        }

        // 根据 allSelected 显示对应选项
        if (allSelected) {
            // With allSelected true only menu_all_protect is shown, and otherwise only
            // menu_all_no_protect.
            menuAllProtect.isVisible = true
            menuAllNoProtect.isVisible = false
        } else {
            menuAllProtect.isVisible = false
            menuAllNoProtect.isVisible = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both items open the same dialog, which uses allSelected to choose the direction;
            // every item is reported as handled.
            R.id.menu_all_protect, R.id.menu_all_no_protect -> showSelectAllDialog()
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Completes a toggle left waiting on the usage-access screen.
        handlePendingPermission()
    }

    /** 搜索过滤 */
    private fun filterApps(query: String) {
        // 停止RecyclerView的滚动
        rvAppList.stopScrollSafe()
        // The scroll is stopped before filtering, and the query is uppercased with the default
        // locale before it reaches the adapter.
        listAdapter.filter(query.uppercase(Locale.getDefault()))
    }

    /**
     * 将"选中/取消选中"应用到所有条目（保护全部 / 全不保护）：
     * · 未授权使用统计时跳过 com.elnonor.notification
     * · 更新 lockedPkgs
     * · notifyDataSetChanged() 刷新 RecyclerView
     */
    private fun applyToAllItems(select: Boolean) {
        // lockedPkgs is rebuilt from scratch, so deselecting leaves it empty. Without usage
        // access, the gated package is skipped entirely: its flag is untouched and it is not
        // added.
        lockedPkgs.clear()
        val granted = UsageAccessChecker.isGranted(this)
        for (scene in listAdapter.getGroups()) {
            for (lockitems in scene.apps) {
                if (lockitems.packageName == "com.elnonor.notification" && !granted) {
                    continue
                }
                lockitems.locked = select
                if (select) {
                    lockedPkgs.add(lockitems.packageName)
                }
            }
        }
        // Every row may have changed, so the whole list is redrawn.
        listAdapter.notifyDataSetChanged()
    }

    /**
     * 切换单个应用的锁定/取消锁定状态。
     * 同时同步更新同一分组中包名相同的条目：
     * · 找到 appInfo，取反 locked 状态
     * · 如果是需要确认才能取消保护的包名，弹确认窗口
     * · 更新 lockedPkgs
     */
    fun toggleLock(position: Int, switch: SaView) {
        // Checks run in order. Locking the usage-access package without access asks first and
        // opens PIActivity with request code 101. Unlocking settings (only above API 19) or an
        // admin package needs confirmation in a dialog. All other toggles flip directly.
        val item = listAdapter.getItem(position) as LockItem
        val appInfo = item.appInfo ?: return
        val scene = listAdapter.getGroupAt(position) ?: return
        if (!appInfo.locked && appInfo.packageName == "com.elnonor.notification") {
            val granted = UsageAccessChecker.isGranted(this)
            if (!granted) {
                DialogHelper.showUsageStatsMessageDialog(this, supportFragmentManager) {
                    PIActivity.start(this@MEActivity, 101)
                    pendingItem = appInfo
                }
                return
            }
        }
        // The check is strictly greater than KITKAT, so on API 19 itself settings unlocks without
        // this dialog.
        if (appInfo.locked && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (appInfo.packageName == "com.android.settings") {
                DialogHelper.showUnlockSettingsDialog(this, appInfo.label, supportFragmentManager, {
                    appInfo.locked = !appInfo.locked
                    switch.setChecked(appInfo.locked, true)
                    lockedPkgs.remove(appInfo.packageName)
                    markDirty()
                })
                return
            }
        }
        if (appInfo.locked && LockManager.instance.isAdminPkg(appInfo.packageName)) {
            DialogHelper.showUnlockSettingsDialog(this, appInfo.label, supportFragmentManager, {
                appInfo.locked = !appInfo.locked
                switch.setChecked(appInfo.locked, true)
                lockedPkgs.remove(appInfo.packageName)
                markDirty()
            })
            return
        }
        // 切换锁定状态
        appInfo.locked = !appInfo.locked
        // 更新开关视图
        switch.setChecked(appInfo.locked, true)
        if (appInfo.locked) {
            lockedPkgs.add(appInfo.packageName)
        } else {
            lockedPkgs.remove(appInfo.packageName)
        }
        // Counts entries in the same group with this package, the clicked one included. If a
        // package appears twice the count is 2 and the whole list is redrawn to update the other
        // row's switch; with a count of 1, only the animated switch changes.
        var otherCount = 0
        for (lockitems in scene.apps) {
            if (lockitems.packageName == appInfo.packageName) {
                otherCount++
                lockitems.locked = appInfo.locked
            }
        }
        if (otherCount > 1) {
            listAdapter.notifyDataSetChanged()
        }
        // The flag changes first so that updateSelectAllState reads the new flags.
        markDirty()
        // 每次锁定/取消锁定后更新全选按钮状态
        updateSelectAllState()
    }
}
