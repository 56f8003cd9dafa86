package app.android.extensions

import android.database.sqlite.SQLiteDatabase

/**
 * Ends the current transaction and prints, rather than throws, any failure.
 */
internal fun SQLiteDatabase.endTransactionSafe() {
    runCatching {
        endTransaction()
    }.onFailure {
        it.printStackTrace()
    }
}
