/*
 * Shows the progress of a media transfer that the MediaTransfer singleton runs for one
 * VaultRepository item, listening from onCreate until onDestroy. The item is passed through
 * AsuraApp's value store rather than the Intent, so the start helpers call putValue before
 * launching. Transfer callbacks refresh single grid positions. An error shows a dialog and then
 * closes, while onFinish either finishes quietly or shows a toast, may open TActivity, and closes
 * with a transition. Pressing back during a running transfer asks before aborting.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.kernel.album.VaultRepository
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.vekotin.dialog.AaDig
import com.elnonor.applock.ydin.turva.MTSovitin
import app.android.extensions.ActivityUtils
import app.android.extensions.updateSpanCount
import org.nortatec.special.base.sipuli.view.vr.FlowGridDecor

class MTActivity : AiActivity(), MediaTransfer.TransferListener {

    private val adapterLazy = lazy { MTSovitin() }
    private val adapter by adapterLazy

    /**
     * Null when nothing is stored under the key. The toolbar then keeps its default title and the
     * adapter receives null.
     */
    private var mediaItem: VaultRepository? = null
    /**
     * Read from EXTRA_VALUE. When true, onFinish closes with a plain finish(), with no toast or
     * transition.
     */
    private var finishWhenDone    = false
    /**
     * Only startFromLauncher sets it to true, and it makes onFinish open TActivity before closing.
     */
    private var launchedFromLauncher = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_transfer)
        // Paired with removeListener in onDestroy, so the singleton stops calling into this
        // activity once it is destroyed.
        MediaTransfer.get().addListener(this)
        // Must run before setupToolbar and bindMediaItem, because both read mediaItem.
        readIntentExtras()
        setupToolbar()
        setupRecycler()
        bindMediaItem()
    }

    override fun onTransferStart() { }

    override fun onDestroy() {
        super.onDestroy()
        MediaTransfer.get().removeListener(this)
    }

    override fun onBackPressed() {
        val item = mediaItem
        // Confirmation is asked only while this item's transfer is running. Confirming aborts,
        // broadcasts the end and closes, while cancelling keeps the screen.
        if (item != null && MediaTransfer.get().isCurrentItem(item)) {
            AaDig.create(
                manager        = supportFragmentManager,
                title          = getString(R.string.common_tip),
                message        = getString(R.string.stop_all_medias_action),
                cancel         = getString(android.R.string.cancel),
                confirm        = getString(android.R.string.ok)
            ).onConfirm = {
                MediaTransfer.get().abort()
                BroadcastSender.sendSafeChanged()
                finishWithTransition()
            }
        } else {
            finishWithTransition()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Anything other than portrait counts as landscape. For example, rotating to landscape
        // makes isPortrait false, so gridSpanFor(true) gives 6 columns, and portrait gives 4.
        val isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
        findViewById<RecyclerView>(R.id.rvMediaList)
            .updateSpanCount(gridSpanFor(!isPortrait))
    }

    /**
     * Treated as a failure. The row at position is refreshed, the end is broadcast, and a dialog
     * shows the message for errorCode, closing the screen on OK.
     */
    override fun onProgress(position: Int, errorCode: Int) {
        adapter.updateItem(position)
        BroadcastSender.sendSafeChanged()
        AaDig.create(
            manager          = supportFragmentManager,
            title            = getString(R.string.common_tip),
            message          = MediaTransfer.getErrorMessage(this, errorCode),
            confirm          = getString(android.R.string.ok)
        ).onConfirm = { finishWithTransition() }
    }

    /**
     * Completed items refresh only their own row.
     */
    override fun onItemDone(position: Int) {
        adapter.updateItem(position)
    }

    override fun onFinish() {
        BroadcastSender.sendSafeChanged()
        // Returns before the toast, so a caller that asked to finish on completion sees no
        // feedback from here.
        if (finishWhenDone) {
            finish()
            return
        }
        ActivityUtils.showToast(this, R.string.media_transfer_done)
        if (launchedFromLauncher) {
            TActivity.startWithSource(this, "into_start")
        }
        finishWithTransition()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { onBackPressed() }
        mediaItem?.let { item ->
            findViewById<Toolbar>(R.id.toolbar).title = when (item.index) {
                0    -> getString(R.string.delete)
                1    -> getString(R.string.unlock)
                else -> getString(R.string.lock)
            }
        }
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.rvMediaList).apply {
            // Declares that the list's size does not depend on item content.
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(
                this@MTActivity,
                gridSpanFor(AppLockHelper.isLandscape(this@MTActivity))
            )
            this.adapter = this@MTActivity.adapter
            addItemDecoration(FlowGridDecor().apply {
                // Spacing of dp_8_5 applies to the outer edges as well as between cells.
                setIncludeEdge(true)
                setSpacing(ActivityUtils.getPixelSize(this@MTActivity, R.dimen.dp_8_5))
            })
        }
    }

    private fun bindMediaItem() {
        // Hands the adapter the item read in readIntentExtras, which may be null.
        adapter.setData(mediaItem)
    }

    private fun readIntentExtras() {
        // The cast is nullable, so a missing value leaves mediaItem null instead of throwing.
        mediaItem = AsuraApp.getInstance().getValue("EXTRA_MEDIA_TRANSFER_ITEM") as VaultRepository?
        finishWhenDone       = intent.getBooleanExtra("EXTRA_VALUE", false)
        launchedFromLauncher = intent.getBooleanExtra("EXTRA_LAUNCHER", false)
    }

    private fun gridSpanFor(isLandscape: Boolean) = if (isLandscape) 6 else 4

    companion object {
        fun startWithItem(
            ctx: Context,
            item: VaultRepository,
            finishOnDone: Boolean = false
        ) {
            (ctx as? AiActivity)?.stopAppService()
            // Same key that readIntentExtras reads back. The value is stored before the activity
            // starts so it is present in onCreate.
            AsuraApp.getInstance().putValue("EXTRA_MEDIA_TRANSFER_ITEM", item)
            val intent = Intent(ctx, MTActivity::class.java).apply {
                // Only the finish flag travels in the Intent, and EXTRA_LAUNCHER stays at its
                // default of false.
                putExtra("EXTRA_VALUE", finishOnDone)
            }
            ctx.startActivity(intent)
        }

        fun startFromLauncher(ctx: Context, item: VaultRepository) {
            (ctx as? AiActivity)?.stopAppService()
            AsuraApp.getInstance().putValue("EXTRA_MEDIA_TRANSFER_ITEM", item)
            val intent = Intent(ctx, MTActivity::class.java).apply {
                putExtra("EXTRA_VALUE",    false)
                putExtra("EXTRA_LAUNCHER", true)
                // NEW_TASK with CLEAR_TASK makes this screen the root of a fresh task. That is why
                // onFinish opens TActivity before closing when launchedFromLauncher is set.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            ctx.startActivity(intent)
        }
    }
}
