package com.elnonor.applock.kernel.media

import com.elnonor.applock.kernel.hidden.HideFile

/**
 * State changes of MusicPlayer, reported on the thread that caused them (the main thread).
 */
interface PlaybackListener {
    fun onTrackSelected(audio: HideFile)
    fun onStarted(audio: HideFile)
    fun onPaused(audio: HideFile)
    fun onResumed(audio: HideFile)
    fun onStopped(audio: HideFile)
    fun onPlaybackError(audio: HideFile)
}
