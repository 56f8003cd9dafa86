package com.elnonor.applock.kernel.media

import android.media.MediaPlayer
import com.elnonor.applock.kernel.hidden.HideFile

/**
 * The shared audio player of the vault: a playlist of hidden audio files played one at a time on
 * Android's MediaPlayer, with listeners for its state.
 */
class MusicPlayer private constructor() : MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private var player: MediaPlayer? = null
    private val playlist = ArrayList<HideFile>()
    private val listeners = ArrayList<PlaybackListener>()
    // Index into playlist of the selected track, -1 for none
    private var current = -1

    companion object {
        @get:JvmName("instanceValue")
        private val instance: MusicPlayer by lazy { MusicPlayer() }

        fun getInstance(): MusicPlayer = instance
    }

    /**
     * The selected track keeps playing when it is still in the new list; otherwise playback stops.
     */
    fun setPlaylist(list: List<HideFile>) {
        val file = playlist.getOrNull(current)
        if (file != null && !list.contains(file)) stop()
        playlist.clear()
        playlist.addAll(list)
        current = if (file == null) -1 else playlist.indexOf(file)
    }

    fun hasTrack(): Boolean = current in playlist.indices

    fun getCurrentFile(): HideFile = playlist.getOrNull(current) ?: HideFile()

    fun addListener(listener: PlaybackListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: PlaybackListener) {
        listeners.remove(listener)
    }

    /**
     * Plays the track at position from its start.
     */
    fun selectTrack(position: Int) {
        if (position !in playlist.indices) return
        current = position
        val file = playlist[position]
        for (l in ArrayList(listeners)) l.onTrackSelected(file)
        releasePlayer()
        try {
            val mp = MediaPlayer()
            player = mp
            mp.setOnCompletionListener(this)
            mp.setOnErrorListener(this)
            mp.setDataSource(file.path)
            mp.prepare()
            mp.start()
        } catch (e: Throwable) {
            e.printStackTrace()
            releasePlayer()
            for (l in ArrayList(listeners)) l.onPlaybackError(file)
            return
        }
        for (l in ArrayList(listeners)) l.onStarted(file)
    }

    fun play() {
        resume()
    }

    /**
     * Continues a paused track, or starts the selected one when nothing is loaded.
     */
    fun resume() {
        if (!hasTrack()) return
        val mp = player
        if (mp == null) {
            selectTrack(current)
            return
        }
        try {
            if (!mp.isPlaying) mp.start()
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        for (l in ArrayList(listeners)) l.onResumed(playlist[current])
    }

    fun pause() {
        val mp = player ?: return
        try {
            if (mp.isPlaying) mp.pause()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        if (hasTrack()) for (l in ArrayList(listeners)) l.onPaused(playlist[current])
    }

    fun stop() {
        releasePlayer()
        val file = getCurrentFile()
        for (l in ArrayList(listeners)) l.onStopped(file)
    }

    /**
     * Frees the MediaPlayer and forgets the playlist; the screen owning the player calls it when
     * it closes.
     */
    fun release() {
        releasePlayer()
        playlist.clear()
        current = -1
    }

    fun playNext() {
        if (playlist.isEmpty()) return
        selectTrack((current + 1) % playlist.size)
    }

    fun playPrevious() {
        if (playlist.isEmpty()) return
        selectTrack(if (current <= 0) playlist.size - 1 else current - 1)
    }

    fun isPlaying(): Boolean {
        return try {
            player?.isPlaying == true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Played and total time, e.g. "01:05 / 03:20".
     */
    fun getTimeText(): String {
        return AudioStore.formatDuration(getPosition().toLong()) + " / " + AudioStore.formatDuration(getDuration().toLong())
    }

    /**
     * 0 to 100; 0 while nothing with a known length is loaded.
     */
    fun getProgressPercent(): Float {
        val duration = getDuration()
        if (duration <= 0) return 0f
        return getPosition() * 100f / duration
    }

    private fun getPosition(): Int {
        return try {
            player?.currentPosition ?: 0
        } catch (e: Throwable) {
            0
        }
    }

    private fun getDuration(): Int {
        return try {
            player?.duration ?: 0
        } catch (e: Throwable) {
            0
        }
    }

    private fun releasePlayer() {
        val mp = player ?: return
        player = null
        try {
            mp.reset()
            mp.release()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onCompletion(mp: MediaPlayer?) {
        playNext()
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        val file = getCurrentFile()
        releasePlayer()
        for (l in ArrayList(listeners)) l.onPlaybackError(file)
        return true
    }
}
