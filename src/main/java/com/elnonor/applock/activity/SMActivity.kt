/*
 * Hosts the vault's home screen: a vertical list of category entries whose photo, video, audio,
 * file and APK contents arrive through LiveData and are written into fixed slots of the adapter
 * data. onCreate wires the toolbar, the damaged-vault check, the change receiver and the list,
 * then loads data. Reloads are triggered by the vault-changed broadcast, by return from the app
 * settings screen (request code 21101) and by the storage-permission callback. Taps dispatch on
 * each entry's count (0 to 4), and every tapped sub-view's tag selects a single album or item.
 * Most paths that hand control to another app call stopAppService first.
 */
package com.elnonor.applock.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.device.DisplayUtils
import app.device.IntentUtils
import app.device.PermissionHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.AlbumDB
import com.elnonor.applock.kernel.album.AlbumInfo
import com.elnonor.applock.kernel.album.MediaBatch
import com.elnonor.applock.kernel.album.MediaShare
import com.elnonor.applock.kernel.album.MediaStorage
import com.elnonor.applock.kernel.hidden.HideFile
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.pohja.AsActivity
import com.elnonor.applock.service.LbService
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.util.PermissionPrefs
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.ydin.turva.SaFSovitin
import com.elnonor.applock.ydin.turva.common.DMalli
import org.nortatec.special.base.sipuli.BaseActivity

/**
 * Lists the vault categories and routes taps to the matching viewer; subclasses AsActivity, whose
 * stopAppService, postDelayed and permission hooks it relies on.
 */
class SMActivity : AsActivity() {

    // ==================== Companion object (Static) ====================

    companion object {

        /**
         * Launches this screen for a result with the caller's request code, and first calls
         * stopAppService when the caller is an AiActivity.
         */
        fun start(act: Activity, requestCode: Int) {
            if (act is AiActivity) {
                act.stopAppService()
            }
            act.startActivityForResult(
                Intent(act, SMActivity::class.java),
                requestCode
            )
        }
    }

    // ==================== Fields ====================

