package com.elnonor.applock.kernel.album

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.elnonor.applock.AsuraApp
import java.io.File

/**
 * The vault's `medias` table (read by AlbumDB and MediaDao). The database file lies in the hidden
 * folder itself, as the marker file that MediaStorage looks for, so it travels with the hidden
 * files.
 */
class DatabaseHelper(ctx: Context) : SQLiteOpenHelper(ctx, getDatabaseFile().absolutePath, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS medias (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_type TEXT, album TEXT, from_path TEXT, dest_path TEXT, thumb_path TEXT, file_name TEXT, file_ext TEXT, timestamp INTEGER, rotation INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private const val DATABASE_NAME = "60e8179809b41dd8"

        fun getDatabaseFile(): File {
            val file = File(AsuraApp.get().getHiddenPath(), DATABASE_NAME)
            file.parentFile?.mkdirs()
            return file
        }

        fun deleteDatabase(ctx: Context) {
            SQLiteDatabase.deleteDatabase(getDatabaseFile())
        }

        /**
         * Writes pending changes back into the database file, so the file in the hidden folder is
         * whole after each batch.
         */
        fun refresh(ctx: Context) {
            AlbumDB.instance.checkpointWal()
        }

        fun rebuild(ctx: Context) {
            refresh(ctx)
        }
    }
}
