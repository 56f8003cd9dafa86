/*
 * Provides a playback control bar that drives the shared MusicPlayer instance and mirrors its
 * state. Both constructor paths inflate view_audio_player into this view and then wire the
 * play/pause, previous and next controls in setup. While attached, the view is registered as a
 * PlaybackListener. Start and resume callbacks set the play/pause icon and begin a refresh loop,
 * and pause, stop and detach remove the pending message 10 to end that loop.
 */
package com.elnonor.applock.ydin.turva.common

import android.content.Context
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.TextView

import app.android.extensions.sendEmptyMessageDelayedX

import com.elnonor.applock.R
import com.elnonor.applock.ViewIds
import com.elnonor.applock.kernel.hidden.HideFile
import com.elnonor.applock.kernel.media.MusicPlayer
import com.elnonor.applock.kernel.media.PlaybackListener

import org.nortatec.special.base.sipuli.view.widget.BaseView

class ANakyma : BaseView, PlaybackListener {
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_audio_player, this, true)
        setup(context)
    }

    /**
     * This constructor delegates to the three-argument one, so the layout is inflated here too.
     * The one-argument constructor inflates the same layout before the view lookups in setup().
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // audio player bar layout
        LayoutInflater.from(context).inflate(R.layout.view_audio_player, this, true)
        setup(context)
    }

    /**
     * Each call updates the time text and progress, then schedules message 10 through usHandler
     * one second later. onHandlerMessage routes that message back here, so the loop repeats until
     * message 10 is removed.
     */
    private fun refreshUi() {
        findViewById<TextView>(ViewIds.tvDesc)
            .text = MusicPlayer.getInstance().getTimeText();

        // The player's percent value is scaled to a fraction for setProgress, so 45 becomes 0.45f.
        findViewById<BNakyma>(ViewIds.playPauseView)
            .setProgress(MusicPlayer.getInstance().getProgressPercent() / 100f);
        usHandler.sendEmptyMessageDelayedX(10, 1000L);
    }

    private fun setup(ctx: Context) {
        // A single view toggles on the player's current isPlaying state. Its icon is not changed
        // here; only the listener callbacks below change it.
        findViewById<BNakyma>(ViewIds.playPauseView).setOnClickListener {
            if (MusicPlayer.getInstance().isPlaying()) {
                MusicPlayer.getInstance().pause()
            } else {
                MusicPlayer.getInstance().resume()
            }
        }
        findViewById<ImageButton>(ViewIds.btnPrev).setOnClickListener {
            MusicPlayer.getInstance().playPrevious()
        }
        findViewById<ImageButton>(ViewIds.btnNext).setOnClickListener {
            MusicPlayer.getInstance().playNext()
        }
    }


    override fun onHandlerMessage(msg: Message) {
        super.onHandlerMessage(msg)
        // message 10 drives the periodic progress refresh
        when (msg.what) {
            10 -> refreshUi()
        }
    }

    override fun onTrackSelected(audio: HideFile) {
        findViewById<BNakyma>(ViewIds.playPauseView).showPaused()
    }

    /**
     * Removing message 10 ends the refresh loop, so the time and progress stay at the values last
     * shown.
     */
    override fun onStopped(audio: HideFile) {
        findViewById<BNakyma>(ViewIds.playPauseView).showPaused()
        usHandler.removeMessages(10)
    }

    override fun onResumed(audio: HideFile) {
        findViewById<BNakyma>(ViewIds.playPauseView).showPlaying()
        refreshUi()
    }

    override fun onStarted(audio: HideFile) {
        // Selecting the title lets a marquee ellipsize, if the layout uses one, scroll a long
        // track name.
        findViewById<TextView>(ViewIds.tvTitle).isSelected = true
        findViewById<TextView>(ViewIds.tvTitle).text = audio.title;
        findViewById<BNakyma>(ViewIds.playPauseView).showPlaying()
        refreshUi()
    }

    /**
     * This registration is paired with removeListener in onDetachedFromWindow, which ties the
     * view's listener registration to the time it is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        MusicPlayer.getInstance().addListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MusicPlayer.getInstance().removeListener(this)
        // Dropping the pending message on detach keeps refreshUi from running again for a view
        // that has left the window.
        usHandler.removeMessages(10)
    }

    override fun onPlaybackError(audio: HideFile) {
    }

    override fun onPaused(audio: HideFile) {
        findViewById<BNakyma>(ViewIds.playPauseView).showPaused()
        usHandler.removeMessages(10)
    }
}
