package app.io

import java.security.SecureRandom

object KeyGenerator {
    private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /** A random key of [length] letters and digits. */
    fun randomKey(length: Int): String {
        val random = SecureRandom()
        val sb = StringBuilder(length)
        for (i in 0 until length) {
            sb.append(CHARS[random.nextInt(CHARS.length)])
        }
        return sb.toString()
    }
}
