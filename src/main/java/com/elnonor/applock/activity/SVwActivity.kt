/*
 * Full-screen video player for a list of media items handed over through app-wide temp storage,
 * opened at a chosen index. Prev/next buttons move the index and reload the VideoView, while two
 * handler messages drive the UI: one polls until playback starts, the other refreshes the seek bar
 * and time labels about once a second while playing. The seek bar works on a 0–1000 per-mille
 * scale of the duration. A popup menu offers restore, export, share and info, where sharing sets
 * flags that make onRestart reload and seek back to the saved position.
 */
package com.elnonor.applock.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import android.widget.SeekBar
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.MediaItem
import com.elnonor.applock.kernel.album.MediaShare
import com.elnonor.applock.kernel.album.MediaTransfer
import com.elnonor.applock.pohja.AiActivity
import com.elnonor.applock.util.BroadcastSender
import com.elnonor.applock.util.DialogHelper
import com.elnonor.applock.ydin.turva.common.BDig
import app.android.extensions.ActivityUtils
import app.android.extensions.CollectionUtils
import app.android.extensions.ContextUtils
import app.device.ViewUtil
import app.io.TimeFormatter
import kotlinx.android.synthetic.main.svw_page.*

class SVwActivity : AiActivity(), SeekBar.OnSeekBarChangeListener {

    // Filled from temp storage in readIntentExtras; empty when nothing was stored, in which case
    // loadCurrentMedia returns at once.
    private var mediaList: List<MediaItem> = ArrayList()
    private var currentIndex: Int = 0
    // Item at currentIndex after the last successful load; null until then, which makes the menu
    // and its actions do nothing.
    private var currentMedia: MediaItem? = null

    private var menuPopup: PopupWindow? = null
    // True while the user drags the seek bar; stops the HANDLER_UPDATE loop from rescheduling and
    // overwriting the dragged position.
    private var isSeeking: Boolean = false

    // Set by shareCurrentMedia and consumed once by onRestart to reload the video after returning
    // from the share target.
    private var resumeOnRestart: Boolean = false
    // Playback position in ms to restore once the reloaded video is prepared; -1 means no pending
    // seek.
    private var pendingSeekPosition: Int = -1

    companion object {
        private const val EXTRA_MEDIA_LIST = "EXTRA_MEDIA_LIST"
        private const val EXTRA_SELECTED_POSITION = "EXTRA_SELECTED_POSITION"

        /**
         * Polls every 500 ms until the video is playing, then starts the HANDLER_UPDATE loop.
         */
        private const val HANDLER_PROGRESS = 1000
        /**
         * Refreshes progress and labels and re-posts itself while playing and not seeking.
         */
        private const val HANDLER_UPDATE = 1001

        /**
         * The list travels through AsuraApp temp storage rather than the Intent; only the index
         * goes in the extras. The app service is stopped first when the caller is an AiActivity.
         */
        fun launch(ctx: Context, hideMediaList: List<MediaItem>, selectedPosition: Int) {
            if (ctx is AiActivity) {
                ctx.stopAppService()
            }
            AsuraApp.instance.putTemp(EXTRA_MEDIA_LIST, hideMediaList)
            val intent = Intent(ctx, SVwActivity::class.java)
            intent.putExtra(EXTRA_SELECTED_POSITION, selectedPosition)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.svw_page)
        // Must run before loadCurrentMedia, which reads mediaList and currentIndex.
        readIntentExtras()
        bindControls()
        loadCurrentMedia()
        ActivityUtils.setImmersiveStatusBar(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Closes the popup so it does not stay at the offset computed for the old layout.
        dismissMenu()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView.stopPlayback()
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
        // Switches the icon to play, since the video is now paused.
        updatePlayButton()
    }

    override fun onRestart() {
        super.onRestart()
        if (resumeOnRestart) {
            resumeOnRestart = false
            reloadCurrentMedia()
        }
    }

    private fun readIntentExtras() {
        // An absent or null entry falls back to an empty list.
        mediaList = AsuraApp.instance.takeTemp<List<MediaItem>>(EXTRA_MEDIA_LIST) ?: ArrayList()
        currentIndex = intent.getIntExtra(EXTRA_SELECTED_POSITION, 0)
    }

    private fun bindControls() {
        // Any touch-down on the container finishes the activity; returning false does not consume
        // the event.
        container.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                finishWithTransition()
            }
            false
        }

