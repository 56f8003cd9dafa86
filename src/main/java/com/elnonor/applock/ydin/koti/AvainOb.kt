package com.elnonor.applock.ydin.koti

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.elnonor.applock.kernel.AppRuntime

/**
 * Follows the main screen's lifecycle into AppRuntime's running and paused flags; the screen
 * clears both itself in onDestroy.
 */
class AvainOb : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        AppRuntime.getInstance2().running = true
        AppRuntime.getInstance2().paused = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        AppRuntime.getInstance2().paused = true
    }
}
