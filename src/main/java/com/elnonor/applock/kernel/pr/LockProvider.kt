/*
 * Answers content queries under the com.elnonor.applock authority. The profiles paths only get MIME
 * types, while the password path reports whether a lock is configured by returning either an empty
 * one-column cursor or null. Inserts, deletes and updates do nothing and return null or 0. Every
 * instance shares one lazily built UriMatcher.
 */
package com.elnonor.applock.kernel.pr

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.elnonor.applock.util.FlagStore
import com.elnonor.applock.util.LockPrefs
import com.elnonor.applock.util.SettingsStore

class LockProvider : ContentProvider() {

    override fun getType(uri: Uri): String? {
        val code = matcher.match(uri)
        return when (code) {
            URI_CODE_1 -> "vnd.android.cursor.dir/vnd.profile"
            URI_CODE_2 -> "vnd.android.cursor.item/vnd.profile"
            else -> null
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // With no attached context there are no preferences to read, so the query yields null.
        val ctx = context ?: return null
        return when (matcher.match(uri)) {
            URI_CODE_3 -> {
                // Nothing is reported until FlagStore.isAgreeToUse is true. After that a cursor
                // comes back if any password or fingerprint unlock is enabled, so callers test for
                // null rather than reading rows.
                if (!FlagStore.isAgreeToUse(ctx)) return null
                if (LockPrefs.hasAnyPassword(ctx) || SettingsStore.isFingerprintEnabled(ctx)) {
                    MatrixCursor(arrayOf("passwd"))
                } else null
            }
            else -> null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun onCreate(): Boolean = true

    companion object {
        private const val URI_CODE_1 = 100
        private const val URI_CODE_2 = 110
        private const val URI_CODE_3 = 120

        private val matcherLazy = lazy {
            UriMatcher(UriMatcher.NO_MATCH).apply {
                addURI("com.elnonor.applock", "profiles", URI_CODE_1)
                addURI("com.elnonor.applock", "profiles/#", URI_CODE_2)
                addURI("com.elnonor.applock", "password", URI_CODE_3)
            }
        }
        private val matcher: UriMatcher get() = matcherLazy.value
    }
}
