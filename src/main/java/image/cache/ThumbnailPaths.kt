/*
 * Maps an image path to a .thumb directory beside its parent folder, e.g. "/a/b/c.jpg" gives
 * "/a/.thumb/c.jpg"; empty input or fewer than two parent levels give an empty string.
 */
package image.cache

import java.io.File

object ThumbnailPaths {
    fun getThumbPath(path: String): String {
        try {
            if(path.isEmpty())
                return ""

            val dir = File(path)

            dir.parentFile?.parentFile?.let { parentFile ->
                return "${parentFile.absolutePath}${File.separator}.thumb${File.separator}${dir.name}"
            }

            return ""

        } catch (e: Throwable) {
            e.printStackTrace()
            return ""
        }
    }
}
