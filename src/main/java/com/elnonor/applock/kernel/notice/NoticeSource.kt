package com.elnonor.applock.kernel.notice

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import app.device.DisplayUtils
import com.elnonor.applock.kernel.data.LockDB
import image.cache.BitmapSaver
import java.io.File

/**
 * Reads and writes the notices table of LockDB.
 */
object NoticeSource {
    private const val TABLE = "notices"

    fun iconDir(ctx: Context): File = File(ctx.filesDir, "notice_icons")

    /** Stores the notice and its app icon; returns the row id, -1 when nothing was written. */
    fun save(ctx: Context, info: NotificationInfo): Long {
        info.iconName = info.packageName + ".png"
        val icon = File(iconDir(ctx), info.iconName)
        if (!icon.exists()) {
            iconDir(ctx).mkdirs()
            val bitmap = DisplayUtils.getAppIconBitmap(ctx, info.packageName)
            if (bitmap != null) BitmapSaver.saveBitmap(icon.absolutePath, bitmap, 100, Bitmap.CompressFormat.PNG)
        }
        val db = LockDB.getInstance().openWritable() ?: return -1L
        val v = ContentValues()
        v.put("logicId", info.logicId)
        v.put("notificationId", info.notificationId)
        v.put("packageName", info.packageName)
        v.put("postTime", info.postTime.toString())
        v.put("title", info.title)
        v.put("content", info.message)
        v.put("iconName", info.iconName)
        info.id = db.insert(TABLE, null, v)
        return info.id
    }

    /** Newest first; empty when the database cannot be opened. */
    fun getAll(): MutableList<NotificationInfo> {
        val out = ArrayList<NotificationInfo>()
        val db = LockDB.getInstance().openReadable() ?: return out
        val c: Cursor? = db.query(TABLE, null, null, null, null, null, "_id DESC")
        while (c != null && c.moveToNext()) out.add(fromCursor(c))
        c?.close()
        return out
    }

    fun count(): Int = getAll().size

    fun delete(info: NotificationInfo) {
        LockDB.getInstance().openWritable()?.delete(TABLE, "_id = ?", arrayOf(info.id.toString()))
    }

    fun deleteAll() {
        LockDB.getInstance().openWritable()?.delete(TABLE, null, null)
    }

    private fun fromCursor(c: Cursor): NotificationInfo {
        val info = NotificationInfo()
        info.id = c.getLong(c.getColumnIndexOrThrow("_id"))
        info.logicId = c.getString(c.getColumnIndexOrThrow("logicId")) ?: ""
        info.notificationId = c.getInt(c.getColumnIndexOrThrow("notificationId"))
        info.packageName = c.getString(c.getColumnIndexOrThrow("packageName")) ?: ""
        info.postTime = c.getString(c.getColumnIndexOrThrow("postTime"))?.toLongOrNull() ?: 0L
        info.title = c.getString(c.getColumnIndexOrThrow("title")) ?: ""
        info.message = c.getString(c.getColumnIndexOrThrow("content")) ?: ""
        info.iconName = c.getString(c.getColumnIndexOrThrow("iconName")) ?: ""
        return info
    }
}
