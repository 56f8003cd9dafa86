/*
 * Lets the user choose files of one kind, shown as a selectable list, and hands the chosen ones on
 * to a transfer screen. The caller passes an int type, which initToolbar stores in pickType. That
 * value picks both the toolbar title and which view model loader loadItems calls.
 * setupRecyclerView wires the adapter callbacks and observes the view model's file list, so the
 * list only appears once a load posts a result. Selected items pass through a confirm dialog into
 * MediaTransfer.prepare, and the result goes to FTActivity.launch. The order in onCreate matters,
 * because pickType must be read before loadItems chooses a loader.
 */
package com.elnonor.applock.activity

import com.elnonor.applock.R
import app.android.extensions.showToast
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.ydin.turva.FPSovitin
import com.elnonor.applock.ydin.turva.common.AMalli

class FPActivity : com.elnonor.applock.pohja.AiActivity() {
    /**
     * Obtained through ViewModelProvider with this activity as owner, so the same instance keeps
     * its LiveData across configuration changes.
     */
    private val viewModel: AMalli by lazy {
        androidx.lifecycle.ViewModelProvider(this).get(AMalli::class.java)
    }

    private val adapter: FPSovitin by lazy { FPSovitin() }

    /**
     * Comes from the EXTRA_TYPE extra and defaults to 0 when it is absent. 1 gives the audio title
     * and loadFileList, 2 gives the apk title and loadRecentFiles, and any other value gives the
     * file title and loadAllFiles.
     */
    private var pickType = 0

    /**
     * Mirrors whether the adapter reports everything selected, and onPrepareOptionsMenu reads it
     * to decide which menu item to show.
     */
    private var allSelected = false

    /**
     * Bare toolbar title, kept so the count listener can restore it or append a count to it.
     */
    private var title = ""

    companion object {
        /**
         * stopAppService is called only when the context is an AiActivity, while other
         * contexts start the screen directly.
         */
        fun launch(ctx: android.content.Context, type: Int) {
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            val intent = android.content.Intent(ctx, FPActivity::class.java)
            intent.putExtra("EXTRA_TYPE", type)
            ctx.startActivity(intent)
        }
    }

    private fun putIntoSafe() {
        // With nothing selected, the user sees a toast and no dialog or transfer starts.
        if (adapter.selectList.isEmpty()) {
            showToast(R.string.alert_file_not_selected)
            return
        }

        val title = getString(R.string.common_tip)
        val message = getString(R.string.put_into_safe)
        val cancel = getString(android.R.string.cancel)
        val ok = getString(android.R.string.ok)

        AaDig.create(
            supportFragmentManager,
            title = title,
            message = message,
            cancel = cancel,
            confirm = ok
        ).onConfirm = {
            // Runs only on confirm, reading the adapter's selection at that moment and turning it
            // plus pickType into the VaultRepository that FTActivity shows.
            val item = MediaTransfer.get()
                .enqueueFileHide(adapter.selectList, pickType)
            FTActivity.launch(this, item)
            // -1 is Activity.RESULT_OK, reported to the caller before this screen closes.
            setResult(-1)
            finishWithTransition()
        }
    }

    private fun initHook() {
    }

    private fun initToolbar() {
        pickType = intent.getIntExtra("EXTRA_TYPE", 0)

        setSupportActionBar(findViewById<androidx.appcompat.widget.Toolbar>(com.elnonor.applock.ViewIds.toolbar))
        findViewById<androidx.appcompat.widget.Toolbar>(com.elnonor.applock.ViewIds.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        title = when (pickType) {
            1 -> getString(R.string.audio_pick_title)
            2 -> getString(R.string.apk_pick_title)
            else -> getString(R.string.file_pick_title)
        }

        findViewById<androidx.appcompat.widget.Toolbar>(com.elnonor.applock.ViewIds.toolbar).title = title
    }

    private fun setupRecyclerView() {
        findViewById<androidx.recyclerview.widget.RecyclerView>(com.elnonor.applock.ViewIds.rvFileList)
            .setHasFixedSize(true)
        findViewById<androidx.recyclerview.widget.RecyclerView>(com.elnonor.applock.ViewIds.rvFileList).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(this)
        findViewById<androidx.recyclerview.widget.RecyclerView>(com.elnonor.applock.ViewIds.rvFileList).adapter =
            adapter

        // The listener gets whether all items are selected, and invalidateOptionsMenu makes
        // onPrepareOptionsMenu swap the visible menu item to match.
        adapter.setSelectionListener {
            allSelected = it
            invalidateOptionsMenu()
        }

        adapter.setClickListener { _, _ -> }

        // For a title T and a count of 3 the toolbar shows "T(3)", while a count of 0 restores
        // plain T.
        adapter.setCountListener { count ->
            if (count == 0) {
                findViewById<androidx.appcompat.widget.Toolbar>(com.elnonor.applock.ViewIds.toolbar).title =
                    title
            } else {
                findViewById<androidx.appcompat.widget.Toolbar>(com.elnonor.applock.ViewIds.toolbar).title =
                    title + "(" + count + ")"
            }
        }

        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(com.elnonor.applock.ViewIds.fabLock)
            .setOnClickListener {
                putIntoSafe()
            }

        // Tied to this activity's lifecycle. Each emission replaces all adapter items and hides
        // the loading view that loadItems made visible.
        viewModel.fileList.observe(
            this,
            androidx.lifecycle.Observer {
                adapter.setItems(it)
                hideLoadingView()
            }
        )
    }

    private fun hideLoadingView() {
        findViewById<android.widget.LinearLayout>(com.elnonor.applock.ViewIds.loadingView).visibility =
            android.view.View.GONE
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_pick)

        // initToolbar must come before loadItems, since loadItems branches on the pickType it
        // sets.
        initToolbar()
        setupRecyclerView()
        initExtras()
        loadItems()
        initHook()
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        menuInflater.inflate(R.menu.pick, menu)
        return true
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when (item.itemId) {
            // Shown while everything is selected; clears the selection.
            R.id.action_select_all -> {
                // The adapter call and the allSelected flag must change together, or the menu
                // would show the wrong item.
                adapter.selectAll(false)
                allSelected = false
                invalidateOptionsMenu()
            }

            R.id.action_clear_selection -> {
                // Selects everything and sets the flag so the menu switches to the item that
                // clears.
                adapter.selectAll(true)
                allSelected = true
                invalidateOptionsMenu()
            }
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: android.view.Menu): Boolean {
        val selectAllItem = menu.findItem(R.id.action_select_all)
        val clearSelectionItem = menu.findItem(R.id.action_clear_selection)

        // Exactly one of the two items is visible at a time, driven solely by allSelected.
        if (allSelected) {
            selectAllItem.isVisible = true
            clearSelectionItem.isVisible = false
        } else {
            selectAllItem.isVisible = false
            clearSelectionItem.isVisible = true
        }

        return super.onPrepareOptionsMenu(menu)
    }

    private fun initExtras() {
    }

    /**
     * With the default useCache of false, the loading view is shown until the observer in
     * setupRecyclerView hides it, while true hides it at once.
     */
    private fun loadItems(useCache: Boolean = false) {
        findViewById<android.widget.LinearLayout>(com.elnonor.applock.ViewIds.loadingView).visibility =
            if (!useCache) android.view.View.VISIBLE else android.view.View.GONE

        when (pickType) {
            1 -> viewModel.loadFileList(this)
            2 -> viewModel.loadRecentFiles(this)
            else -> viewModel.loadAllFiles(this)
        }
    }
}
