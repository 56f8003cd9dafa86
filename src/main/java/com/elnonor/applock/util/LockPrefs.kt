/*
 * Keeps app-lock settings in the default SharedPreferences and protects the secrets among them.
 * The pattern password and safe answer are encrypted with AesCryptHelper under a key from
 * loadOrCreateCipherKey. That key is read from a file in filesDir named by a hash of a persisted
 * random id, or taken from a key already held in preferences, or else generated and written
 * encrypted to that file. The number password is stored as a salted hash with a "lock:" prefix,
 * and checkPassword uses that prefix to pick salted or plain hashing. The remaining members read
 * and write flags, times and counts, each with its own default.
 */
package com.elnonor.applock.util

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.device.PermissionHelper
import app.io.AesCryptHelper
import app.io.FileHelper
import app.io.IdGenerator
import app.io.KeyGenerator
import app.io.codec.StringHasher
import java.io.File
import java.util.Locale

object LockPrefs {

    // -------- Password/lock data --------

    fun hasPatternPassword(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains("key_pattern_password")

    }

    fun setPatternPassword(ctx: Context, pattern: String) {
        // An empty pattern is ignored, so any stored pattern stays and hasPatternPassword gives
        // the same answer as before.
        if (pattern.isEmpty()) return
        val key = loadOrCreateCipherKey(ctx)
        // Only the trimmed pattern is encrypted, so getPatternPassword returns it without leading
        // or trailing whitespace.
        val salted = pattern.trim()
        val encrypted = AesCryptHelper.encrypt(key, salted)
        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
            putString("key_pattern_password", encrypted)
        }

    }

    fun getPatternPassword(ctx: Context): String {
        val encrypted = PreferenceManager.getDefaultSharedPreferences(ctx)
            .getString("key_pattern_password", "") ?: ""
        // A missing or empty value returns "" before any key lookup, so reading alone never
        // creates the key file.
        if (encrypted.isEmpty()) return ""
        val key = loadOrCreateCipherKey(ctx)
        // If decryption fails, for example after the key changed, the caller gets "", the same as
        // when no pattern is set.
        return AesCryptHelper.decryptOrNull(key, encrypted) ?: ""
    }

    fun isDisabledFeature(ctx: Context): Boolean {
        return false
    }

    fun getSafeQuestion(ctx: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getString("key_safe_question", "") ?: ""
    }

    fun setSafeQuestion(ctx: Context, question: String) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
            putString("key_safe_question", question)

        }
    }

    fun getSafeAnswer(ctx: Context): String {
        val encrypted = PreferenceManager.getDefaultSharedPreferences(ctx)
            .getString("key_safe_answer", "") ?: ""
        // Like getPatternPassword, an unset answer returns early and a failed decryption turns
        // into "".
        if (encrypted.isEmpty()) return ""
        val key = loadOrCreateCipherKey(ctx)
        return AesCryptHelper.decryptOrNull(key, encrypted) ?: ""
    }

    fun setSafeAnswer(ctx: Context, answer: String) {
        // An empty answer is saved as plain "" instead of being encrypted, and getSafeAnswer's
        // early return maps it back to "".
        if (answer.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit {
                putString("key_safe_answer", "")

            }
            return
        }
        val key = loadOrCreateCipherKey(ctx)
        val encrypted = AesCryptHelper.encrypt(key, answer)
        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
            putString("key_safe_answer", encrypted)

        }
    }

    fun getInputPwdErrorTime(ctx: Context): Long {
        // Returns 0 when no error time has been saved.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getLong("key_input_pwd_error_time", 0)
    }

    fun setInputPwdErrorTime(ctx: Context, time: Long) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
            putLong("key_input_pwd_error_time", time)

        }
    }

    fun getLastBoostTime(ctx: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getLong("key_last_boost_time", 0)
    }

    fun setLastBoostTime(ctx: Context, time: Long) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
            putLong("key_last_boost_time", time)

        }
    }

    fun isLegacyDisabled(ctx: Context): Boolean {
        return false
    }


    // -------- Number password --------

    fun hasNumberPassword(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains("key_number_password")

    }

    fun getNumberPassword(ctx: Context): String {
        // Until setNumberPassword runs, this returns an unprefixed plain hash of "1234", which
        // checkPassword verifies through its StringHasher.hash branch, while hasNumberPassword
        // still reports false.
        val defaultVal = StringHasher.hashDefault("1234") ?: ""
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getString("key_number_password", defaultVal) ?: defaultVal
    }

    fun setNumberPassword(ctx: Context, password: String) {
        if (password.isEmpty()) return
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
        // checkPassword uses the same salt literal, so changing one without the other stops every
        // stored hash from matching.
        val salt = "SECRET_PLACEHOLDER"
        val hashed = StringHasher.hashWithSalt(password, salt)
        // store with a prefix so checkPassword can distinguish
        sp.edit(commit = true) {
            putString("key_number_password", "lock:" + (hashed ?: ""))
            // The stored length is that of the raw password, so "4821" stores 4.
            putInt("key_number_password_length", password.length)

        }
    }

    fun getNumberPasswordLength(ctx: Context): Int {
        // 0 means no length has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getInt("key_number_password_length", 0)
    }

    fun setNumberPasswordLength(ctx: Context, length: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
        sp.edit(commit = true) {
            putInt("key_number_password_length", length)

        }
    }

    fun getNumberPasswordHint(ctx: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getString("key_number_password_hint", "") ?: ""
    }


    // -------- Feature flags --------

    fun isShowNotification(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getBoolean("key_show_notification", false)
    }

    fun setShowNotification(ctx: Context, flag: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
            putBoolean("key_show_notification", flag)

        }
    }

    fun setShareImgEnabled(ctx: Context, enable: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
        sp.edit {
            putBoolean("key_share_img_enable", enable)

        }
    }

    fun isShareImgEnabled(ctx: Context): Boolean {
        // Image sharing counts as enabled when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getBoolean("key_share_img_enable", true)
    }

    fun getFakeStyleType(ctx: Context): String {
        // When unset, the default is the fully qualified class name given here, returned as a
        // plain string.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getString(
                "key_fake_style_type",
                "com.elnonor.applock.camouflage.DefaultCamouflageStyle"
            ) ?: "com.elnonor.applock.camouflage.DefaultCamouflageStyle"
    }

    fun setFakeStyleType(ctx: Context, value: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
        sp.edit(commit = true) { putString("key_fake_style_type", value) }
    }

    fun isInvaderSafeFlag(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getBoolean("key_invader_safe_flag", false)
    }

    fun setInvaderSafeFlag(ctx: Context, value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
        sp.edit {
            putBoolean("key_invader_safe_flag", value)

        }

    }

    fun getInvaderSafeNumFlag(ctx: Context): Int {
        // Returns 3 when no count has been saved.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getInt("key_invader_safe_num_flag", 3)
    }

    fun setInvaderSafeNumFlag(ctx: Context, num: Int) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
            putInt("key_invader_safe_num_flag", num)

        }
    }

    fun hasAdvancedProtection(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getBoolean("key_has_advanced_protection", false)
    }

    fun setAdvancedProtection(ctx: Context, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
            putBoolean("key_has_advanced_protection", value)

        }
    }

    fun isInvaderProtectionActive(ctx: Context): Boolean {
        // Needs both the stored flag and the camera permission, and the permission is checked
        // again on every call.
        return isInvaderSafeFlag(ctx) && PermissionHelper.hasCameraPermission(ctx)
    }

    fun setPowerSavingMode(ctx: Context, enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
            putBoolean("key_enable_power_saving_mode", enabled)

        }
    }

    // -------- Required --------

    fun hasAnyPassword(ctx: Context): Boolean {
        // True if either key exists; the hashed "1234" default from getNumberPassword does not
        // count, because it is never written.
        return hasNumberPassword(ctx) || hasPatternPassword(ctx)
    }

    fun getDeviceFingerprint(ctx: Context): String {
        val locale = Locale.getDefault()
        // Joins model, OS release, width x height x dpi, country, language and package name with
        // "|", so any change in these gives a different hash.
        val raw = Build.MODEL + "|" + Build.VERSION.RELEASE + "|" +
                ctx.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}x${it.densityDpi}" } + "|" +
                locale.country + "|" + locale.language + "|" +
                ctx.packageName
        // Returns "" when the hasher returns null.
        return StringHasher.hash(raw) ?: ""
    }

    fun checkPassword(
        ctx: Context,
        text: String,
        password: String = getNumberPassword(ctx),
    ): Boolean {
        // A "lock:" value comes from setNumberPassword: for "lock:abc", raw is "abc" and is
        // compared with the salted hash of text. Any other value, such as the "1234" default, is
        // compared with the plain hash.
        return if (password.startsWith("lock:")) {
            val raw = password.substring("lock:".length)
            val salt = "SECRET_PLACEHOLDER"
            StringHasher.hashWithSalt(text, salt) == raw
        } else {
            StringHasher.hash(text) == password
        }
    }

    /**
     * Writes each character as its decimal code, separated by commas, so "ab" becomes "97,98".
     */
    fun encodeCharCodes(answer: String): String {
        if (answer.isEmpty()) return ""
        val length = answer.length
        val sb = StringBuilder()
        for (i in 0 until length) {
            val c = answer[i]
            sb.append(c.code)
            if (i < length - 1) sb.append(",")
        }
        return sb.toString()
    }

    fun decodeCharCodes(answer: String): String {
        // Reverses encodeCharCodes and skips empty parts. A part that is not a number ends the
        // loop in the catch and keeps the characters decoded so far, so "97,x,98" gives "a".
        val parts = answer.split(",")
        val sb = StringBuilder()
        try {
            for (part in parts) {
                if (part.isNotEmpty()) {
                    val code = part.toInt()
                    sb.append(code.toChar())
                }
            }
        } catch (_: Throwable) {
        }
        return sb.toString()
    }

    private fun hasAppLockKey(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).contains("key_applock")

    }

    /**
     * The id is created once and committed synchronously, and its hash names the key file in
     * loadOrCreateCipherKey.
     */
    private fun getOrCreateUuid(context: Context): String {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        var uuid = sp.getString("key_applock_uuid", "") ?: ""
        if (uuid.isEmpty()) {
            uuid = IdGenerator.randomId()
            sp.edit(commit = true) {
                putString("key_applock_uuid", uuid)

            }
        }
        return uuid
    }

    private fun getOrCreateAppLockKey(context: Context): String {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // Like the uuid, a key is created only when none is stored and is then reused on later
        // calls.
        var key = sp.getString("key_applock", "") ?: ""

        if (key.isEmpty()) {
            key = IdGenerator.randomId()
            sp.edit(commit = true) {
                putString("key_applock", key)
            }
        }

        return key
    }

    private fun loadOrCreateCipherKey(context: Context): String {
        // A null filesDir becomes "", which sends the lookup to the preferences-only path.
        val filesDir = context.filesDir?.absolutePath ?: ""

        if (filesDir.isEmpty()) {
            // 兜底：直接走 SharedPreferences 流程
            return getOrCreateAppLockKey(context)
        }

        val uuid = getOrCreateUuid(context)
        // The file name comes from the persisted uuid, so the same file is found on each call for
        // as long as that id is kept.
        val safeHash = StringHasher.hash(uuid) ?: ""

        val keyPath = filesDir + File.separator + safeHash

        // -------- 已有 key 文件，直接读取 --------
        if (File(keyPath).exists()) {
            // The file holds the key encrypted under the fixed literal, and a failed decryption
            // returns "".
            val encryptedKeyStr = String(FileHelper.readFileBytes(keyPath), Charsets.UTF_8)
            return AesCryptHelper.decryptOrNull(
                "SECRET_PLACEHOLDER",
                encryptedKeyStr
            ) ?: ""
        }

        // -------- 没有 key 文件，但 SharedPreferences 中已有 key --------
        if (hasAppLockKey(context)) {
            return getOrCreateAppLockKey(context)
        }

        // -------- 生成随机 key，加密后写入文件 --------
        val randomKey = KeyGenerator.randomKey(32)
        val encryptedKeyStr = AesCryptHelper.encrypt(
            "SECRET_PLACEHOLDER",
            randomKey
        )

        // The !! throws a NullPointerException if encrypt returns null, and in that case no file
        // is written.
        FileHelper.writeBytesToFile(
            encryptedKeyStr!!.toByteArray(Charsets.UTF_8),
            keyPath
        )

        // Only the encrypted form is on disk, and the plain key is returned for this call's
        // encrypt or decrypt.
        return randomKey
    }
}
