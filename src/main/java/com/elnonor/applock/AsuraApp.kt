package com.elnonor.applock

import android.content.Context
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
    }

    /** Same store as putTemp: the value is handed over once. */
    fun putValue(key: String, value: Any) = putTemp(key, value)

    fun getValue(key: String): Any? = takeTemp(key)

    fun putExtra(key: String, value: Any) = putTemp(key, value)

    fun getExtra(key: String): Any? = takeTemp(key)

    /** Leaving the main page: the lock service locks the next protected app again. */
    fun resetLockPending() {
        com.elnonor.applock.service.LbService.getInstance()?.markUnlockPending()
    }
}