        btnMore.setOnClickListener { showMoreMenu() }

        sbVideoProgress.setOnSeekBarChangeListener(this)

        // On completion the update loop stops and the bar is forced to its maximum so it ends full
        // even if the last tick fell short.
        videoView.setOnCompletionListener {
            updatePlayButton()
            handler.removeMessages(HANDLER_UPDATE)
            sbVideoProgress.progress = sbVideoProgress.max
        }

        // Clears every pending handler message; returning false leaves the error to VideoView's
        // default handling.
        videoView.setOnErrorListener { _, _, _ ->
            handler.removeCallbacksAndMessages(null)
            false
        }

        videoView.setOnPreparedListener {
            updatePlayButton()
            // After a share round-trip, jumps back to the saved position and stays paused instead
            // of playing from the start.
            if (pendingSeekPosition != -1) {
                videoView.seekTo(pendingSeekPosition)
                videoView.pause()
                pendingSeekPosition = -1
            }
        }

        btnPrev.setOnClickListener {
            // The bounds check in loadCurrentMedia ignores an index outside the list; the buttons
            // are also disabled at the ends.
            currentIndex--
            loadCurrentMedia()
        }

        btnRewind.setOnClickListener {
            if (videoView.canSeekBackward()) {
                // Jumps back 5000 ms, e.g. from 12000 to 7000; when paused, one HANDLER_UPDATE is
                // sent so the bar and labels show the new spot.
                videoView.seekTo(videoView.currentPosition - 5000)
                if (!videoView.isPlaying) {
                    handler.sendEmptyMessage(HANDLER_UPDATE)
                }
            }
        }

        btnPlay.setOnClickListener {
            if (videoView.isPlaying) {
                videoView.pause()
            } else {
                videoView.start()
                // Starting playback restarts the update loop, which stops itself whenever the
                // video is not playing.
                handler.sendEmptyMessage(HANDLER_UPDATE)
            }
            updatePlayButton()
        }

        btnForward.setOnClickListener {
            if (videoView.canSeekForward()) {
                // Jumps ahead 5000 ms, refreshing the UI once when paused, as the rewind button
                // does.
                videoView.seekTo(videoView.currentPosition + 5000)
                if (!videoView.isPlaying) {
                    handler.sendEmptyMessage(HANDLER_UPDATE)
                }
            }
        }