    private val viewModel: DMalli by lazy {
        // ViewModelProvider returns one instance per class and owner, so this and the three DMalli
        // fields below resolve to the same object; the separate names only group which LiveData
        // each one is used for.
        ViewModelProvider(this).get(DMalli::class.java)
    }
    private val viewModelAudio: DMalli by lazy {
        ViewModelProvider(this).get(DMalli::class.java)
    }
    private val viewModelFile: DMalli by lazy {
        ViewModelProvider(this).get(DMalli::class.java)
    }
    private val viewModelApk: DMalli by lazy {
        ViewModelProvider(this).get(DMalli::class.java)
    }
    private val listAdapter: SaFSovitin by lazy {
        SaFSovitin()
    }
    /**
     * Registered in onCreate and unregistered in onDestroy; a null action or any action other than
     * ACTION_SAFE_CHANGED is ignored, and that one action triggers a full reloadData.
     */
    private val safeChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null) {
                if (action != "com.elnonor.applock.ACTION_SAFE_CHANGED") {
                    return
                }
                reloadData()
            }
        }
    }

    // ==================== Lifecycle Methods ====================


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 21101 is the request code passed to openAppSettings in ensureStoragePermission, so
        // returning from the settings screen reloads the list to reflect a permission the user may
        // have just granted.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 21101) {
            reloadData()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_albums)

        // setupRecyclerView must run before ensureStoragePermission(true), because that call
        // reloads data, and the observers and adapter must exist to receive it.
        setupToolbar()
        // Runs before any permission check, so the damaged-vault dialog can appear even while
        // storage access is still missing.
        checkStorageAccess()
        registerSafeReceiver()
        setupRecyclerView()
        startLbService()
        scheduleDelayedCheck()
        ensureStoragePermission(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerSafeReceiver in onCreate; without this the receiver would outlive the
        // activity and keep calling reloadData.
        BroadcastSender.unregisterReceiver2(safeChangedReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            SgActivity.start(this)
        }
        // Returns true for every item, but only action_settings opens SgActivity.
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the storage notice reappears each time the activity returns to
        // the front while the check in requestStoragePermission fails.
        requestStoragePermission()
    }

    /**
     * Called once access is granted: it repeats the vault upgrade and the database check skipped
     * while access was missing, then refills the list.
     */
    override fun onStoragePermissionGranted() {
        super.onStoragePermissionGranted()
        MediaStorage.startVaultUpgrade(this)
        AlbumDB.instance.verifyDatabase()
        reloadData()
    }

    // ==================== Public API ====================

    fun openAlbum(folder: MediaBatch) {
        // Without storage permission nothing opens; ensureStoragePermission(false) skips the
        // reload and goes straight to the prompt path.
        if (!PermissionHelper.hasStoragePermission(this)) {
            ensureStoragePermission(false)
            return
        }
        // A count outside 0 to 4 matches no branch, so the tap does nothing. Example: count 3
        // opens SFActivity with mode 2, and count 4 opens it with mode 0.
        when (folder.count) {
            0 -> {
                SPActivity.launch(this)
            }

            1 -> {
                SVActivity.launch(this)
            }

            2 -> {
                SFActivity.start(this, 1)
            }

            3 -> {
                SFActivity.start(this, 2)
            }

            4 -> {
                SFActivity.start(this, 0)
            }
        }
    }

    // ==================== Private helper methods ====================

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        // The navigation icon behaves exactly like the system Back action.
        findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@SMActivity.onBackPressed()
                }
            })
    }

    private fun checkStorageAccess() {
        // Only a false result from startVaultUpgrade leads here; the dialog appears only if the
        // database then cannot be opened, and confirming it runs runWithProgress.
        if (!MediaStorage.startVaultUpgrade(this)) {
            AlbumDB.instance.verifyDatabase()
            if (AlbumDB.instance.isDatabaseUnavailable) {
                DialogHelper.showVaultDamagedDialog(
                    this,
                    this@SMActivity.supportFragmentManager
                ) {
                    runWithProgress()
                }
            }
        }
    }

    private fun registerSafeReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.elnonor.applock.ACTION_SAFE_CHANGED")
        // Registered through BroadcastSender rather than Context, so it must be released through
        // BroadcastSender.unregisterReceiver2 as well.
        BroadcastSender.registerReceiver2(this.safeChangedReceiver, intentFilter)
    }

    private fun setupRecyclerView() {
        this.findViewById<RecyclerView>(R.id.rvFolderList).layoutManager =
            LinearLayoutManager(this)
        this.findViewById<RecyclerView>(R.id.rvFolderList).adapter = this.listAdapter
        this.findViewById<RecyclerView>(R.id.rvFolderList).setHasFixedSize(true)

        this.listAdapter.animationEnable = false

        // Dispatches on the tapped view's tag and the entry's count. A null tag, a tag of the
        // wrong type, or any exception thrown inside a branch falls back to openAlbum for the
        // whole entry.
        this.listAdapter.setOnItemChildClickListener(object : com.chad.library.adapter.base.listener.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                var intValue: Int
                val tag = view.tag
                if (tag == null) {
                    openAlbum(listAdapter.getItem(position))
                    return
                }
                // Counts 0 and 1 expect an AlbumInfo tag and open that album in SDActivity, with
                // false for 0 and true for 1. Counts 2 to 4 expect an Int tag used as an index.
                when (listAdapter.getItem(position).count) {
                    0 -> {
                        if (tag is AlbumInfo) {
                            try {
                                SDActivity.start(
                                    this@SMActivity,
                                    tag.albumName,
                                    false
                                )
                            } catch (e: Exception) {
                                openAlbum(listAdapter.getItem(position))
                            }
                        } else {
                            openAlbum(listAdapter.getItem(position))
                        }
                    }

                    1 -> {
                        if (tag is AlbumInfo) {
                            try {
                                SDActivity.start(
                                    this@SMActivity,
                                    tag.albumName,
                                    true
                                )
                            } catch (e: Exception) {
                                openAlbum(listAdapter.getItem(position))
                            }
                        } else {
                            openAlbum(listAdapter.getItem(position))
                        }
                    }

                    2 -> {
                        if (tag is Int) {
                            try {
                                intValue = tag
                                SFActivity.startWithPosition(
                                    this@SMActivity,
                                    1,
                                    intValue
                                )
                            } catch (e: Exception) {
                                openAlbum(listAdapter.getItem(position))
                            }
                        } else {
                            openAlbum(listAdapter.getItem(position))
                        }
                    }

                    3 -> {
                        if (tag is Int) {
                            try {
                                // items!! throws when the entry has no items, and a tag outside
                                // the list's range throws as well; both are caught and end in
                                // openAlbum.
                                var hideItem = listAdapter.getItem(position).items!![tag]
                                stopAppService()
                                IntentUtils.installApk(
                                    this@SMActivity,
                                    hideItem.path
                                )
                            } catch (e: Exception) {
                                openAlbum(listAdapter.getItem(position))
                            }
                        } else {
                            openAlbum(listAdapter.getItem(position))
                        }
                    }

                    4 -> {
                        if (tag is Int) {
                            try {
                                var hideItem = listAdapter.getItem(position).items!![tag]
                                // A text item goes to SwActivity with its title and path and
                                // returns before stopAppService; any other item is opened
                                // externally by path and MIME type.
                                if (hideItem.isText()) {
                                    SwActivity.launch(
                                        this@SMActivity,
                                        hideItem.title,
                                        hideItem.path
                                    )
                                    return
                                }
                                stopAppService()
                                IntentUtils.openFile(
                                    this@SMActivity,
                                    hideItem.path,
                                    hideItem.mimeType
                                )
                            } catch (e: Exception) {
                                openAlbum(listAdapter.getItem(position))
                            }
                        } else {
                            openAlbum(listAdapter.getItem(position))
                        }
                    }
                }
            }


        })


        // The second registered callback ignores the tag and always opens the whole entry at that
        // position.
        this.listAdapter.setOnItemClickListener(object : com.chad.library.adapter.base.listener.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                openAlbum(listAdapter.getItem(position))
            }

        })


        this.listAdapter.isUseEmpty = true

        this.viewModel.photoAlbums.observe(this, object : Observer<List<AlbumInfo>> {
            override fun onChanged(albumInfos: List<AlbumInfo>) {
                // Only emptiness is checked, so a non-empty list must hold at least five entries:
                // photo, video, audio, file and APK use slots 0 to 4. Each refresh notifies its
                // slot's position at offset headerLayoutCount.
                if (!listAdapter.data
                        .isNullOrEmpty()
                ) {
                    listAdapter.data[0].groups = albumInfos
                    listAdapter.notifyItemChanged(listAdapter.headerLayoutCount + 0)
                }
            }
        })

        // Same slot pattern as the photo observer, writing video albums into slot 1.
        this.viewModel.videoAlbums.observe(this, object : Observer<List<AlbumInfo>> {
            override fun onChanged(albumInfos: List<AlbumInfo>) {
                if (!listAdapter.data
                        .isNullOrEmpty()
                ) {
                    listAdapter.data[1].groups = albumInfos
                    listAdapter.notifyItemChanged(listAdapter.headerLayoutCount + 1)
                }
            }
        })

        // Audio files go to slot 2, while the two observers below fill slot 3 with the file list
        // and slot 4 with the APK list.
        this.viewModelAudio.audioList.observe(this, object : Observer<List<HideFile>> {
            override fun onChanged(hideFiles: List<HideFile>) {
                if (!listAdapter.data
                        .isNullOrEmpty()
                ) {
                    listAdapter.data[2].items = hideFiles
                    listAdapter.notifyItemChanged(listAdapter.headerLayoutCount + 2)
                }
            }
        })

        this.viewModelFile.fileList.observe(this, object : Observer<List<HideFile>> {
            override fun onChanged(fileItems: List<HideFile>) {
                if (!listAdapter.data
                        .isNullOrEmpty()
                ) {
                    listAdapter.data[3].items = fileItems
                    listAdapter.notifyItemChanged(listAdapter.headerLayoutCount + 3)
                }
            }
        })

        this.viewModelApk.apkList.observe(this, object : Observer<List<HideFile>> {
            override fun onChanged(apkItems: List<HideFile>) {
                if (!listAdapter.data
                        .isNullOrEmpty()
                ) {
                    listAdapter.data[4].items = apkItems
                    listAdapter.notifyItemChanged(listAdapter.headerLayoutCount + 4)
                }
            }
        })

    }


    private fun startLbService() {
        if (PermissionHelper.hasStoragePermission(this)) {
            val lbService = LbService.getInstance()
            // Runs only when storage permission is already held; getInstance may return null, in
            // which case scheduleUnlockReset is skipped.
            lbService?.scheduleUnlockReset()
        }
    }

    private fun scheduleDelayedCheck() {
        // Queues createTipFiles through postDelayed with a 400L delay rather than calling it
        // inline during onCreate.
        postDelayed(21001, 400L) {
            MediaStorage.createTipFiles(this)
        }
    }

    private fun requestStoragePermission() {
        // Returns early when external storage is mounted, so the notice below shows only when it
        // is not; confirming the notice closes this screen with finishWithTransition.
        if (DisplayUtils.isExternalStorageMounted()) {
            return
        }
        AaDig.create(
            this@SMActivity.supportFragmentManager,
            title = this@SMActivity.getString(R.string.common_tip),
            message = this@SMActivity.getString(R.string.this_function_need_storage),
            confirm = this@SMActivity.getString(android.R.string.ok)
        ).onConfirm = {
            finishWithTransition()
        }
    }

    private fun reloadData() {
        // Replaces the adapter data with freshly built categories first, so the five observers
        // find the slots they write into when the load results arrive.
        this.listAdapter.setList(MediaShare.buildCategories(this))
        this.viewModel.loadPhotoAlbums()
        this.viewModel.loadVideoAlbums()
        this.viewModelAudio.loadAudioList()
        this.viewModelApk.loadApkList(this)
        this.viewModelFile.loadFileList()
    }

    private fun ensureStoragePermission(reload: Boolean) {
        if (reload) {
            reloadData()
        }
        // Traces: reload true with permission only reloads; reload true without permission reloads
        // and then prompts; reload false always prompts.
        if (!reload || !PermissionHelper.hasStoragePermission(this)) {
            // When PermissionPrefs.hasPermission(this, 101) is true and no rationale is to be
            // shown, the normal request is skipped and a dialog offers the app settings screen.
            // Its result returns as 21101 and triggers a reload in onActivityResult.
            if (PermissionPrefs.hasPermission(
                    this, 101
                ) && !PermissionHelper.shouldShowStorageRationale(this)
            ) {
                DialogHelper.showVaultPermissionDialog(
                    this,
                    this@SMActivity.supportFragmentManager
                ) {
                    stopAppService()
                    IntentUtils.openAppSettings(this@SMActivity, 21101)
                }
                return
            }
            // Otherwise the request goes through the base class checkStoragePermission, whose grant ends
            // in onStoragePermissionGranted.
            checkStoragePermission()
        }
    }
}
