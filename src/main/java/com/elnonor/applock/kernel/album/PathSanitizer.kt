package com.elnonor.applock.kernel.album

/**
 * Makes a name safe as one path segment: separators and characters that file systems refuse
 * become "_", so "a/b" stays one folder "a_b".
 */
object PathSanitizer {
    private val UNSAFE = Regex("[\\\\/:*?\"<>|\\u0000]")

    fun sanitize(name: String): String {
        return name.replace(UNSAFE, "_")
    }
}
