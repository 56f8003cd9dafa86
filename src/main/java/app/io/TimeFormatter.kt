/*
 * Formats epoch-millisecond timestamps with SimpleDateFormat, in English or the device locale, and
 * formats durations as clock strings.
 */
package app.io

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormatter {

    /**
     * Days are compared as yyyyMMdd strings in the default time zone.
     */
    fun isSameDay(time1: Long, time2: Long): Boolean {
        return formatDateEnglish(time1) == formatDateEnglish(time2)
    }

    fun formatDateEnglish(time: Long = System.currentTimeMillis(), pattern: String = "yyyyMMdd"): String {
        return formatDate(time, pattern, Locale.ENGLISH)
    }

    fun formatDateLocal(time: Long, pattern: String): String {
        return formatDate(time, pattern, Locale.getDefault())
    }

    fun formatDate(time: Long, pattern: String, locale: Locale): String {
        // A new formatter per call means no SimpleDateFormat state is shared between callers.
        val formatter = SimpleDateFormat(pattern, locale)
        return formatter.format(Date(time))
    }

    fun formatDuration(durationMillis: Long): String {
        val totalSeconds = durationMillis / 1000
        val minutes = (totalSeconds / 60).toInt()
        val seconds = (totalSeconds % 60).toInt()
        // For example, 3725000 ms is 62 minutes and 5 seconds, giving "1:02:05", while 125000 ms
        // gives "02:05".
        return if (minutes >= 60) {
            val hours = minutes / 60
            String.format("%d:%02d:%02d", hours, minutes - hours * 60, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

}
