/*
 * Shows and follows the progress of a transfer item prepared by MediaTransfer, reacting to its
 * listener callbacks. The VaultRepository does not travel in the Intent: launch places it in the
 * app-wide extra store, and readExtras fetches it back under the same key, while flags travel as
 * intent extras. onCreate registers this activity as a MediaTransfer listener and onDestroy
 * removes it. Progress and item callbacks refresh single adapter rows, and finish or abort
 * broadcasts a safe change. Back press asks for confirmation and aborts only when this item is the
 * one MediaTransfer is currently running.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.kernel.album.VaultRepository
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.ydin.turva.FTSovitin

class FTActivity : com.elnonor.applock.pohja.AiActivity(), com.elnonor.applock.kernel.album.MediaTransfer.TransferListener {
    /**
     * Null when no item was stored. Its index picks the toolbar title and whether resetItems does
     * anything.
     */
    private var transferItem: com.elnonor.applock.kernel.album.VaultRepository? = null

    /**
     * When true, onFinish closes at once without the completion dialog.
     */
    private var extraValue = false

    /**
     * Set only through launchFromLauncher. After the completion dialog is confirmed, it makes this
     * screen start TActivity before closing.
     */
    private var launcherMode = false

    private val adapter: FTSovitin by lazy { FTSovitin() }

    companion object {
        fun launch(
            ctx: Context,
            item: VaultRepository,
            value: Boolean = false
        ) {
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            // The item goes through the app-wide store rather than the Intent, under the key
            // readExtras reads.
            AsuraApp.instance().putExtra("EXTRA_MEDIA_TRANSFER_ITEM", item)
            val intent = Intent(ctx, FTActivity::class.java)
            intent.putExtra("EXTRA_VALUE", value)
            ctx.startActivity(intent)
        }

        fun launchFromLauncher(ctx: Context, item: VaultRepository) {
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            AsuraApp.instance().putExtra("EXTRA_MEDIA_TRANSFER_ITEM", item)
            val intent = Intent(ctx, FTActivity::class.java)
            intent.putExtra("EXTRA_VALUE", false)
            intent.putExtra("EXTRA_LAUNCHER", true)
            // NEW_TASK with CLEAR_TASK starts this screen as the root of a fresh task, so no
            // earlier activities remain beneath it.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            ctx.startActivity(intent)
        }
    }

    private fun initHook() {
    }

    private fun loadItem() {
        // The adapter receives the whole transfer item, which may be null.
        adapter.setState(transferItem)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<androidx.appcompat.widget.Toolbar>(com.elnonor.applock.ViewIds.toolbar))
        findViewById<androidx.appcompat.widget.Toolbar>(com.elnonor.applock.ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }

        // Copied into a local so Kotlin can smart-cast the mutable property after the null check.
        val transferItem = this.transferItem
        if (transferItem != null) {
            // The title names the action MediaTransfer runs for the index: 0 delete, 1 move out
            // (unlock), 2 hide (lock).
            findViewById<androidx.appcompat.widget.Toolbar>(com.elnonor.applock.ViewIds.toolbar).title = when (transferItem.index) {
                0 -> getString(R.string.delete)
                1 -> getString(R.string.unlock)
                else -> getString(R.string.lock_in_vault)
            }
        }
    }

    private fun setupRecyclerView() {
        findViewById<androidx.recyclerview.widget.RecyclerView>(com.elnonor.applock.ViewIds.rvFileList)
            .setHasFixedSize(true)
        findViewById<androidx.recyclerview.widget.RecyclerView>(com.elnonor.applock.ViewIds.rvFileList).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(this)
        findViewById<androidx.recyclerview.widget.RecyclerView>(com.elnonor.applock.ViewIds.rvFileList).adapter = adapter
    }

    private fun resetItems() {
        val transferItem = this.transferItem
        // Only items with index 2 have their files reset, and reset is called on every entry of
        // fileList.
        if (transferItem != null && transferItem.index == 2) {
            for (file in transferItem.fileList) {
                file.reset()
            }
        }
    }

    private fun readExtras() {
        // A missing entry yields null through the nullable cast, and the later null checks then
        // skip work.
        transferItem = AsuraApp.instance().getExtra("EXTRA_MEDIA_TRANSFER_ITEM") as
                VaultRepository?
        extraValue = intent.getBooleanExtra("EXTRA_VALUE", false)
        launcherMode = intent.getBooleanExtra("EXTRA_LAUNCHER", false)
    }

    override fun onTransferStart() {
    }

    override fun onProgress(index: Int, total: Int) {
        // Refreshes the row at index and broadcasts a change. It then opens a dialog whose text
        // comes from MediaTransfer.errorMessage for total, and confirming closes the screen.
        adapter.refreshItem(index)
        BroadcastSender.sendSafeChanged()

        val title = getString(R.string.common_tip)
        val message = MediaTransfer.getErrorMessage(this, total)
        val ok = getString(android.R.string.ok)

        AaDig.create(
            supportFragmentManager, title = title,
            message = message, confirm = ok
        ).onConfirm = {
            finishWithTransition()
        }
    }

    override fun onFinish() {
        // The broadcast and reset run before the extraValue check, so they happen in both exits.
        BroadcastSender.sendSafeChanged()

        resetItems()

        if (extraValue) {
            // Plain finish, without the transition used on the dialog path.
            finish()
            return
        }

        val title = getString(R.string.common_tip)
        val message = getString(R.string.medias_action_done)
        val ok = getString(android.R.string.ok)

        AaDig.create(
            supportFragmentManager, title = title,
            message = message, confirm = ok
        ).onConfirm = {
            if (launcherMode) {
                TActivity.startWithSource(this, "into_start")
            }
            finishWithTransition()
        }

        initHook()
    }

    override fun onItemDone(index: Int) {
        adapter.refreshItem(index)
    }

    override fun onBackPressed() {
        val transferItem = this.transferItem

        // The stop dialog appears only while MediaTransfer reports this item as current. Otherwise
        // the screen simply closes.
        if (transferItem != null && MediaTransfer.get()
                .isCurrentItem(transferItem)
        ) {
            val title = getString(R.string.common_tip)
            val message = getString(R.string.stop_all_medias_action)
            val cancel = getString(android.R.string.cancel)
            val ok = getString(android.R.string.ok)

            AaDig.create(
                supportFragmentManager, title = title,
                message = message, cancel = cancel, confirm = ok
            ).onConfirm = {
                // Confirming aborts the running transfer, broadcasts the change, then closes.
                MediaTransfer.get().abort()
                BroadcastSender.sendSafeChanged()
                finishWithTransition()
            }
            return
        }

        finishWithTransition()
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)

        // Registered here and removed in onDestroy, so callbacks only reach this activity while it
        // exists.
        MediaTransfer.get().addListener(this)

        // Must run before setupToolbar and loadItem, which both read transferItem.
        readExtras()
        setupToolbar()
        setupRecyclerView()
        loadItem()
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaTransfer.get().removeListener(this)
    }
}
