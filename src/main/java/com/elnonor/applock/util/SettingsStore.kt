/*
 * Keeps the app-lock settings as typed reads and writes on the default SharedPreferences, with
 * each getter supplying its own default when its key is absent. Setters go through the edit
 * extension, while getters read the shared file directly, so values written in one place are seen
 * by every caller. A few methods combine values: updateProtectTag can also start LbService,
 * isTactileFeedback seeds itself from the pattern-enable flag on first read, and getColor picks a
 * palette entry that loadTintedIcon uses to tint the lock icon.
 */
package com.elnonor.applock.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.ColorInt
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.android.extensions.ContextUtils
import app.device.BitmapUtils
import com.elnonor.applock.R
import com.elnonor.applock.service.LbService
import java.io.File

/**
 * Holds no state of its own; every value lives in SharedPreferences, and each call looks up the
 * preferences again through sp.
 */
object SettingsStore {
    // ---------- Boolean flags ----------
    private const val KEY_CALL_LOCKED = "key_call_locked"
    private const val KEY_AUTO_LOCK_SS = "key_auto_lock_ss"
    private const val KEY_RANDOM_BOARD = "key_whether_random_board"
    private const val KEY_PATTERN_IS_LOCK = "key_lock_is_pattern"
    private const val KEY_PATTERN_ENABLE = "key_pattern_enable"
    private const val KEY_FINGERPRINT_ENABLED = "key_fingerprint_enabled"
    private const val KEY_PROTECT_TAG = "key_protect_tag"
    private const val KEY_LOCK_INSTALLED_APP = "key_lock_installed_app"
    private const val KEY_HIDE_FINGERPRINT = "key_hide_fingerprint"
    private const val KEY_TACTILE_FEEDBACK = "key_tactile_feedback"

    // ---------- Other values ----------
    private const val KEY_ENABLE_MODE = "key_enable_mode"                 // Long
    /**
     * Read back as an empty string when no package has been stored.
     */
    private const val KEY_NOW_UNLOCK_PKG = "key_now_unlock_pkg"           // String
    /**
     * Stored as the given name string; "0SECONDS" is returned until something is written.
     */
    private const val KEY_LEAVE_EXIT_TIME = "key_leave_exit_time"         // String

    /**
     * Defaults to false when read, and clearAppInfoLocked removes the key so that default applies
     * again.
     */
    private const val KEY_APP_INFO_LOCK = "app_info_locked"


