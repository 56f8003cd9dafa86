/*
 * Wraps AESCrypt password-based string encryption; encrypt returns an empty string on failure,
 * while decryptOrNull returns null on any exception, such as a wrong password.
 */
package app.io

import com.scottyab.aescrypt.AESCrypt
import java.security.GeneralSecurityException

object AesCryptHelper {

    fun encrypt(password: String, text: String): String {
        try {
            return AESCrypt.encrypt(password, text)

        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
            return ""
        }
    }

    fun decryptOrNull(password: String, text: String): String? {
        try {
            return AESCrypt.decrypt(password, text)

        } catch(e: Exception) {
            return null
        }
    }
}
