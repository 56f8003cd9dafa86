/*
 * Watches one path for its own deletion, then posts an alert notification; callbacks arrive only
 * after startWatching() is called.
 */
package com.elnonor.applock.kernel.album

import android.content.Context
import android.os.FileObserver
import com.elnonor.applock.util.NotificationHelper

class FolderObserver(ctx : Context, path: String)
    : FileObserver(path, FileObserver.DELETE_SELF) {

    private val context : Context = ctx

    override fun onEvent(event: Int, s: String?) {
        // Masking drops flag bits outside ALL_EVENTS before matching the event kind.
        val action = event and FileObserver.ALL_EVENTS
        when (action) {
            FileObserver.DELETE_SELF -> {
                NotificationHelper.showAlertNotification(context)
            }
        }
    }
}
