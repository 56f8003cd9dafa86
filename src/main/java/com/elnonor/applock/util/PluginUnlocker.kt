/*
 * Gates unlock requests on two conditions: a boolean flag in
 * "com.elnonor.applock.plugins.plugin_spf_name" and the package "com.elnonor.applock" being
 * installed. isPluginEnabled clears a set flag once that package no longer resolves. requestUnlock
 * then starts the package's ACTION_PLUGIN_UNLOCK_APP activity for a result with request code 7654,
 * and isUnlockResult reads the outcome.
 */
package com.elnonor.applock.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.edit
import androidx.fragment.app.Fragment

object PluginUnlocker {
    /**
     * True only when the package "com.elnonor.applock" resolves; a lookup failure counts as not
     * installed.
     */
    private fun isAppInstalled(context: Context): Boolean {
        var bool = false
        try {
            if (context.packageManager.getPackageInfo("com.elnonor.applock", 0) != null) {
                bool = true
            }
        } catch (e: Exception) {
        }
        return bool
    }

    /**
     * The flag is written only while the package is installed; otherwise the call does nothing.
     */
    fun setPluginFlag(ctx: Context, key: String, b: Boolean) {
        if (isAppInstalled(ctx)) {
            ctx.getSharedPreferences("com.elnonor.applock.plugins.plugin_spf_name", Context.MODE_PRIVATE).edit { putBoolean(key, b) }
        }
    }

    fun isPluginEnabled(context: Context, str: String): Boolean {
        val pref = context.getSharedPreferences("com.elnonor.applock.plugins.plugin_spf_name", Context.MODE_PRIVATE)
        val result = pref.getBoolean(str, false)
        if (!result) {
            return false
        }
        return if (isAppInstalled(context)) {
            true
        } else {
            pref.edit { putBoolean(str, false) }
            false
        }
    }

    fun requestUnlock(activity: Activity, extras: Bundle?, str: String): Int {
        return tryRequestUnlock(activity, null, extras, str)
    }

    /**
     * Returns a status code: 5 if the flag is off, 2 if the package is missing, 1 if starting the
     * activity threw, 0 once it started. For example, flag on, package present and a throwing
     * start give 1. requestUnlock always passes a null fragment, so the activity receives the
     * result.
     */
    private fun tryRequestUnlock(activity: Activity, fragment: Fragment?, extras: Bundle?, str: String): Int {
        var status: Int
        if (!isPluginEnabled(activity, str)) {
            status = 5
        } else {
            status = checkPluginStatus(activity)
            if (status == 0) {
                status = 1
                try {
                    val intent = Intent("com.elnonor.applock.plugins.ACTION_PLUGIN_UNLOCK_APP")
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                    intent.putExtra("extra_unlock_app", "com.elnonor.applock.plugins.ACTION_PLUGIN_UNLOCK_APP")
                    intent.putExtra("extra_package_name", activity.packageName)
                    intent.setPackage("com.elnonor.applock")
                    if (extras != null) {
                        intent.putExtras(extras)
                    }

                    fragment?.startActivityForResult(intent, 7654)
                        ?: activity.startActivityForResult(intent, 7654)
                    status = 0

                } catch (e: Exception) {

                }
            }
        }
        return status
    }

    private fun checkPluginStatus(context: Context): Int {
        return if (!isAppInstalled(context)) 2 else 0
    }

    /**
     * True for every request code other than 7654, so any result can be passed through; for 7654
     * it is true only with RESULT_OK.
     */
    fun isUnlockResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        return requestCode != 7654 || (requestCode == 7654 && resultCode == Activity.RESULT_OK)
    }
}
