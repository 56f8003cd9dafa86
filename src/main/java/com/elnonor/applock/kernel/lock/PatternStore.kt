/*
 * Stores and checks a lock pattern as a Base64-encoded SHA-1 digest of its cell codes, kept in
 * LockPrefs. save and matches both go through hash, so the stored and the entered pattern are
 * encoded the same way.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.util.Base64
import com.elnonor.applock.util.LockPrefs
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays

object PatternStore {
    fun matches(ctx: Context, pattern: List<IntPair>): Boolean {
        val storedB64 = LockPrefs.getPatternPassword(ctx)
        // An empty stored value never matches, so no pattern passes before one has been saved.
        val matched = storedB64.length != 0 && Arrays.equals(Base64.decode(storedB64, 0), hash(pattern))
        return matched
    }

    fun verify(ctx: Context, pattern: List<IntPair>): Boolean = matches(ctx, pattern)

    fun save(ctx: Context, pattern: List<IntPair>) {
        val digest = hash(pattern)
        val encodedPwd = Base64.encodeToString(digest, 0)
        LockPrefs.setPatternPassword(ctx, encodedPwd)
    }

    fun hash(pattern: List<IntPair>): ByteArray {
        var result: ByteArray
        val bytes = ByteArray(pattern.size)
        for (i in bytes.indices) {
            // Each pair becomes first*3+second; for example, (1,2) gives byte 5, so both the cells
            // and their order affect the digest.
            bytes[i] = (pattern[i].first * 3 + pattern[i].second).toByte()
        }
        // Without SHA-1 the raw cell bytes are used as they are
        result = try {
            MessageDigest.getInstance("SHA-1").digest(bytes)
        } catch (e: NoSuchAlgorithmException) {
            bytes
        }
        return result
    }
}
