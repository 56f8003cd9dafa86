/*
 * tryCatch runs a block and drops any Throwable silently, including Errors. getSimpleNameSafe
 * returns the runtime class's simple name, or an empty string if that lookup throws.
 */
package app.android.extensions

fun Any.tryCatch(block: () -> Unit) {
    try { block() } catch (t: Throwable) {}
}

fun Any.getSimpleNameSafe(): String {
    return try {
        this::class.java.simpleName
    } catch (t: Throwable) {
        ""
    }
}

object ObjectUtils {
    fun tryCatch(any: Any, block: () -> Unit) = any.tryCatch(block)
}
