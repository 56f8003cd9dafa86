/*
 * Checks whether a path names an existing file with more than zero bytes, printing any exception
 * from the check and returning false for it.
 */
package app.android.extensions

import java.io.File

/** 判断当前路径的文件是否存在且非空，不会抛出异常 */
internal fun String.existFileX(): Boolean {
    // An empty path returns false before any File is built.
    if (isEmpty()) {
        return false
    }

    return runCatching {
        val file = File(this)
        file.exists() && file.length() > 0L
    }.getOrElse {
        it.printStackTrace()
        false
    }
}

fun existFile(path: String) = path.existFileX()
