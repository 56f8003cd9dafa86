package com.elnonor.applock.util

import app.android.common.utils.getDigest

import java.io.File

fun File.equalsFile(other: File): Boolean {
    val len1 = this.length()
    val len2 = other.length()
    // Empty files never count as equal.
    if (len1 == 0L || len2 == 0L) {
        return false
    }
    try {
        // The digests are computed only after existence and length checks pass, because && stops
        // at the first false.
        return this.exists() && other.exists() && len1 == len2 && getDigest(this) == getDigest(
            other
        )
    } catch (e: Throwable) {
    }

    return false
}

/**
 * A file with no parent gives false.
 */
fun File.parentExists(): Boolean = parentFile?.exists() == true
