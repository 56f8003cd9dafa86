package com.elnonor.applock.kernel.notice

import android.app.PendingIntent
import android.content.Context

/**
 * Takes in notices from LdService, removes them, keeps the live content intents of this run and
 * tells the listeners (NRActivity) about each change.
 */
class NoticeManager private constructor() {

    interface NoticeListener {
        fun onNoticeUpdated(notificationInfo: NotificationInfo)
        fun onNoticeDismissed(notificationInfo: NotificationInfo)
        fun onNoticesRefreshed()
    }

    private val listeners = ArrayList<NoticeListener>()

    /** Content intents by notice key; they live only as long as the process. */
    private val contentIntents = HashMap<String, PendingIntent>()

    fun addListener(listener: NoticeListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: NoticeListener) {
        listeners.remove(listener)
    }

    fun addNotice(ctx: Context, info: NotificationInfo, contentIntent: PendingIntent?) {
        NoticeSource.save(ctx, info)
        if (contentIntent != null) contentIntents[info.logicId] = contentIntent
        ArrayList(listeners).forEach { it.onNoticeUpdated(info) }
    }

    fun getContentIntent(info: NotificationInfo): PendingIntent? = contentIntents[info.logicId]

    fun removeNotice(info: NotificationInfo) {
        NoticeSource.delete(info)
        contentIntents.remove(info.logicId)
        ArrayList(listeners).forEach {
            it.onNoticeDismissed(info)
            it.onNoticeUpdated(info)
        }
    }

    fun clearAll() {
        NoticeSource.deleteAll()
        contentIntents.clear()
        ArrayList(listeners).forEach { it.onNoticesRefreshed() }
    }

    companion object {
        @get:JvmName("instanceValue")
        private val instance: NoticeManager by lazy { NoticeManager() }

        @JvmStatic
        fun getInstance(): NoticeManager = instance
    }
}
