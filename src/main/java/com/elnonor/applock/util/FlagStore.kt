/*
 * Keeps app-wide flags and counters in SharedPreferences, mostly the default preferences file,
 * with the last seen version code held separately in "spfApp". Each getter reads with a fixed
 * default (false, 0, 0L or an empty string) and each setter writes one key. Most setters use
 * commit(), which writes synchronously, while the generic helpers use apply(), which writes
 * asynchronously. runUpgradeCheck ties several keys together: it records the install time once,
 * compares versions, and may mark the privacy policy as accepted for users who already set up a
 * lock.
 */
package com.elnonor.applock.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.device.DisplayUtils

object FlagStore {

    // ── Keys ─────────────────────────────────────────────────────────────────────

    private const val KEY_APP_ICON_TYPE = "key_app_icon_type"

    private const val KEY_SHOW_SETTINGS4 = "key_show_settings4"

    /**
     * This is false until setAgreeToUse stores true; RActivity refuses shared content while this
     * flag or the privacy flag is false.
     */
    fun isAgreeToUse(ctx: Context): Boolean {
        val key = "key_agree_to_use"
        val def = false
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        return sp.getBoolean(key, def)
    }

    // ── Version / privacy ─────────────────────────────────────────────────────────

    fun setAgreeToUse(ctx: Context, b: Boolean) {
        val key = "key_agree_to_use"
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sp.edit()
        editor.putBoolean(key, b)
        editor.commit()
    }

    fun isPrivacyAccepted(ctx: Context): Boolean {
        val key = "key_accept_privacy_policy"
        val def = false
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        return sp.getBoolean(key, def)
    }

    fun setPrivacyAccepted(ctx: Context, b: Boolean) {
        val key = "key_accept_privacy_policy"
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sp.edit()
        editor.putBoolean(key, b)
        editor.commit()
    }

    /**
     * 处理用户更新操作
     */
    fun runUpgradeCheck(ctx: Context) {
        // The install time is recorded before the version comparison and its early return, so it
        // is written on the very first call whatever the versions are.
        recordInstallTime(ctx)

        val oldVersion = getAppVersion(ctx)
        val appVerCode = DisplayUtils.getVersionCode(ctx)

        // Example: a stored version of 0 (nothing saved yet) against a current code of 25
        // continues, while a stored 25 against 25 returns, so the rest runs once per new version
        // code.
        if (oldVersion >= appVerCode) {
            return
        }

        saveAppVersion(ctx, appVerCode)
        // If the policy is not yet accepted but a lock password or fingerprint exists, acceptance
        // is set to true; users with neither keep false.
        if (!isPrivacyAccepted(ctx)) {
            if (LockPrefs.hasAnyPassword(ctx) || SettingsStore.isFingerprintEnabled(ctx)) {
                setPrivacyAccepted(ctx, true)
            }
        }
    }

