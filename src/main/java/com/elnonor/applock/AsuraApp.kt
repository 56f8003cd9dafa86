package com.elnonor.applock

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.elnonor.applock.kernel.album.MediaStorage
import org.nortatec.special.base.sipuli.BaseApplication

/**
 * The application: the one place callers reach for the app context, and the one-shot handoff
 * store (putTemp/takeTemp of BaseApplication) that screens use to pass objects too large or too
 * live for an Intent.
 */
class AsuraApp : BaseApplication() {

    companion object {
        private lateinit var app0: AsuraApp

        @JvmStatic
        fun getContext(): Context = app0

        @JvmStatic
        fun getInstance(): AsuraApp = app0

        @JvmStatic
        fun instance(): AsuraApp = app0

        @JvmStatic
        fun get(): AsuraApp = app0

        val instance: AsuraApp
            @JvmName("instanceProperty") get() = app0

        val app: AsuraApp
            get() = app0
    }

    override fun onCreate() {
        super.onCreate()
        app0 = this
        com.elnonor.applock.util.FlagStore.runUpgradeCheck(this)
        com.elnonor.applock.kernel.AppRuntime.instance.start(this)
    }

    /** Same store as putTemp: the value is handed over once. */
    fun putValue(key: String, value: Any) = putTemp(key, value)

    fun getValue(key: String): Any? = takeTemp(key)

    fun putExtra(key: String, value: Any) = putTemp(key, value)

    fun getExtra(key: String): Any? = takeTemp(key)

    private var hiddenPath = ""

    /** The vault folder, looked up once through MediaStorage.getBestFolderPath. */
    fun getHiddenPath(): String {
        if (hiddenPath.isEmpty()) hiddenPath = MediaStorage.getBestFolderPath()
        return hiddenPath
    }

    /** Set to have the main app list skip its next resume check once. */
    var skipNextResumeCheck = false

    /** The vault folder LbService watches; its removal raises the alert notification. */
    fun dataPath(): String = getHiddenPath()

    /** From API 23 package-installer windows over an app are runtime-permission dialogs, which LbService skips. */
    fun isSkippable(): Boolean = Build.VERSION.SDK_INT >= 23

    /** False while the system reports low memory, when LbService saves its state instead of (re)starting its guard. */
    fun isSystemSafe(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return true
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return !info.lowMemory
    }

    /** Leaving the main page: the lock service locks the next protected app again. */
    fun resetLockPending() {
        com.elnonor.applock.service.LbService.getInstance()?.markUnlockPending()
    }
}