        btnNext.setOnClickListener {
            currentIndex++
            loadCurrentMedia()
        }
    }

    override fun onHandlerMessage(msg: Message) {
        super.onHandlerMessage(msg)

        when (msg.what) {
            HANDLER_PROGRESS -> if (videoView.isPlaying) {
                updatePlayButton()
                handler.sendEmptyMessage(HANDLER_UPDATE)
            } else {
                handler.sendEmptyMessageDelayed(HANDLER_PROGRESS, 500)
            }
            HANDLER_UPDATE -> {
                val nextDelay = updateProgress()
                if (!isSeeking && videoView.isPlaying) {
                    // updateProgress always returns 0, so the delay works out to 1000 - 0 % 1000 =
                    // 1000 ms.
                    handler.sendEmptyMessageDelayed(HANDLER_UPDATE, (1000 - nextDelay % 1000).toLong())
                }
            }
        }
    }

    private fun loadCurrentMedia() {
        // Returns without change for an empty list or an index outside it.
        if (CollectionUtils.isIndexOut(mediaList, currentIndex)) return

        currentMedia = mediaList[currentIndex]
        val item = currentMedia ?: return
        try {
            videoView.setVideoPath(item.path)
            // Errors from setting the path or starting are swallowed; the title and buttons are
            // still updated below.
            videoView.start()
        } catch (t: Throwable) {
            // Suppress
        }
        tvTitle.text = item.name
        handler.sendEmptyMessageDelayed(HANDLER_PROGRESS, 500)

        // With one item both buttons are disabled but keep their alpha; otherwise each is dimmed
        // to 0.5 at its end of the list.
        if (mediaList.size == 1) {
            btnPrev.isEnabled = false
            btnNext.isEnabled = false
        } else {
            btnPrev.isEnabled = currentIndex > 0
            btnPrev.alpha = if (currentIndex > 0) 1.0f else 0.5f
            btnNext.isEnabled = currentIndex < mediaList.size - 1
            btnNext.alpha = if (currentIndex < mediaList.size - 1) 1.0f else 0.5f
        }
    }

    // Reloads and restarts the current item like loadCurrentMedia but leaves the title and
    // prev/next buttons as they are.
    private fun reloadCurrentMedia() {
        if (CollectionUtils.isIndexOut(mediaList, currentIndex)) return
        currentMedia = mediaList[currentIndex]
        val item = currentMedia ?: return
        try {
            videoView.setVideoPath(item.path)
            videoView.start()
        } catch (t: Throwable) {
            // Suppress
        }
        handler.sendEmptyMessageDelayed(HANDLER_PROGRESS, 500)
    }

    // ── Seek Bar listener ─────────────────────────────────────────────────────

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        isSeeking = true
        // Stops the periodic update so it cannot move the thumb during the drag.
        handler.removeMessages(HANDLER_UPDATE)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Ignores programmatic changes such as those made by updateProgress.
        if (!fromUser) return

        val duration = videoView.duration.toLong()
        // Per-mille to ms: duration 60000 and progress 250 give 60000 * 250 / 1000 = 15000 ms.
        val newPosition = (duration * progress) / 1000L

        // Seeks only when the video allows both directions; the time label still follows the
        // thumb.
        if (videoView.canSeekBackward() && videoView.canSeekForward()) {
            videoView.seekTo(newPosition.toInt())
        }

        tvVideoTime.text = TimeFormatter.formatDuration(newPosition)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isSeeking = false
        updateProgress()
        updatePlayButton()
        // Restarts the periodic update, which keeps running only if the video is playing.
        handler.sendEmptyMessage(HANDLER_UPDATE)
    }

    // ── Progress and time label ───────────────────────────────────────────────

    private fun updateProgress(): Int {
        val currentTime = videoView.currentPosition
        val totalTime = videoView.duration

        if (totalTime > 0) {
            // Position as per-mille of the duration, e.g. 15000 of 60000 ms gives 250; skipped
            // when the duration is not yet known (0 or less).
            val progress = currentTime * 1000L / totalTime
            sbVideoProgress.progress = progress.toInt()
        }

        val percentage = videoView.bufferPercentage
        // Buffer percentage 0–100 times 10 matches the 0–1000 scale of the main progress.
        sbVideoProgress.secondaryProgress = percentage * 10
        tvVideoDuration.text = TimeFormatter.formatDuration(totalTime.toLong())
        tvVideoTime.text = TimeFormatter.formatDuration(currentTime.toLong())

        return 0
    }

    private fun updatePlayButton() {
        if (videoView.isPlaying) {
            btnPlay.setImageResource(R.drawable.svw_btn_pause)
        } else {
            btnPlay.setImageResource(R.drawable.svw_btn_play)
        }
    }

    // ── More Menu PopupWindow ─────────────────────────────────────────────────

    private fun showMoreMenu() {
        if (currentMedia == null) return
        // Closes any popup already shown so only one exists at a time.
        dismissMenu()

        val menuView = View.inflate(this, R.layout.hlm_menu, null)
        menuView.findViewById<View>(R.id.menu_restore).setOnClickListener {
            dismissMenu()
            restoreCurrentMedia()
        }
        menuView.findViewById<View>(R.id.menu_export).setOnClickListener {
            dismissMenu()
            exportCurrentMedia()
        }
        menuView.findViewById<View>(R.id.menu_share).setOnClickListener {
            dismissMenu()
            shareCurrentMedia()
        }
        menuView.findViewById<View>(R.id.menu_info).setOnClickListener {
            dismissMenu()
            showMediaInfo()
        }

        // Measuring first gives measuredWidth/Height values to size the PopupWindow.
        ViewUtil.measureLayout(menuView)
        val btnWidth = btnMore.measuredWidth
        val xOffset = btnWidth * 2

        menuPopup = PopupWindow(menuView, menuView.measuredWidth, menuView.measuredHeight)
        // Clears the reference when the popup closes itself, e.g. on an outside touch.
        menuPopup?.setOnDismissListener { menuPopup = null }
        menuPopup?.setBackgroundDrawable(ColorDrawable(ContextUtils.getColorCompat(this, R.color.white)))
        menuPopup?.animationStyle = R.style.PopupWindowAnimation
        menuPopup?.isFocusable = true
        menuPopup?.isOutsideTouchable = true
        menuPopup?.update()

        // Placed at the top-end of the window, offset by twice the More button's width.
        menuPopup?.showAtLocation(btnMore, Gravity.TOP or Gravity.END, xOffset, 0)
    }

    private fun dismissMenu() {
        menuPopup?.dismiss()
        menuPopup = null
    }

    private fun showMediaInfo() {
        currentMedia?.let { item ->
            val size = item.getFormattedSize(this@SVwActivity)
            // Uses the duration the VideoView reports now, which is not meaningful before the
            // video is prepared.
            val duration = TimeFormatter.formatDuration(videoView.duration.toLong())
            val date = item.getFormattedDate()
            BDig.newInstance(supportFragmentManager, item.name, size, duration, date, false)
        }
    }

    private fun exportCurrentMedia() {
        currentMedia?.let { item ->
            val title = getString(R.string.video)
            // Shows a delete confirmation and calls MediaTransfer.deleteMedia; a nonzero result
            // code is shown as a toast, while 0 broadcasts the change and closes the screen.
            DialogHelper.showConfirmDeleteDialog(this, supportFragmentManager, title) {
                showLoadingDialog()
                MediaTransfer.get().deleteMedia(item) { code ->
                    dismissProgressDialog()
                    if (code != 0) {
                        ActivityUtils.showToast(this@SVwActivity, MediaTransfer.getErrorMessage(this@SVwActivity, code))
                    } else {
                        refreshPlaybackState()
                    }
                }
            }
        }
    }

    private fun shareCurrentMedia() {
        currentMedia?.let { item ->
            stopAppService()
            resumeOnRestart = true
            // Remembers the position so the reload in onRestart can seek back to it.
            pendingSeekPosition = videoView.currentPosition
            MediaShare.shareMedia(this@SVwActivity, item)
        }
    }

    private fun restoreCurrentMedia() {
        currentMedia?.let { item ->
            DialogHelper.showMoveOutSafeDialog(this, supportFragmentManager) {
                showLoadingDialog()
                MediaTransfer.get().restoreMedia(item) { code ->
                    dismissProgressDialog()
                    if (code != 0) {
                        ActivityUtils.showToast(this@SVwActivity, MediaTransfer.getErrorMessage(this@SVwActivity, code))
                    } else {
                        refreshPlaybackState()
                    }
                }
            }
        }
    }

    // Sends the safe-changed broadcast before finishing so the list the user returns to can
    // refresh.
    private fun refreshPlaybackState() {
        BroadcastSender.sendSafeChanged()
        finishWithTransition()
    }
}
