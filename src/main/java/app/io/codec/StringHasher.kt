package app.io.codec

import java.security.MessageDigest

/**
 * SHA-256 hex digests of strings; null when the digest cannot be computed.
 */
object StringHasher {

    fun hash(text: String): String? {
        return try {
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        } catch (e: Throwable) {
            null
        }
    }

    /** The unsalted hash used for the default password; equal to [hash]. */
    fun hashDefault(text: String): String? = hash(text)

    fun hashWithSalt(text: String, salt: String): String? = hash(salt + text)
}
