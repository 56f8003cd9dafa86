/*
 * Singleton layer over the SQLite database from LockDatabaseHelper, with three tables: a 'lock'
 * table of the packages locked right now, each with a type; a 'scenes' table of named profiles;
 * and a 'locks' table linking scene ids (sid) to packages and types. applyScene copies a scene's
 * 'locks' rows into 'lock' and moves two special packages into SettingsStore flags. Scene id -1 is
 * the default profile, and syncDefaultLocks saves the current 'lock' contents under sid -2.
 * Editing or deleting a scene also rewrites the matching 'code' values in 'alarms' and
 * 'locations'. Methods open the database on each call through openReadable or openWritable, and
 * most of them swallow failures and return an empty list, false or -1.
 */
package com.elnonor.applock.kernel.data

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.android.extensions.endTransactionSafe
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.R
import com.elnonor.applock.util.SettingsStore

/**
 * The only instance comes from the companion's lazy property through get() or getInstance().
 */
class LockDB private constructor() {
    /**
     * Built on first use from the application context, so nothing touches the database until a
     * method needs it.
     */
    private val helper: LockDatabaseHelper by lazy { LockDatabaseHelper(AsuraApp.getContext()) }


    /**
     * True only when a writable database opens and reading its version does not throw; any
     * exception gives false.
     */
    val isReady: Boolean
        get() {
            var ready = false
            try {
                val db = openWritable()
                if (db != null) {
                    db.version
                    ready = true
                }
            } catch (e: Throwable) {
            }
            return ready
        }



    /**
     * Returns the pname of every row in 'lock', the locks applied right now, in cursor order; an
     * error part-way through keeps the names read so far.
     */
    @SuppressLint("Recycle")
    fun listPackages(): ArrayList<String> {
        val list = ArrayList<String>()
        openReadable()?.let {
            var cursor =
                it.query("lock", Array(1, { "pname" }), null, null, null, null, null)
            cursor?.run {
                try {
                    while (cursor.moveToNext()) {
                        list.add(cursor.getString(0))
                    }
                } catch (e: Throwable) {
                }
                close()
            }
        }
        return list
    }

    /**
     * Both openers turn any failure from the helper into null, so callers use ?. and skip the work
     * instead of crashing.
     */
    fun openReadable(): SQLiteDatabase? =
        try {
            helper.readableDatabase
        } catch (e: Throwable) {
            null
        }


    fun openWritable(): SQLiteDatabase? =
        try {
            helper.writableDatabase
        } catch (e: Throwable) {
            null
        }


    /**
     * Negative ids, such as -1 for the default profile, count as present without a query; any
     * other id is true only if 'scenes' has a row with that _id, and false on any error.
     */
    fun hasScene(id: Long): Boolean {
        if (id < 0) return true
        var has = false
        openReadable()?.let { sqldb ->
            try {
                var cursor = sqldb.query(
                    "scenes", null, "_id = ?", Array(1) { "$id" },
                    null, null, null
                )
                cursor?.use { has = it.count > 0 }
            } catch (e: Throwable) {
            }
        }
        return has
    }



    /**
     * Collects pname (index 1 of _id, pname, type) from every 'locks' row whose sid equals id; the
     * Long id is joined straight into the selection text.
     */
    @SuppressLint("Recycle")
    fun listPackagesForScene(id: Long): ArrayList<String> {
        val locks = ArrayList<String>()
        val query = openReadable()?.query("locks", arrayOf("_id", "pname", "type"), "sid=" + id, null, null, null, null)
        if (query != null) {
            while (query.moveToNext()) {
                locks.add(query.getString(1))
            }
            query.close()
        }
        return locks
    }



    /**
     * Inserts one row into the active 'lock' table; type 0 is an ordinary lock and applyScene
     * treats any other type as a decoy. Nothing here checks for an existing row for pkg.
     */
    fun addLock(pkg: String, type: Int) {
        val db = openWritable()
        if (db != null) {
            val args = ContentValues()
            args.put("pname", pkg)
            args.put("type", type)
            db.insert("lock", null, args)
        }
    }