    /**
     * Returns 0 until runUpgradeCheck has stored the first install time in epoch milliseconds.
     */
    fun getInstallRecord(ctx: Context): Long {
        val key = "key_install_record"
        val def = 0L
        val sp: SharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx)
        return sp.getLong(key, def)
    }

    /**
     * 记录安装时间
     */
    private fun recordInstallTime(ctx: Context) {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The contains check makes the timestamp write-once, so later calls never overwrite it.
        if (!sp.contains("key_install_record")) {
            val editor = sp.edit()
            val time = System.currentTimeMillis()
            editor.putLong("key_install_record", time)
            editor.apply()
        }
    }

    /**
     * The version is kept in its own "spfApp" file, not the default preferences; it reads 0 when
     * never saved, which any positive version code exceeds.
     */
    private fun getAppVersion(ctx: Context): Int {
        val sharedMis = ctx.getSharedPreferences("spfApp", Context.MODE_PRIVATE)
        return sharedMis.getInt("app_version", 0)
    }

    private fun saveAppVersion(ctx: Context, versionCode: Int) {
        val sharedMis = ctx.getSharedPreferences("spfApp", Context.MODE_PRIVATE)
        val editor = sharedMis.edit()
        editor.putInt("app_version", versionCode)
        editor.commit()
    }

    fun isShowSettings4(ctx: Context): Boolean {
        val def = false
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        return sp.getBoolean(KEY_SHOW_SETTINGS4, def)
    }

    fun setShowSettings4(ctx: Context, b: Boolean) {
        val key = KEY_SHOW_SETTINGS4
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sp.edit()
        editor.putBoolean(key, b)
        editor.commit()
    }

    fun getAppIconType(ctx: Context): Int {
        val def = 0
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        return sp.getInt(KEY_APP_ICON_TYPE, def)
    }

    fun setAppIconType(ctx: Context, type: Int) {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sp.edit()
        editor.putInt(KEY_APP_ICON_TYPE, type)
        editor.commit()
    }

    fun getLastLogTime(ctx: Context): String {
        val key = "pk_safe_last_log_time"
        val def = ""
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        // getString is nullable in the platform signature, so a null result becomes an empty
        // string.
        return sp.getString(key, def) ?: ""
    }

    fun setLastLogTime(ctx: Context, date: String) {
        val key = "pk_safe_last_log_time"
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sp.edit()
        editor.putString(key, date)
        editor.commit()
    }

    /**
     * 这是标记退出app次数
     */
    fun getExitAppBoostCount(ctx: Context): Int {
        val key = "key_exit_app_boost_count"
        val def = 0
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        return sp.getInt(key, def)
    }

    /**
     * 这是标记退出app次数
     */
    fun setExitAppBoostCount(ctx: Context, count: Int) {
        val key = "key_exit_app_boost_count"
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sp.edit()
        editor.putInt(key, count)
        editor.commit()
    }

    /**
     * 这是标记退出app 时间
     */
    fun getExitAppBoostTime(ctx: Context): Long {
        val key = "key_exit_app_boost_time"
        val def = 0L
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        return sp.getLong(key, def)
    }

    /**
     * 这是标记退出app 时间
     */
    fun setExitAppBoostTime(ctx: Context, lTime: Long) {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sp.edit()
        editor.putLong("key_exit_app_boost_time", lTime)
        editor.commit()
    }

    fun incrementOpenAppCount(ctx: Context) {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val def = 0
        // The count is read, increased by one and written back, so an absent count becomes 1 on
        // the first call.
        val count = sp.getInt("pk_open_app_count", def) + 1
        val editor = sp.edit()
        editor.putInt("pk_open_app_count", count)
        editor.commit()
    }

    fun getOpenAppCount(ctx: Context): Int {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        return sp.getInt("pk_open_app_count", 0)
    }

    fun shouldShowSetupTips(ctx: Context): Boolean {
        // Example: with an open count of 1 this returns false. On the first call with a count of 2
        // or more it sets the flag and returns true, and every later call returns false until
        // setSetupQuestionTips stores false.
        if (getOpenAppCount(ctx) <= 1) return false

        val tipsKey = "setup_question_tips"
        if (getBooleanPref(ctx, tipsKey, false)) return false

        setBooleanPref(ctx, tipsKey, true)
        return true
    }

    fun setSetupQuestionTips(ctx: Context, value: Boolean = true) {
        setBooleanPref(ctx, "setup_question_tips", value)
    }

    fun setHideAppFlag(ctx: Context) {
        val key = "hide_app_flag"
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        // This is write-once: if the key exists with any value, neither the write nor the sync
        // call happens again.
        if (sp.contains(key)) {
            return
        }
        val editor = sp.edit()
        editor.putBoolean(key, true)
        editor.apply()
        AppLockHelper.syncAActivityState(ctx)
    }

    fun setBooleanPref(ctx: Context, key: String, value: Boolean) {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sp.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun getBooleanPref(ctx: Context, key: String, default: Boolean = false): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, default)
    }

    fun putPref(ctx: Context, key: String, value: Any) {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sp.edit()

        // Only the five listed types are written; any other value, such as a Double, is ignored,
        // and apply() then commits an empty edit.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is String -> editor.putString(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
        }

        editor.apply()
    }


}
