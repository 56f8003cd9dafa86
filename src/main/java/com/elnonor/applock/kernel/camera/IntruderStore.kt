/*
 * Stores intruder photo records in the intruder_list table of LockDB, one row per photo, matched
 * in updates and deletes by its file path. Each method opens the database itself. When no handle
 * is returned, writes do nothing and reads give an empty list or null. Reads come back newest
 * first by time.
 */
package com.elnonor.applock.kernel.camera

import android.content.ContentValues
import android.database.Cursor
import app.android.extensions.endTransactionSafe
import com.elnonor.applock.kernel.data.LockDB

object IntruderStore {
    private const val TABLE = "intruder_list"

    fun save(intruder: MediaItem) {
        LockDB.getInstance().openWritable()?.insert(TABLE, null, toValues(intruder))
    }

    /**
     * Rows are read before the transaction starts. Every update then runs inside one transaction,
     * so if any update throws, none of them are kept.
     */
    fun setAllChecked(checked: Boolean) {
        val rows = getAll()
        val db = LockDB.getInstance().openWritable() ?: return
        db.beginTransaction()
        try {
            for (r in rows) {
                r.isRead = checked
                // Each statement updates every row that shares this path.
                db.update(TABLE, toValues(r), "path = ?", arrayOf(r.path))
            }
            db.setTransactionSuccessful()
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            db.endTransactionSafe()
        }
    }

    fun getAll(): List<MediaItem> {
        val out = ArrayList<MediaItem>()
        val db = LockDB.getInstance().openReadable() ?: return out
        val c: Cursor? = db.query(TABLE, null, null, null, null, null, "time DESC")
        // A null cursor leaves the list empty instead of throwing.
        while (c != null && c.moveToNext()) out.add(fromCursor(c))
        c?.close()
        return out
    }

    /**
     * Returns the newest record whose check1 is 0, or null when every record is read or the
     * database cannot be opened.
     */
    fun getUnchecked(): MediaItem? {
        val db = LockDB.getInstance().openReadable() ?: return null
        var item: MediaItem? = null
        val c: Cursor? = db.query(TABLE, null, "check1 = ?", arrayOf("0"), null, null, "time DESC")
        if (c != null && c.moveToFirst()) item = fromCursor(c)
        c?.close()
        return item
    }

    fun deleteByPath(path: String) {
        LockDB.getInstance().openWritable()?.delete(TABLE, "path = ?", arrayOf(path))
    }

    fun deleteAll() {
        // Null selection arguments remove every row in the table.
        LockDB.getInstance().openWritable()?.delete(TABLE, null, null)
    }

    /**
     * The package is stored in the pkg column. The flag is stored as 1 or 0 because SQLite
     * has no boolean type.
     */
    private fun toValues(item: MediaItem): ContentValues {
        val v = ContentValues()
        v.put("path", item.path)
        v.put("time", item.time)
        v.put("pkg", item.pkg)
        v.put("check1", if (item.isRead) 1 else 0)
        return v
    }

    /**
     * Column names must match those written by toValues. A nonzero check1 reads as read.
     */
    private fun fromCursor(c: Cursor): MediaItem {
        val item = MediaItem()
        item.path = c.getString(c.getColumnIndex("path"))
        item.pkg = c.getString(c.getColumnIndex("pkg"))
        item.time = c.getLong(c.getColumnIndex("time"))
        item.isRead = c.getInt(c.getColumnIndex("check1")) != 0
        return item
    }
}
