/*
 * Closes a Closeable, printing and discarding any Exception it throws so that close failures do
 * not reach the caller.
 */
package app.android.extensions

import java.io.Closeable

fun Closeable.safeClose() {
    try {
        close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

object CloseableUtils {
    fun closeSafe(closeable: Closeable) = closeable.safeClose()
}
