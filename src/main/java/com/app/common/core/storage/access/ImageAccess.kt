package com.app.common.core.storage.access

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Remembers the storage tree Uri the user granted (ACTION_OPEN_DOCUMENT_TREE) and tells whether it is still granted. */
object ImageAccess {
    private const val PREFS = "image_access"
    private const val KEY_TREE = "tree_uri"

    fun setPath(ctx: Context, uri: Uri?) {
        if (uri == null) return
        try {
            ctx.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TREE, uri.toString()).apply()
    }

    fun hasAccess(ctx: Context): Boolean {
        val tree = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TREE, null) ?: return false
        return ctx.contentResolver.persistedUriPermissions.any {
            it.uri.toString() == tree && it.isReadPermission && it.isWritePermission
        }
    }
}
