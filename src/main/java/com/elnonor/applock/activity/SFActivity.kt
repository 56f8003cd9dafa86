/*
 * Shows one vault list, audio, APK or other files as chosen by the EXTRA_TYPE extra, and lets the
 * user open, add, delete or move out its items. onCreate reads the intent, wires the RecyclerView
 * to an SFSovitin adapter, observes the matching list in the DMalli view model and then asks it to
 * load. Each list emission refills the adapter, swaps the loading and empty views and can
 * auto-open the item at EXTRA_POS. The adapter reports selection changes back through
 * SelectionListener, which drives the toolbar title and options menu, while the shared MusicPlayer
 * is paused, restored or stopped around selection, picking and removal.
 */
package com.elnonor.applock.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.elnonor.applock.R
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.pohja.AsActivity
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.kernel.hidden.HideFile
import com.elnonor.applock.kernel.media.MusicPlayer
import com.elnonor.applock.ydin.turva.SFSovitin
import com.elnonor.applock.ydin.turva.common.CNakyma
import com.elnonor.applock.ydin.turva.common.DMalli

import app.android.extensions.setOnTapListener
import app.android.extensions.showToast
import app.device.IntentUtils

class SFActivity : AsActivity(), SFSovitin.SelectionListener {
    companion object {
        /**
         * Launches this screen for a vault type. When the caller is an AiActivity, its app service
         * is stopped first.
         */
        fun start(ctx: Context, type: Int) {
            if (ctx is AiActivity) ctx.stopAppService()
            ctx.startActivity(Intent(ctx, SFActivity::class.java).apply {
                putExtra("EXTRA_TYPE", type)
            })
        }

        /**
         * Same as start, but also passes EXTRA_POS so the item at that index is opened once the
         * list arrives.
         */
        fun startWithPosition(ctx: Context, type: Int, position: Int) {
            if (ctx is AiActivity) ctx.stopAppService()
            ctx.startActivity(Intent(ctx, SFActivity::class.java).apply {
                putExtra("EXTRA_TYPE", type); putExtra("EXTRA_POS", position)
            })
        }
    }

    // 1: audio, 2: apk, otherwise: files
    private var vaultType = 0
    /**
     * Toolbar title for this vault. It is kept so a selection count can be appended to it and
     * later removed.
     */
    private var title = ""
    /**
     * Mirrors whether the adapter has every item selected. onPrepareOptionsMenu reads it to choose
     * between select-all and close.
     */
    private var allSelected = false
    /**
     * Set by pausePlayer so that resumePlayer restarts playback only if it was running before, not
     * a track the user had already paused.
     */
    private var wasPlayerActive = false
    /**
     * Index to auto-open, taken from EXTRA_POS; -1 means none.
     */
    private var filePosition = -1
    /**
     * While set, the next safe-changed broadcast only clears this flag instead of reloading the
     * list.
     */
    private var safeEnabled = false
    private val viewModel by lazy { ViewModelProvider(this)[DMalli::class.java]
      }
    private val adapter by lazy { SFSovitin() }

    /**
     * Listens for the safe-changed action registered in registerSafeReceiver and unregistered in
     * onDestroy.
     */
    private val safeChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.elnonor.applock.ACTION_SAFE_CHANGED" -> {
                    // loadFiles(true) reloads without showing the loading view, so the current
                    // list stays on screen until the new one arrives.
                    if (safeEnabled) safeEnabled = false else loadFiles(true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sf_activity)
        // setupFromIntent must run first, because setupViews and loadFiles branch on vaultType and
        // the observers read filePosition.
        setupFromIntent()
        setupViews()
        registerSafeReceiver()
        updateIcon()
        // Observers are attached in setupViews before this load is triggered, so they receive its
        // result.
        loadFiles(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.fp_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val multi = menu.findItem(R.id.multi_select)
        val close = menu.findItem(R.id.select_close)
        val selectAll = menu.findItem(R.id.select_all)
        multi.icon.alpha = 255
        // Exactly one of the three items is visible. Outside selection mode it is multi-select.
        // Inside it, close is shown when everything is selected and select-all otherwise.
        if (adapter.selectMode) {
            multi.isVisible = false
            if (allSelected) { close.isVisible = true; selectAll.isVisible = false }
            else { close.isVisible = false; selectAll.isVisible = true }
        } else {
            multi.isVisible = true; close.isVisible = false; selectAll.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Every item id is reported as handled, including ids not matched below.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Entering selection mode pauses the player and replaces the add button with the
            // delete/unlock options bar.
            R.id.multi_select -> { adapter.selectMode = true; pausePlayer(); showOptionsView() }
            R.id.select_all -> { adapter.selectAll(true); allSelected = true; invalidateOptionsMenu() }
            R.id.select_close -> { adapter.selectAll(false); allSelected = false; invalidateOptionsMenu() }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the receiver registered in onCreate and the shared MusicPlayer instance.
        BroadcastSender.unregisterReceiver2(safeChangedReceiver)
        MusicPlayer.getInstance().release()
    }

    override fun onBackPressed() {
        // Back first leaves selection mode and resumes any playback paused when selection began.
        // Only a back press outside selection mode closes the screen.
        if (adapter.selectMode) { exitSelection(); resumePlayer(); return }
        super.onBackPressed()
    }

    /**
     * With a title T, a count of 3 shows "T(3)", and a count of 0 restores plain T.
     */
    override fun onSelectionCountChanged(count: Int) {
        if (count == 0)
            findViewById<Toolbar>(R.id.toolbar).title = title
        else
            findViewById<Toolbar>(R.id.toolbar).title = "$title($count)"
    }

    /**
     * The adapter calls this when selection switches between all and not-all, keeping allSelected
     * and the menu in step.
     */
    override fun onSelectAllChanged(allSelected: Boolean) {
        this.allSelected = allSelected
        invalidateOptionsMenu()
    }

    /**
     * Adapter taps and the delayed auto-open both go through openFile.
     */
    override fun onItemClick(file: HideFile, position: Int) = openFile(file, position)

    // ── Private ───────────────────────────────────────────────────────────────

    private fun setupFromIntent() {
        // The defaults are type 0, which selects the general file vault, and position -1, which
        // disables auto-open.
        vaultType = intent.getIntExtra("EXTRA_TYPE", 0)
        filePosition = intent.getIntExtra("EXTRA_POS", -1)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Toolbar navigation goes through onBackPressed so that it also leaves selection mode
        // first.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        title = when (vaultType) {
            1 -> getString(R.string.vault_audio)
            2 -> getString(R.string.vault_apk)
            else -> getString(R.string.vault_file)
        }
        findViewById<Toolbar>(R.id.toolbar).title = title
    }

