/*
 * Compares two files by length and then by MD5 digest, and checks whether a parent directory
 * exists. getDigest streams the file in 8 KB chunks.
 */
package com.elnonor.applock.util

import java.io.File
import java.security.MessageDigest

fun File.equalsFile(other: File): Boolean {
    val len1 = this.length()
    val len2 = other.length()
    // length() reports 0 for missing files, so empty or missing files never count as equal, not
    // even to each other.
    if (len1 == 0L || len2 == 0L) {
        return false
    }
    try {
        return this.exists() && other.exists() && len1 == len2 && getDigest(this) == getDigest(
            other
        )
    } catch (e: Throwable) {
    }

    return false
}

fun File.parentExists(): Boolean = parentFile?.exists() == true

/**
 * MD5 hex digest of the file's bytes.
 */
fun getDigest(file: File): String {
    val md = MessageDigest.getInstance("MD5")
    file.inputStream().use { input ->
        val buffer = ByteArray(8192)
        var read = input.read(buffer)
        while (read > 0) {
            md.update(buffer, 0, read)
            read = input.read(buffer)
        }
    }
    // Each digest byte becomes two lowercase hex digits, giving a 32-character string.
    return md.digest().joinToString("") { "%02x".format(it) }
}
