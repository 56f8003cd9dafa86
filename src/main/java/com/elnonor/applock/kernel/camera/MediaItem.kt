package com.elnonor.applock.kernel.camera

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One intruder photo, as stored in the intruder_list table.
 */
class MediaItem {
    /** The photo file (column path) */
    var path: String = ""
    /** The locked package the failed unlock was on (column pkg) */
    var pkg: String = ""
    /** Capture time in ms (column time) */
    var time: Long = 0L
    /** Seen in the intruder list (column check1) */
    var isRead: Boolean = false

    val formattedDate: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(time))
}
