/*
 * Creates a file's missing parent directories. A file with no parent path, or whose parent already
 * exists, is left alone, and a mkdirs failure is ignored.
 */
package app.android.extensions

import java.io.File

fun File.mkdirsParent() {
    val pdir = parentFile
    if (pdir != null && !pdir.exists()) {
        parentFile?.mkdirs()
    }
}

object FileUtils {
    fun mkdirsParent(file: File) = file.mkdirsParent()
}