    /**
     * syncDefaultLocks calls this with -2 to drop the old snapshot before writing a new one.
     */
    fun deleteLocksForScene(id: Long) {
        openWritable()?.delete("locks", "sid=" + id, null)
    }



    /**
     * Each addLock call opens the writable database from the same helper, so its inserts run
     * inside this transaction. The transaction is marked successful only after the whole loop, so
     * an exception leaves it unmarked.
     */
    fun addLocks(pkgs: ArrayList<String>, type: Int) {
        var db = openWritable()
        if (db != null) {
            db.beginTransaction()
            try {
                for (p in pkgs) {
                    addLock(p, type)
                }
                db.setTransactionSuccessful()
            } catch (e: Throwable) {
            }
            db.endTransactionSafe()
        }
    }



    /**
     * Snapshots the current 'lock' table into scene -2's 'locks' rows: the old -2 rows are deleted
     * first, then each non-empty pname is mapped to its type. The read assumes pname and type are
     * the second and third columns of 'lock'.
     */
    @SuppressLint("Recycle")
    fun syncDefaultLocks(ctx: Context) {
        val oldlocks = HashMap<String, Int>()
        deleteLocksForScene(-2)
        openReadable()?.rawQuery("select * from lock", null)?.let { query ->
            try {
                while (query.moveToNext()) {
                    val pkg: String = query.getString(1)
                    // A later row for the same package overwrites an earlier one in the map, so
                    // each package gets a single -2 row.
                    if (pkg.isNotEmpty()) {
                        oldlocks.put(pkg, query.getInt(2))
                    }
                }
                // The call and app-info locks live in SettingsStore rather than in 'lock', so they
                // are added here as type 0 entries, the reverse of how applyScene moves them out.
                if (SettingsStore.isCallLocked(ctx)) {
                    oldlocks.put("com.android.phone", 0)
                }
                if (SettingsStore.isAppInfoLocked(ctx)) {
                    oldlocks.put("com.elnonor.syslock.appdetail", 0)
                }
                replaceLocksForScene(-2, oldlocks)
            } catch (ex: Throwable) {
                ex.printStackTrace()
            } finally {
                query.close()
            }
        }
    }