    /** Color palette used for tinting. */
    @JvmStatic
    fun getColors(ctx: Context): ArrayList<Int> {
        // Order matters because callers pick colors by index: index 0 is not_tint, which getColor
        // treats as no tint, so with 11 entries only indices 1 to 10 produce a color.
        val cs = ArrayList<Int>()
        cs.add(ContextUtils.getColorCompat(ctx, R.color.not_tint))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.blue))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.green))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.staus_yellow))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.orange))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.red))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.purple))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.dark))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.brown))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.white))
        cs.add(ContextUtils.getColorCompat(ctx, R.color.black))
        return cs
    }

    @JvmStatic
    fun isCallLocked(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_CALL_LOCKED, false)

    @JvmStatic
    fun setCallLocked(ctx: Context, v: Boolean) {
        // The core-ktx edit block applies by default, so the in-memory value changes at once and
        // the disk write happens later.
        sp(ctx).edit { putBoolean(KEY_CALL_LOCKED, v) }
    }

    @JvmStatic
    fun isAutoLockEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_AUTO_LOCK_SS, false)

    @JvmStatic
    fun setAutoLockEnabled(ctx: Context, v: Boolean) {
        sp(ctx).edit { putBoolean(KEY_AUTO_LOCK_SS, v) }
    }

    @JvmStatic
    fun isRandomBoard(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_RANDOM_BOARD, false)

    @JvmStatic
    fun setRandomBoard(ctx: Context, v: Boolean) {
        sp(ctx).edit { putBoolean(KEY_RANDOM_BOARD, v) }
    }

    @JvmStatic
    fun isPatternLock(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_PATTERN_IS_LOCK, false)

    @JvmStatic
    fun setPatternLock(ctx: Context, v: Boolean) {
        sp(ctx).edit { putBoolean(KEY_PATTERN_IS_LOCK, v) }
    }

    /**
     * Pattern enable, protect tag and lock-installed-app default to true when unset; the other
     * boolean flags default to false.
     */
    @JvmStatic
    fun isPatternEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_PATTERN_ENABLE, true)

    @JvmStatic
    fun setPatternEnabled(ctx: Context, v: Boolean) {
        sp(ctx).edit { putBoolean(KEY_PATTERN_ENABLE, v) }
    }

    @JvmStatic
    fun isFingerprintEnabled(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_FINGERPRINT_ENABLED, false)

    @JvmStatic
    fun setFingerprintEnabled(ctx: Context, v: Boolean) {
        sp(ctx).edit { putBoolean(KEY_FINGERPRINT_ENABLED, v) }
    }

    @JvmStatic
    fun isProtectTag(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_PROTECT_TAG, true)

    @JvmStatic
    fun setProtectTag(ctx: Context, v: Boolean) {
        sp(ctx).edit { putBoolean(KEY_PROTECT_TAG, v) }
    }

    /**
     * Stores the protect flag; when turned on, also calls into the lock service.
     */
    @JvmStatic
    fun updateProtectTag(ctx: Context, enabled: Boolean) {
        // The flag is stored whether the value is true or false, but the service is started only
        // when enabling; turning it off here does nothing to the service.
        setProtectTag(ctx, enabled)
        if (enabled) {
            LbService.start(ctx)
        }
    }

    @JvmStatic
    fun isLockInstalledApp(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_LOCK_INSTALLED_APP, true)

    @JvmStatic
    fun setLockInstalledApp(ctx: Context, v: Boolean) {
        sp(ctx).edit { putBoolean(KEY_LOCK_INSTALLED_APP, v) }
    }

    /** Whether the fingerprint option is hidden. */
    @JvmStatic
    fun isHideFingerprint(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_HIDE_FINGERPRINT, false)

    /** Tactile feedback; if unset, it is initialised to the inverse of the pattern-enable flag. */
    @JvmStatic
    fun isTactileFeedback(ctx: Context): Boolean {
        val res = sp(ctx)
        // Seeding runs only on the first read. For example, if pattern enable was never set, the
        // fallback is true, so false is stored for tactile feedback.
        if (!res.contains(KEY_TACTILE_FEEDBACK)) {
            val fallback = res.getBoolean(KEY_PATTERN_ENABLE, true)
            res.edit { putBoolean(KEY_TACTILE_FEEDBACK, !fallback) }
        }
        // The edit above has already updated the in-memory map, so this read returns the seeded
        // value and the default of true applies only if seeding did not happen.
        return res.getBoolean(KEY_TACTILE_FEEDBACK, true)
    }

    @JvmStatic
    fun getEnableMode(ctx: Context): Long =
        sp(ctx).getLong(KEY_ENABLE_MODE, -100L)

    @JvmStatic
    fun setEnableMode(ctx: Context, value: Long) {
        sp(ctx).edit { putLong(KEY_ENABLE_MODE, value) }
    }

    @JvmStatic
    fun clearEnableMode(ctx: Context) {
        sp(ctx).edit { remove(KEY_ENABLE_MODE) }
    }

    @JvmStatic
    fun getNowUnlockPkg(ctx: Context): String =
        sp(ctx).getString(KEY_NOW_UNLOCK_PKG, "") ?: ""

    @JvmStatic
    fun setNowUnlockPkg(ctx: Context, pkg: String) {
        sp(ctx).edit { putString(KEY_NOW_UNLOCK_PKG, pkg) }
    }

    @JvmStatic
    fun getLeaveExitTime(ctx: Context): String =
        sp(ctx).getString(KEY_LEAVE_EXIT_TIME, "0SECONDS") ?: "0SECONDS"

    @JvmStatic
    fun setLeaveExitTime(ctx: Context, timeName: String) {
        sp(ctx).edit { putString(KEY_LEAVE_EXIT_TIME, timeName) }
    }

    /** Whether a password has been set. */
    @JvmStatic
    fun hasPassword(ctx: Context): Boolean {
        // The password is read from LockPrefs, not from this store, and a null or empty value
        // counts as no password.
        val pwd = LockPrefs.getPatternPassword(ctx)
        return !pwd.isNullOrEmpty()
    }

    @JvmStatic
    fun isPatternLockActive(ctx: Context): Boolean {
        // Both are required: the pattern-lock flag alone is not enough without a non-empty stored
        // pattern password.
        return isPatternLock(ctx) && !LockPrefs.getPatternPassword(ctx).isNullOrEmpty()
    }

    /**
     * Returns the selected palette color, or -1 when index 0 (not tint)
     * or an out-of-range index is selected.
     */
    @JvmStatic
    @ColorInt
    fun getColor(ctx: Context): Int {
        val colorIndex = getNormalizeColorIndex(ctx)
        val colors = getColors(ctx)
        // For example, index 2 gives the green entry, while index 0 or index 11 gives -1.
        return if (colorIndex in 1 until colors.size) colors[colorIndex] else -1
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun getNormalizeColorIndex(ctx: Context, index: Int = -1): Int {
        return index
    }

    @JvmStatic
    fun setAppInfoLocked(context: Context, v: Boolean) {
        sp(context).edit { putBoolean(KEY_APP_INFO_LOCK, v) }
    }

    @JvmStatic
    fun isAppInfoLocked(context: Context): Boolean {
        return sp(context).getBoolean(KEY_APP_INFO_LOCK, false)
    }

    @JvmStatic
    fun clearAppInfoLocked(context: Context) {
        sp(context).edit { remove(KEY_APP_INFO_LOCK) }
    }

    /**
     * Decodes the stored image file, if a path is set and the file exists.
     */
    @JvmStatic
    fun loadCachedBitmap(ctx: Context, isCustom: Boolean): Bitmap? {
        val path = getImagePath(ctx, isCustom)
        return try {
            // An empty path or a missing file returns null without trying to decode, and
            // decodeFile itself can still return null for a file it cannot decode.
            if (path.isNotEmpty() && File(path).exists()) {
                BitmapFactory.decodeFile(path)
            } else {
                null
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers errors such as running out of memory during decoding;
            // the stack trace is printed and the caller gets null.
            e.printStackTrace()
            null
        }
    }

    /** Currently stores nothing. */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun savePath(ctx: Context, path: String, isCustom: Boolean) = Unit

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun getImagePath(ctx: Context, isCustom: Boolean): String = ""

    // Decode the lock icon and tint it with the current color.
    @JvmStatic
    fun loadTintedIcon(ctx: Context): Bitmap =
        loadTintedIcon(ctx, getColor(ctx))

    /**
     * The icon is decoded fresh from the resource on each call, so tinting never changes a shared
     * bitmap.
     */
    @JvmStatic
    fun loadTintedIcon(ctx: Context, @ColorInt colorInt: Int): Bitmap {
        val baseRes = R.drawable.ic_super_security
        var bmp: Bitmap = BitmapFactory.decodeResource(ctx.resources, baseRes)
        // -0x1 is the same value as the -1 that getColor returns when no tint is selected.
        try {
            // -1 means no tint.
            if (colorInt != (-0x1)) {
                // bmp is reassigned only after applyColorFilter returns, so if it throws, the
                // untinted decoded icon is what gets returned.
                bmp = with(BitmapUtils) { bmp.applyColorFilter(colorInt, true) }
            }
        } catch (ignored: Throwable) {
            // Keep base icon on failure.
        }
        return bmp
    }

    /**
     * Uses the app's default preferences file, so these keys share it with any other code that
     * reads the default preferences.
     */
    private fun sp(ctx: Context) = PreferenceManager.getDefaultSharedPreferences(ctx)
}
