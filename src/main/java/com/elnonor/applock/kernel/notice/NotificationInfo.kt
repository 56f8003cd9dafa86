package com.elnonor.applock.kernel.notice

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One notification taken in from a locked app, as stored in the notices table.
 */
class NotificationInfo {
    var id: Long = 0L
    /** The StatusBarNotification key */
    var logicId: String = ""
    var notificationId: Int = 0
    var packageName: String = ""
    var postTime: Long = 0L
    var title: String = ""
    var message: String = ""
    /** File name of the cached app icon under the notice icon folder */
    var iconName: String = ""

    val date: String
        get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(postTime))

    fun getIconPath(ctx: Context): String = File(NoticeSource.iconDir(ctx), iconName).absolutePath

    override fun equals(other: Any?): Boolean = other is NotificationInfo && other.id == id && other.logicId == logicId

    override fun hashCode(): Int = logicId.hashCode() * 31 + id.hashCode()
}