    /**
     * Deletes the 'lock' rows matching each argument, one statement per package and outside a
     * transaction, so a failure keeps the deletions already made.
     */
    fun removeLocks(vararg pkgs: String) {
        var db = openWritable()
        if (db != null) {
            try {
                pkgs.forEach { pkg: String ->
                    db.delete("lock", "pname=?", arrayOf(pkg))
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Empties the whole 'lock' table and ignores errors; applyScene calls it before inserting the
     * new scene's locks.
     */
    fun clearLocks(ctx: Context) {
        var db = openWritable()
        if (db != null) {
            try {
                db.delete("lock", null, null)
            } catch (e: Throwable) {
            }
        }
    }



    /**
     * Only inserts: each map entry becomes a 'locks' row (sid, pname, type) inside one
     * transaction. A caller that wants a true replacement deletes the scene's rows first, as
     * syncDefaultLocks does.
     */
    fun replaceLocksForScene(id: Long, maps: HashMap<String, Int>) {
        var db = openWritable()
        if (db != null) {
            db.beginTransaction()
            try {
                for (key in maps.keys) {
                    val c = maps.get(key)
                    val args = ContentValues()
                    args.put("sid", id)
                    args.put("pname", key)
                    args.put("type", c)
                    db.insert("locks", null, args)
                }
                db.setTransactionSuccessful()
            } catch (e: Throwable) {
            }
            db.endTransactionSafe()
        }
    }

    /**
     * Reads _id and name by column name. When the cursor has a third column (the joined pname),
     * that value plus a comma starts packageText, so 'com.a' becomes 'com.a,'.
     */
    private fun readScene(query: Cursor): Scene {
        val result = Scene()
        result.id = query.getLong(query.getColumnIndex("_id"))
        result.name = query.getString(query.getColumnIndex("name"))
        if (query.columnCount > 2) {
            result.packageText = query.getString(2) + ","
        }
        return result
    }

    /**
     * With scene true, returns _id and name once per scene. Otherwise it left-joins 'locks',
     * giving one row per locked package, or a single row with a null pname for a scene with no
     * locks. The caller owns the cursor and closes it.
     */
    @SuppressLint("Recycle")
    fun queryScenes(scene: Boolean): Cursor? {
        val args = arrayOf("_id", "name")
        return openReadable()?.run {
            if (scene) {
                query("scenes", args, null, null, null, null, null)
            } else {
                rawQuery("select s._id,s.name,l.pname from scenes as s left outer JOIN locks as l on l.sid=s._id", null)
            }
        }
    }

    /**
     * Groups rows by scene id in scenesMap. It then returns the default profile first, followed by
     * the stored scenes sorted by id; if no cursor can be obtained, the list is empty and has no
     * default entry either.
     */
    @SuppressLint("Recycle")
    fun listScenes(ctx: Context, scene: Boolean): List<Scene> {
        val scenes = ArrayList<Scene>()
        val cursor = queryScenes(scene)
        if (cursor != null) {
            val scenesMap = HashMap<Int, Scene>()
            try {
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(0)
                    if (scene) {
                        scenesMap[id] = readScene(cursor)
                    } else {
                        // In joined mode a null pname skips the row, so scenes without locks, or
                        // whose only packages are filtered out below, are missing from the result.
                        val pkg: String = cursor.getString(2) ?: continue
                        if (AppLister.isSelectablePackage(ctx, pkg) && pkg != "com.android.phone") {
                            // packageText is a list where each name ends with a comma, and the
                            // 'pkg,' check keeps names from repeating: rows com.a, com.b, com.a
                            // for one scene give 'com.a,com.b,'.
                            if (scenesMap.containsKey(id)) {
                                val existing = scenesMap.get(id)
                                if (existing != null && !existing.packageText.contains("$pkg,")) {
                                    existing.packageText = existing.packageText + "$pkg,"
                                }
                            } else {
                                scenesMap[id] = readScene(cursor)
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
            cursor.close()
            // The default entry is built here with id -1 and a name from resources; it is not read
            // from the database.
            Scene().run { id = -1.toLong(); name = ctx.getString(R.string.default_profile); this }.let { scenes.add(it) }
            // HashMap order is arbitrary, so the scenes are sorted by id before they are added
            // after the default.
            ArrayList<Scene>().apply { addAll(scenesMap.values); sortWith(compareBy { it.id }) }.run { scenes.addAll(this) }
        }
        return scenes
    }

    /**
     * Returns the row id from insert, which is -1 when the insert fails, and -1 too when the
     * database cannot be opened.
     */
    fun addScene(name: String): Long {
        return openWritable()?.run {
            val values = ContentValues()
            values.put("name", name)
            insert("scenes", null, values)
        } ?: -1
    }

    /**
     * updateScene already rewrites the alarm and location codes and stores the name, and then the
     * name is written a second time with the same values.
     */
    fun renameScene(id: Long, name: String) {
        openWritable()?.run {
            val values = ContentValues()
            values.put("name", name)
            updateScene(Scene(id, name))
            update("scenes", values, "_id=$id", null)
        }
    }

    /**
     * Before deleting, every alarm or location whose code starts with 'scene:<id>|' has its code
     * set to 'start', so those triggers no longer name the removed scene. Returns the number of
     * scene rows deleted, or -1 when the database cannot be opened.
     */
    fun deleteScene(id: Long): Int {
        return openWritable()?.run {
            val sql = "code like 'scene:$id|%'"
            val values = ContentValues()
            values.put("code", "start")
            update("alarms", values, sql, null)
            update("locations", values, sql, null)
            delete("scenes", "_id=$id", null)
        } ?: -1
    }

    /**
     * Alarms and locations use the same 'scene:<id>|' code prefix, so both are rewritten to
     * AppLister.sceneKey(scene) with one selection before the scene's name is stored.
     */
    fun updateScene(scene: Scene) {
        openWritable()?.run {
            val code: String = AppLister.sceneKey(scene)
            val alarmLoc = "code like 'scene:${scene.id}|%'"
            ContentValues().run {
                put("code", code)
                update("alarms", this, alarmLoc, null)
                update("locations", this, alarmLoc, null)
            }
            ContentValues().run {
                put("name", scene.name)
                update("scenes", this, "_id=${scene.id}", null)
            }
        }
    }

    /**
     * Rebuilds 'lock' for a profile. For -1 it snapshots the current locks into scene -2, turns
     * both special flags off and empties 'lock'. For any other id it reads the scene's rows,
     * clears 'lock' and inserts decoys and locks. On success it stores id with setEnableMode; it
     * returns false when the rows cannot be read or applying throws.
     */
    fun applyScene(ctx: Context, id: Long): Boolean {
        SettingsStore.updateProtectTag(ctx, true)
        if (id == -1.toLong()) {
            syncDefaultLocks(ctx)
            SettingsStore.setCallLocked(ctx, false)
            SettingsStore.setAppInfoLocked(ctx, false)
            clearLocks(ctx)
            SettingsStore.setEnableMode(ctx, id)
            return true
        } else {
            openReadable()?.run {
                val cursor = query("locks", arrayOf("pname", "type"), "sid=" + id, null, null, null, null)
                if (cursor != null) {
                    try {
                        val locks = ArrayList<String>()
                        val decoys = ArrayList<String>()
                        while (cursor.moveToNext()) {
                            val t = cursor.getInt(1)
                            val p = cursor.getString(0)
                            // Any non-zero type counts as a decoy and is inserted again with type
                            // 1. For example, rows (com.a,0), (com.b,2) and (com.android.phone,0)
                            // give 'lock' rows com.b/1 and com.a/0, with the call lock flag on.
                            if (t != 0) {
                                decoys.add(p)
                            } else {
                                locks.add(p)
                            }
                        }
                        // The two special packages become SettingsStore flags and are removed from
                        // the list, so they never get 'lock' rows.
                        SettingsStore.setCallLocked(ctx, locks.contains("com.android.phone"))
                        locks.remove("com.android.phone")
                        SettingsStore.setAppInfoLocked(ctx, locks.contains("com.elnonor.syslock.appdetail"))
                        locks.remove("com.elnonor.syslock.appdetail")
                        // Clearing comes only after the cursor has been read in full, so a read
                        // failure leaves the old 'lock' contents in place.
                        clearLocks(ctx)
                        if (!decoys.isEmpty()) {
                            addLocks(decoys, 1)
                        }
                        if (!locks.isEmpty()) {
                            addLocks(locks, 0)
                        }
                        SettingsStore.setEnableMode(ctx, id)
                    } catch (ex: Throwable) {
                        try {
                            ex.printStackTrace()
                        } finally {
                            cursor.close()
                        }
                        return false
                    }
                    cursor.close()
                    return true
                }
            }
            return false
        }
    }

    /**
     * Both accessors return the same lazily created instance. The JvmName on the private
     * property's getter stops its generated name from clashing with getInstance().
     */
    companion object {

        /**获取LockDB实例对象*/
        @get:JvmName("instanceValue")
        private val instance: LockDB by lazy { LockDB() }

        /**获取LockDB实例*/
        @JvmStatic
        fun get(): LockDB = instance

        @JvmStatic
        fun getInstance(): LockDB = instance


    }
}
