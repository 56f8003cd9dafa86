/*
 * Creates and upgrades the SQLite schema for lock data, scenes, schedules, locations, notices and
 * records. onCreate and onUpgrade both run their statements inside one transaction. If any
 * statement throws, the error is printed and the transaction ends without success, so none of its
 * changes persist. createExtraTables runs on both paths, so those tables also appear in databases
 * created before they existed.
 */
package com.elnonor.applock.kernel.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.android.extensions.endTransactionSafe

/**
 * The schema version is 1, so onUpgrade runs only after this number is raised.
 */
class LockDatabaseHelper(ctx: Context) : SQLiteOpenHelper(ctx, "quny_vlock.db", null, 1) {

    companion object {
        /**
         * The index statements have no IF NOT EXISTS, so they belong only to onCreate, which runs
         * on a fresh database.
         */
        private val createStatements: Array<String> = arrayOf(
            "CREATE TABLE IF NOT EXISTS lock (_id INTEGER PRIMARY KEY, pname TEXT, type INTEGER)",
            "CREATE TABLE IF NOT EXISTS scenes (_id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE IF NOT EXISTS locks (_id INTEGER PRIMARY KEY,sid INTEGER, pname TEXT, type INTEGER,FOREIGN KEY(sid) REFERENCES scenes(_id))",
            "CREATE TABLE IF NOT EXISTS alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER, daysofweek INTEGER, alarmtime INTEGER, enabled INTEGER, label TEXT, code TEXT)",
            "CREATE TABLE IF NOT EXISTS locations (_id INTEGER PRIMARY KEY,wifi TEXT, enabled INTEGER, label TEXT, code TEXT,out_code TEXT)",
            "create index idxScenesId on scenes(_id);",
            "create index idxLocksSid on locks(sid);"
        )
        // Statements per upgrade step, indexed by (oldVersion - 1)
        private val upgradeStatements: Array<Array<String>> = arrayOf(arrayOf(""))
    }

    /**
     * Every statement uses IF NOT EXISTS, so it can run again on an existing database without
     * error.
     */
    private fun createExtraTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS notices (_id INTEGER PRIMARY KEY AUTOINCREMENT,logicId TEXT, notificationId INTEGER, packageName TEXT, postTime TEXT,title TEXT,content TEXT,iconName TEXT,ledARGB INTEGER,ledOnMS INTEGER,ledOffMS INTEGER, jsonData TEXT,jsonContentIntent TEXT);")
        db.execSQL("CREATE TABLE IF NOT EXISTS intruder_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,path TEXT,time TEXT,pkg TEXT,check1 INTEGER,append TEXT);")
        db.execSQL("CREATE TABLE IF NOT EXISTS app_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,pkg TEXT,date1 TEXT,count INTEGER,isAlertLock INTEGER,append TEXT);")
        db.execSQL("CREATE TABLE IF NOT EXISTS lock_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,pkg TEXT,date1 TEXT,count INTEGER,append TEXT);")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            createExtraTables(db)
            createStatements.forEach { db.execSQL(it) }
            db.setTransactionSuccessful()
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            db.endTransactionSafe()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.beginTransaction()
        try {
            createExtraTables(db)
            // Each step i uses entry i - 1; for example, upgrading from 1 to 2 runs entry 0. A
            // raised version without a matching entry throws, and the whole upgrade is rolled
            // back.
            for (i in oldVersion until newVersion) {
                upgradeStatements[i - 1].forEach { db.execSQL(it) }
            }
            db.setTransactionSuccessful()
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            db.endTransactionSafe()
        }
    }
}
