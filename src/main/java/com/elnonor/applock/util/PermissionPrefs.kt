/*
 * Stores boolean flags per ID in preferences "lock_per_pref" under "permission_<id>", for example
 * id 3 under "permission_3". setPermission writes true unless told otherwise; an unset ID reads as
 * false.
 */
package com.elnonor.applock.util

import android.content.Context
import androidx.core.content.edit

object PermissionPrefs {
    fun setPermission(ctx: Context, id: Int, value: Boolean = true) {
        val key = "permission_$id"
        val spf = ctx.getSharedPreferences("lock_per_pref", Context.MODE_PRIVATE)
        spf.edit { putBoolean(key, value) }
    }

    fun hasPermission(ctx: Context, id: Int): Boolean {
        val key = "permission_$id"
        val spf = ctx.getSharedPreferences("lock_per_pref", Context.MODE_PRIVATE)
        return spf.getBoolean(key, false)
    }
}