    private fun setupViews() {
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnTapListener { openAddPicker() }

        findViewById<RecyclerView>(R.id.rvFileList).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvFileList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvFileList).adapter = adapter
        adapter.listener = this

        findViewById<CNakyma>(R.id.optsView).doOnClickDelete = { confirmDelete() }
        findViewById<CNakyma>(R.id.optsView).doOnClickUnlock = { confirmUnlock() }

        when (vaultType) {
            // On each emission the observer replaces the adapter contents, hands audio lists to
            // MusicPlayer as the playlist, hides the loading view, shows the empty view for an
            // empty list and refreshes the menu.
            1 -> viewModel.audioList.observe(this) { list ->
                adapter.files = list.toMutableList()
                if (vaultType == 1) MusicPlayer.getInstance().setPlaylist(list)
                updateEmptyState()
                invalidateOptionsMenu()
                if (filePosition >= 0 && filePosition < list.size) {
                    // With EXTRA_POS 2 and five items, the third item is opened after the delay;
                    // position 5 or -1 is skipped. filePosition is cleared once used, so later
                    // emissions do not open it again.
                    val pos = filePosition; filePosition = -1
                    postDelayed(2001, 500L) { onItemClick(list[pos], pos) }
                }
            }
            // Same steps as the audio branch, fed by the APK list.
            2 -> viewModel.apkList.observe(this) { list ->
                adapter.files = list.toMutableList()
                if (vaultType == 1) MusicPlayer.getInstance().setPlaylist(list)
                updateEmptyState()
                invalidateOptionsMenu()
                if (filePosition >= 0 && filePosition < list.size) {
                    val pos = filePosition; filePosition = -1
                    postDelayed(2001, 500L) { onItemClick(list[pos], pos) }
                }
            }
            else -> viewModel.fileList.observe(this) { list ->
                adapter.files = list.toMutableList()
                if (vaultType == 1) MusicPlayer.getInstance().setPlaylist(list)
                updateEmptyState()
                invalidateOptionsMenu()
                if (filePosition >= 0 && filePosition < list.size) {
                    val pos = filePosition; filePosition = -1
                    postDelayed(2001, 500L) { onItemClick(list[pos], pos) }
                }
            }
        }
    }

    private fun updateIcon() {
        when (vaultType) {
            1 -> findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.icon_vv)
            // All three branches set the same drawable.
            2 -> findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.icon_vv)
            else -> findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.icon_vv)
        }
    }

    /**
     * userAuthenticated false shows the loading view for a first load. true is the
     * broadcast-driven reload, which keeps that view hidden.
     */
    private fun loadFiles(userAuthenticated: Boolean) {
        findViewById<LinearLayout>(R.id.loadingView).visibility =
            if (!userAuthenticated) View.VISIBLE else View.GONE
        // The empty view stays hidden until an observer calls updateEmptyState with the new list.
        findViewById<LinearLayout>(R.id.emptyView).visibility = View.GONE
        when (vaultType) {
            1 -> viewModel.loadAudioList()
            2 -> viewModel.loadApkList(this)
            else -> viewModel.loadFileList()
        }
    }

    /**
     * Runs only from the observers, so it reflects the list just passed to the adapter.
     */
    private fun updateEmptyState() {
        findViewById<LinearLayout>(R.id.loadingView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.emptyView).visibility =
            if (adapter.files.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun pausePlayer() {
        // Does nothing when no track is loaded, which leaves wasPlayerActive unchanged.
        if (!MusicPlayer.getInstance().hasTrack()) return
        wasPlayerActive = MusicPlayer.getInstance().isPlaying()
        MusicPlayer.getInstance().pause()
        // hidePlayer(false) only hides the player views and keeps the track, so resumePlayer can
        // continue it.
        hidePlayer(false)
    }

    private fun resumePlayer() {
        if (!MusicPlayer.getInstance().hasTrack()) return
        if (wasPlayerActive) MusicPlayer.getInstance().play()
        showPlayer()
    }

    private fun openFile(file: HideFile, position: Int) {
        // The checks run in order, so a file that is audio never reaches the APK or preview
        // branches. Only the last branch falls back to an external viewer by MIME type.
        when {
            file.isAudio() -> {
                showPlayer()
                MusicPlayer.getInstance().selectTrack(position)
            }
            file.isApk() -> {
                // The app service is stopped before handing the file to another app, as the
                // companion start methods do for AiActivity callers.
                stopAppService()
                IntentUtils.installApk(this, file.path)
            }
            // Previewable files open in SwActivity with the file's title and path.
            file.isText() -> SwActivity.launch(
                this,
                file.title,
                file.path
            )
            else -> {
                stopAppService()
                IntentUtils.openFile(
                    this,
                    file.path,
                    file.mimeType
                )
            }
        }
    }

    private fun openAddPicker() {
        // Playback is paused before FPActivity is started with the vault type.
        pausePlayer()
        FPActivity.launch(this, vaultType)
    }

    private fun confirmDelete() {
        // With an empty selection, only a warning toast is shown.
        if (adapter.selectList.isEmpty()) {
            showToast(R.string.warn_select_file)
            return
        }
        DialogHelper.showConfirmDeleteDialog(
            this,
            supportFragmentManager,
            title
        ) {
            // restorePlayer must run before exitSelection, because it checks whether the playing
            // file is in the selection that exitSelection clears. The delete result is passed to
            // FTActivity.
            restorePlayer()
            FTActivity.launch(this, MediaTransfer.get().enqueueFileDelete(adapter.selectList))
            exitSelection()
        }
    }

    private fun confirmUnlock() {
        if (adapter.selectList.isEmpty()) {
            showToast(R.string.warn_select_file)
            return
        }
        DialogHelper.showMoveOutSafeDialog(
            this,
            supportFragmentManager
        ) {
            restorePlayer()
            // Same order as confirmDelete; moving out also passes vaultType to the repository.
            FTActivity.launch(this, MediaTransfer.get().enqueueFileRestore(adapter.selectList, vaultType))
            exitSelection()
        }
    }

    /**
     * If the current track is among the selected files being removed, the player is hidden and
     * stopped; otherwise its views are shown again.
     */
    private fun restorePlayer() {
        if (!MusicPlayer.getInstance().hasTrack()) return
        if (adapter.isSelected(MusicPlayer.getInstance().getCurrentFile())) hidePlayer(true) else showPlayer()
    }

    /**
     * Restores the plain title and clears the selection before leaving selection mode. The player
     * is left to callers.
     */
    private fun exitSelection() {
        findViewById<Toolbar>(R.id.toolbar).title = title
        allSelected = false
        adapter.selectAll(false)
        adapter.selectMode = false
        findViewById<View>(R.id.optsView).visibility = View.GONE
        findViewById<View>(R.id.divBottomShadow).visibility = View.GONE
        findViewById<View>(R.id.fabAdd).visibility = View.VISIBLE
        invalidateOptionsMenu()
    }

    private fun hidePlayer(release: Boolean) {
        findViewById<View>(R.id.playerView).visibility = View.GONE
        findViewById<View>(R.id.divBottomShadow).visibility = View.GONE
        // release true also stops playback, which restorePlayer uses when the current file is
        // being removed.
        if (release) MusicPlayer.getInstance().stop()
    }

    private fun showPlayer() {
        findViewById<View>(R.id.playerView).visibility = View.VISIBLE
        findViewById<View>(R.id.divBottomShadow).visibility = View.VISIBLE
    }

    /**
     * The bottom shadow is hidden here and shown again only when showPlayer runs.
     */
    private fun showOptionsView() {
        findViewById<View>(R.id.fabAdd).visibility = View.GONE
        findViewById<View>(R.id.optsView).visibility = View.VISIBLE
        findViewById<View>(R.id.divBottomShadow).visibility = View.GONE
        invalidateOptionsMenu()
    }

    /**
     * Registered through BroadcastSender, which must also be used to unregister in onDestroy.
     */
    private fun registerSafeReceiver() =
        BroadcastSender.registerReceiver2(
            safeChangedReceiver,
            IntentFilter().apply {
                addAction("com.elnonor.applock.ACTION_SAFE_CHANGED")
            }
        )
}
