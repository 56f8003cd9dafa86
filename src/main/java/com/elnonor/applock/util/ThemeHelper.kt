/*
 * Keeps the user's theme choice and related flags in the applock_theme shared preferences, and
 * reads colors, integers, booleans, drawables, bitmaps and styles out of a theme package's
 * Resources obtained through getThemeResources. Name-based lookups resolve ids with getIdentifier
 * inside the theme package, and failed lookups become 0, false or null instead of exceptions.
 * Style readers load the LockSkinView attributes from a style in the theme and apply them to views
 * or margin params. The theme catalog JSON comes from a filesDir file first and a bundled asset
 * second; getCachedSkins refreshes that file, and loadSkins and applyTheme parse it into SkinItem
 * entries.
 */
package com.elnonor.applock.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.BoolRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.annotation.StyleRes
import androidx.annotation.WorkerThread
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import app.device.AssetReader
import app.android.extensions.ContextUtils
import app.android.extensions.setBackgroundCompat
import app.device.BitmapUtils
import app.device.DisplayUtils
import app.io.FileHelper
import com.elnonor.applock.R
import com.elnonor.applock.ydin.skin.SkinItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Temahjælper: gemmer/læser temavalget i "applock_theme" og læser
 * farver, billeder og stilarter fra et temas ressourcer.
 */
object ThemeHelper {

    /** Gem brugerens valgte tema (pakkenavn). */
    fun saveNowTheme(ctx: Context, packageName: String) {
        // The androidx edit block applies the change asynchronously, so later reads in this
        // process see the new value at once while the disk write may lag; the name is stored as
        // given, with no check that such a package exists.
        ctx.getSharedPreferences("applock_theme", Context.MODE_PRIVATE)
            .edit { putString("key_now_theme", packageName) }
    }

    /** Hent det aktive tema — standardtemaet hvis intet er valgt, eller hvis det ikke er installeret. */
    fun getNowTheme(ctx: Context): String =
        // The rule of getActiveThemeOrEmpty (an installed package or a downloaded wall theme), with
        // the built-in package where that gives ""; the saved preference is left as it is.
        getActiveThemeOrEmpty(ctx).ifEmpty { "com.elnonor.applock" }

    /** Alias for getNowTheme. */
    fun getCurrentTheme(ctx: Context): String = getNowTheme(ctx)

    /** Hent det aktive tema uden standard-fallback. */
    fun getActiveThemeOrEmpty(ctx: Context): String {
        // A missing key and a null value both fall back to the built-in package name, which the
        // next branch turns into "", so "never chosen" and "built-in chosen" look the same to
        // callers.
        val active = ctx.getSharedPreferences("applock_theme", Context.MODE_PRIVATE)
            .getString("key_now_theme", "com.elnonor.applock")
            ?: "com.elnonor.applock"
        // Branches are tried top to bottom: the built-in name short-circuits before any package
        // query, and an installed package wins before the download flag is read. Example: a saved
        // "com.elnonor.wall.x" that is not installed but has theme_download_com.elnonor.wall.x set
        // to true returns itself; with that flag false or unset it returns "".
        return when {
            active == "com.elnonor.applock" -> ""
            DisplayUtils.isPackageInstalled(ctx, active) -> active
            // A com.elnonor.wall theme counts as active when it is marked downloaded, even if it is
            // not installed as a package.
            isQunyWallTheme(active) && isThemeDownloaded(ctx, active) -> active
            else -> ""
        }
    }

    /** Kontroller om det valgte tema ikke længere er installeret. */
    fun isThemeMissing(ctx: Context): Boolean {
        // Unlike getActiveThemeOrEmpty, the default here is "", so only an absent or empty key
        // counts as not missing; the built-in name and downloaded wall themes get no special case
        // and are judged only by DisplayUtils.isPackageInstalled.
        val active = ctx.getSharedPreferences("applock_theme", Context.MODE_PRIVATE)
            .getString("key_now_theme", "")
            .orEmpty()
        if (active.isEmpty()) return false
        return !DisplayUtils.isPackageInstalled(ctx, active)
    }

    /**
     * When the flag was never written the theme counts as dark; setDarkTheme writes the same key.
     */
    fun isDarkTheme(ctx: Context): Boolean =
        ctx.getSharedPreferences("applock_theme", Context.MODE_PRIVATE)
            .getBoolean("theme_is_dark", true)

    /** Hent den gemte key_now_theme_json-værdi. */
    fun getNowThemeJson(ctx: Context): String =
        ctx.getSharedPreferences("applock_theme", Context.MODE_PRIVATE)
            .getString("key_now_theme_json", "") ?: ""

    /** Læs theme-json fra filen i filesDir; ellers fra assets. */
    fun loadThemeJson(context: Context): String {
        // Reading order is the applock_theme_json file in filesDir, then the bundled
        // theme/theme_cache.json asset. An empty or null file result and any thrown error both
        // fall through to the asset; if the asset read also yields null the result is "", which
        // JSONObject in loadSkins rejects, giving an empty list.
        try {
            val file = java.io.File(
                context.filesDir.absolutePath,
                "applock_theme_json"
            )
            val json = FileHelper.readFileText(file.absolutePath) ?: ""
            if (json.isNotEmpty()) return json
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return AssetReader.readAssetText(context, "theme/theme_cache.json") ?: ""
    }

    /**
     * Writes into the same filesDir file that loadThemeJson reads first, so later loads prefer it
     * over the asset; a failure is only printed and the caller gets no signal.
     */
    fun saveThemeJson(ctx: Context, json: String) {
        try {
            val file = java.io.File(ctx.filesDir.absolutePath, "applock_theme_json")
            FileHelper.writeText(json, file.absolutePath)
        } catch (e: Throwable) { e.printStackTrace() }
    }

    /**
     * Stored under key_now_theme_json and returned unchanged by getNowThemeJson; nothing in this
     * object parses it.
     */
    fun saveNowThemeJson(ctx: Context, json: String) {
        ctx.getSharedPreferences("applock_theme", Context.MODE_PRIVATE)
            .edit { putString("key_now_theme_json", json) }
    }

    /**
     * The flag is keyed per package as theme_download_ followed by the package name, so each theme
     * has its own entry and unknown packages read as false; getActiveThemeOrEmpty consults it for
     * com.elnonor.wall themes.
     */
    fun isThemeDownloaded(ctx: Context, packageName: String): Boolean =
        ctx.getSharedPreferences("applock_theme", Context.MODE_PRIVATE)
            .getBoolean("theme_download_$packageName", false)

    fun setThemeDownloaded(ctx: Context, packageName: String, downloaded: Boolean) {
        ctx.getSharedPreferences("applock_theme", Context.MODE_PRIVATE)
            .edit { putBoolean("theme_download_$packageName", downloaded) }
    }

    fun setDarkTheme(ctx: Context, isDark: Boolean) {
        ctx.getSharedPreferences("applock_theme", Context.MODE_PRIVATE)
            .edit { putBoolean("theme_is_dark", isDark) }
    }

    /**
     * Any failure, such as an uninstalled package, yields null instead of an exception, which lets
     * callers use the early-return pattern seen in isAnimEnabled.
     */
    fun getThemeResources(ctx: Context, packageName: String): Resources? {
        return try {
            ctx.packageManager.getResourcesForApplication(packageName)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Returns true only when the name is non-empty, its Resources can be loaded, and it defines a
     * bool resource named isAnim that is true; a missing resource reads as false through
     * getBooleanValue.
     */
    fun isAnimEnabled(ctx: Context, packageName: String): Boolean {
        val pkg = packageName
        if (pkg.isEmpty()) return false
        val res = getThemeResources(ctx, pkg) ?: return false
        return getBooleanValue(res, name = "isAnim", pkg = pkg)
    }

    /**
     * Same three-step check as isAnimEnabled, reading the bool named isWallAnim.
     */
    fun isWallAnimEnabled(ctx: Context, packageName: String): Boolean {
        val pkg = packageName
        if (pkg.isEmpty()) return false
        val res = getThemeResources(ctx, pkg) ?: return false
        return getBooleanValue(res, name = "isWallAnim", pkg = pkg)
    }

    /**
     * Same three-step check as isAnimEnabled, reading the bool named isCool.
     */
    fun isCoolTheme(ctx: Context, packageName: String): Boolean {
        val pkg = packageName
        if (pkg.isEmpty()) return false
        val res = getThemeResources(ctx, pkg) ?: return false
        return getBooleanValue(res, name = "isCool", pkg = pkg)
    }

    /**
     * Plain prefix test with no trailing dot, so any package name that begins with these
     * characters matches.
     */
    fun isQunyWallTheme(packageName: String): Boolean {
        return packageName.startsWith("com.elnonor.wall")
    }

    /**
     * Example: "com.elnonor.skin.wallanim.x" does not start with "com.elnonor.skin.anim", so it is
     * false here and true only in isWallAnimPackage.
     */
    fun isAnimPackage(packageName: String): Boolean {
        return packageName.startsWith("com.elnonor.skin.anim")
    }

    fun isWallAnimPackage(packageName: String): Boolean {
        return packageName.startsWith("com.elnonor.skin.wallanim")
    }

    /**
     * Pattern shared with getIntegerValue, getBooleanValue and loadDrawable: an explicit id wins
     * unless it is -1, otherwise the name is looked up in pkg. getIdentifier returns 0 for an
     * unknown name, the lookup of 0 throws, and the catch turns that into the default. Example:
     * getColor(res, name = "x", pkg = p) with no such color in p returns 0, the fully transparent
     * color.
     */
    @ColorInt
    fun getColor(
        res: Resources,
        @ColorRes colorRes: Int = -1,
        name: String = "",
        pkg: String = ""
    ): Int {
        val id = if (colorRes != -1) colorRes else getColorId(res, name, pkg)
        return try {
            ResourcesCompat.getColor(res, id, null)
        } catch (_: Exception) {
            0
        }
    }

    /**
     * getIdentifier searches by name and type within pkg and returns 0 when absent; the id helpers
     * here and getStyleId differ only in the type string.
     */
    @DrawableRes
    fun getDrawableId(res: Resources, name: String, pkg: String): Int =
        res.getIdentifier(name, "drawable", pkg)

    @ColorRes
    fun getColorId(res: Resources, name: String, pkg: String): Int =
        res.getIdentifier(name, "color", pkg)

    @IntegerRes
    fun getIntegerId(res: Resources, name: String, pkg: String): Int =
        res.getIdentifier(name, "integer", pkg)

    @BoolRes
    fun getBoolId(res: Resources, name: String, pkg: String): Int =
        res.getIdentifier(name, "bool", pkg)

    /**
     * Returns 0 both for a missing resource and for one that holds 0, so callers cannot tell the
     * two apart.
     */
    fun getIntegerValue(
        res: Resources,
        @IntegerRes integerRes: Int = -1,
        name: String = "",
        pkg: String = ""
    ): Int {
        val id = if (integerRes != -1) integerRes else getIntegerId(res, name, pkg)
        return try {
            res.getInteger(id)
        } catch (_: Exception) {
            0
        }
    }

    /**
     * A missing bool reads as false, which is why the is...Enabled checks default to off.
     */
    fun getBooleanValue(
        res: Resources,
        @BoolRes boolRes: Int = -1,
        name: String = "",
        pkg: String = ""
    ): Boolean {
        val id = if (boolRes != -1) boolRes else getBoolId(res, name, pkg)
        return try {
            res.getBoolean(id)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Null on any failure, so callers can check for a fallback, as applyImageDrawable and
     * applyViewBackground do.
     */
    fun loadDrawable(
        res: Resources,
        @DrawableRes drawableRes: Int = -1,
        name: String = "",
        pkg: String = ""
    ): Drawable? {
        val id = if (drawableRes != -1) drawableRes else getDrawableId(res, name, pkg)
        return try {
            ResourcesCompat.getDrawable(res, id, null)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads the resource's raw bytes with openRawResource and decodes them directly, so no density
     * scaling is applied, unlike loadBitmap; use closes the stream even if decoding throws. The id
     * check comes first so a missing name returns null without opening anything. A non-null
     * options is passed to decodeStream, so fields set on it, such as a sample size, shape the
     * result.
     */
    @SuppressLint("ResourceType")
    fun decodeBitmap(
        res: Resources,
        @DrawableRes drawableRes: Int = -1,
        name: String = "",
        pkg: String = "",
        options: android.graphics.BitmapFactory.Options? = null
    ): Bitmap? {
        val id = if (drawableRes != -1) drawableRes else getDrawableId(res, name, pkg)
        if (id == 0) return null
        return try {
            res.openRawResource(id).use { input ->
                if (options == null) {
                    android.graphics.BitmapFactory.decodeStream(input)
                } else {
                    android.graphics.BitmapFactory.decodeStream(input, null, options)
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * decodeResource scales the bitmap to the device density from the density folder the drawable
     * came from; null covers a missing name as well as undecodable data.
     */
    fun loadBitmap(
        res: Resources,
        @DrawableRes drawableRes: Int = -1,
        name: String = "",
        pkg: String = ""
    ): Bitmap? {
        val id = if (drawableRes != -1) drawableRes else getDrawableId(res, name, pkg)
        if (id == 0) return null
        return try {
            android.graphics.BitmapFactory.decodeResource(res, id)
        } catch (_: Exception) {
            null
        }
    }

    fun getThemeDrawable(ctx: Context, isWall: Boolean = false, isDark: Boolean = isDarkTheme(ctx)): Drawable? {
        return getDefaultBackground(ctx, isWall, isDark)
    }

    /**
     * Decodes the built-in blurred_background and tints it with the color from
     * SettingsStore.getColor; the value -1 skips tinting, and if tinting throws the untinted
     * bitmap is returned instead.
     */
    fun getBlurredBackground(ctx: Context): Bitmap {
        val src = android.graphics.BitmapFactory.decodeResource(ctx.resources, R.drawable.blurred_background)
        val color = SettingsStore.getColor(ctx)
        return try {
            if (color != -1) {
                with(app.device.BitmapUtils) { src.applyColorFilter(color, true) }
            } else src
        } catch (_: Throwable) { src }
    }

    /** Prik-billedet til pinkoden: fra temaet, ellers det indbyggede, farvet efter temaets stil. */
    fun getNumDotBitmap(ctx: Context, themePkg: String): Bitmap {
        // Three sources are tried in order. Without theme Resources the built-in dot is tinted
        // exactly as in getBlurredBackground. With Resources, a num_dot drawable in the theme is
        // returned as is. Otherwise the built-in dot is tinted with the text color of the theme's
        // num_pwd_style style, or returned untinted if that style is absent.
        val res = getThemeResources(ctx, themePkg)
        if (res == null) {
            val src = BitmapFactory.decodeResource(ctx.resources, R.drawable.num_dot)
            val color = SettingsStore.getColor(ctx)
            return try {
                if (color != -1) {
                    with(BitmapUtils) { src.applyColorFilter(color, true) }
                } else src
            } catch (_: Throwable) { src }
        }
        val bitmap = loadBitmap(res, name = "num_dot", pkg = themePkg)
        if (bitmap != null) return bitmap
        var mTypedArray: TypedArray? = null
        try {
            // getResourceName acts as an existence check: for a missing style getStyleId returns
            // 0, getResourceName(0) throws, and mTypedArray stays null, so the untinted built-in
            // dot is returned.
            res.getResourceName(getStyleId(res, "num_pwd_style", themePkg))
            mTypedArray = res.newTheme()
                .obtainStyledAttributes(getStyleId(res, "num_pwd_style", themePkg), R.styleable.LockSkinView)
        } catch (_: Exception) {
        }
        val src = BitmapFactory.decodeResource(ctx.resources, R.drawable.num_dot)
        if (mTypedArray == null) return src
        // The return inside the loop still runs the finally block, so the TypedArray is recycled
        // on every path once obtained; it must not be read after recycle.
        try {
            val count = mTypedArray.indexCount
            for (i in 0 until count) {
                val index = mTypedArray.getIndex(i)
                // 1 = tekstfarve i LockSkinView
                if (index == 1) {
                    // The -1 default matters little here, since getIndex reports only attributes
                    // that have a value in the style.
                    val color = mTypedArray.getColor(index, -1)
                    return with(BitmapUtils) { src.applyColorFilter(color, true) }
                }
            }
        } catch (_: Throwable) {
        } finally {
            mTypedArray.recycle()
        }
        return src
    }

    fun applyDarkMode(ctx: Context) {
        val isDark = isDarkTheme(ctx)
        getThemeDrawable(ctx, false, isDark)
        getThemeDrawable(ctx, true, isDark)
    }

    fun getInputLayoutParams(
        ctx: Context,
        res: Resources,
        pkg: String,
        landscape: Boolean
    ): ViewGroup.MarginLayoutParams {
        // Starts from wrap_content in both directions with zero margins, which remain when the
        // style exists but sets no margin attribute; ctx is read only in the fallback branch
        // below.
        val params = ViewGroup.MarginLayoutParams(-2, -2)
        val styleRes = getStyleId(
            res,
            if (landscape) "num_input_landscape_style" else "num_input_default_style",
            pkg
        )
        var mTypedArray: TypedArray? = null
        try {
            res.getResourceName(styleRes)
            mTypedArray = res.newTheme().obtainStyledAttributes(styleRes, R.styleable.LockSkinView)
        } catch (_: Exception) {
        }
        // Fallback for a missing style: in landscape left and right take the pixel size of dp15,
        // in portrait 0; top and bottom are -1 in both cases, the same values
        // getKeypadLayoutParams returns.
        if (mTypedArray == null) {
            params.leftMargin = if (landscape) ContextUtils.getPixelSize(ctx, R.dimen.dp15) else 0
            params.rightMargin = if (landscape) ContextUtils.getPixelSize(ctx, R.dimen.dp15) else 0
            params.topMargin = -1
            params.bottomMargin = -1
            return params
        }
        val count = mTypedArray.indexCount
        for (i in 0 until count) {
            val index = mTypedArray.getIndex(i)
            // Indekser i LockSkinView: 14 margin, 15-18 venstre/top/højre/bund
            when (index) {
                14 -> {
                    // Only the all-sides margin filters -1; the per-side values below are assigned
                    // as read. Example: a style with only an 8px margin gives 8 on all four sides.
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    if (margin != -1) {
                        params.leftMargin = margin
                        params.topMargin = margin
                        params.rightMargin = margin
                        params.bottomMargin = margin
                    }
                }
                15 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    params.leftMargin = margin
                }
                16 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    params.topMargin = margin
                }
                17 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    params.rightMargin = margin
                }
                18 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    params.bottomMargin = margin
                }
            }
        }
        // Recycling returns the array to the framework pool; the params object already holds plain
        // ints, so it stays valid afterwards.
        mTypedArray.recycle()
        return params
    }

    /**
     * Same values as the no-style fallback of getInputLayoutParams, without consulting any theme
     * style.
     */
    fun getKeypadLayoutParams(ctx: Context, landscape: Boolean): ViewGroup.MarginLayoutParams {
        val params = ViewGroup.MarginLayoutParams(-2, -2)
        params.leftMargin = if (landscape) ContextUtils.getPixelSize(ctx, R.dimen.dp15) else 0
        params.rightMargin = if (landscape) ContextUtils.getPixelSize(ctx, R.dimen.dp15) else 0
        params.topMargin = -1
        params.bottomMargin = -1
        return params
    }

    /**
     * Only the first catalog entry whose packageName matches is considered, and the method returns
     * after it whether or not the package is installed; an uninstalled match or no match at all
     * saves nothing, sends no broadcast and shows no toast.
     */
    fun applyTheme(ctx: Context, packageName: String) {
        try {
            val list = loadSkins(ctx)
            for (item in list) {
                if (item.packageName == packageName) {
                    if (DisplayUtils.isPackageInstalled(ctx, packageName)) {
                        // The choice is saved before the two broadcasts, so anything that reads
                        // the preference after these calls sees the new package.
                        saveNowTheme(ctx, packageName)
                        BroadcastSender.sendAction("com.elnonor.applock.ACTION_START_USE_SUCCESS")
                        BroadcastSender.sendThemeChangedSuccess()
                        val fmt = ctx.getString(R.string.applied_theme)
                        // applied_theme is used as a String.format pattern with the skin name as
                        // its only argument.
                        ContextUtils.showToast(ctx, String.format(fmt, item.name))
                    }
                    return
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun getDefaultSkin(ctx: Context): SkinItem {
        return try {
            // The inline JSON describes the built-in package with an empty image value; if
            // SkinItem.parse throws, an empty SkinItem() is returned instead.
            val json = """{"navn": "Default","billede": "","pakkenavn": "com.elnonor.applock"}"""
            SkinItem.parse(ctx, JSONObject(json))
        } catch (e: Throwable) {
            e.printStackTrace()
            SkinItem()
        }
    }

    fun getBuiltinNumDrawable(res: Resources, position: Int): Drawable? {
        // Position mapping shared with getNumButtonDrawable: 0 to 9 select num_btn_0 to num_btn_9,
        // 10 the exit key, 11 the delete key, anything else null. These are this app's own
        // drawable ids, so res should be the app's Resources rather than a theme package's.
        return when (position) {
            0 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_0, null)
            1 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_1, null)
            2 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_2, null)
            3 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_3, null)
            4 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_4, null)
            5 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_5, null)
            6 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_6, null)
            7 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_7, null)
            8 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_8, null)
            9 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_9, null)
            10 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_exit, null)
            11 -> ResourcesCompat.getDrawable(res, R.drawable.num_btn_delete, null)
            else -> null
        }
    }

    fun getDefaultBackground(ctx: Context, isWallAnim: Boolean = false, isDark: Boolean = true): Drawable? {
        val drawable = app.android.extensions.ContextUtils.getDrawableSafe(ctx, R.drawable.ic_lockskin)
        return drawable
    }

    fun getNumButtonDrawable(res: Resources, position: Int, pkg: String): Drawable? {
        // Each key is looked up by name inside pkg; a theme lacking num_btn_delete, say, yields
        // null for position 11, and a caller can then fall back to getBuiltinNumDrawable with the
        // same position.
        return when (position) {
            0 -> loadDrawable(res, name = "num_btn_0", pkg = pkg)
            1 -> loadDrawable(res, name = "num_btn_1", pkg = pkg)
            2 -> loadDrawable(res, name = "num_btn_2", pkg = pkg)
            3 -> loadDrawable(res, name = "num_btn_3", pkg = pkg)
            4 -> loadDrawable(res, name = "num_btn_4", pkg = pkg)
            5 -> loadDrawable(res, name = "num_btn_5", pkg = pkg)
            6 -> loadDrawable(res, name = "num_btn_6", pkg = pkg)
            7 -> loadDrawable(res, name = "num_btn_7", pkg = pkg)
            8 -> loadDrawable(res, name = "num_btn_8", pkg = pkg)
            9 -> loadDrawable(res, name = "num_btn_9", pkg = pkg)
            10 -> loadDrawable(res, name = "num_btn_exit", pkg = pkg)
            11 -> loadDrawable(res, name = "num_btn_delete", pkg = pkg)
            else -> null
        }
    }

    fun getStyleLayoutParams(
        res: Resources,
        @StyleRes styleRes: Int = -1,
        name: String = "",
        pkg: String = ""
    ): ViewGroup.MarginLayoutParams {
        // Builds params from a style alone: a missing (id 0) or unreadable style gives
        // wrap_content with zero margins. Unlike getInputLayoutParams, the per-side margins
        // default to 0, and width and height can be set, defaulting to wrap_content. Example: a
        // style with width 100px and margin 10px gives 100 by wrap_content with 10 on every side.
        val id = if (styleRes != -1) styleRes else getStyleId(res, name, pkg)
        val params = ViewGroup.MarginLayoutParams(-2, -2)
        if (id == 0) return params
        var mTypedArray: TypedArray? = null
        try {
            // Throws for an id that names no resource, which leaves mTypedArray null and returns
            // the plain params.
            res.getResourceName(id)
            mTypedArray = res.newTheme().obtainStyledAttributes(id, R.styleable.LockSkinView)
        } catch (_: Exception) {
        }
        if (mTypedArray == null) return params
        val count = mTypedArray.indexCount
        for (i in 0 until count) {
            val index = mTypedArray.getIndex(i)
            // Indekser i LockSkinView: 12 bredde, 13 højde, 14 margin, 15-18 venstre/top/højre/bund
            when (index) {
                14 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    if (margin != -1) {
                        params.leftMargin = margin
                        params.topMargin = margin
                        params.rightMargin = margin
                        params.bottomMargin = margin
                    }
                }
                15 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, 0)
                    params.leftMargin = margin
                }
                16 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, 0)
                    params.topMargin = margin
                }
                17 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, 0)
                    params.rightMargin = margin
                }
                18 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, 0)
                    params.bottomMargin = margin
                }
                12 -> {
                    val width = mTypedArray.getDimensionPixelSize(index, -2)
                    params.width = width
                }
                13 -> {
                    val height = mTypedArray.getDimensionPixelSize(index, -2)
                    params.height = height
                }
            }
        }
        mTypedArray.recycle()
        return params
    }

    fun applyStyleAttrs(
        res: Resources,
        view: View,
        @StyleRes styleRes: Int = -1,
        name: String = "",
        pkg: String = ""
    ) {
        // Maps each LockSkinView attribute the style defines onto the view: text color, size and
        // hint color only on a TextView, image and tint only on an ImageView, foreground only on a
        // FrameLayout, margins only with MarginLayoutParams; background, padding, size and
        // visibility apply to any view. Attributes without a case are ignored, and without a
        // readable style the view is left untouched.
        val id = if (styleRes != -1) styleRes else getStyleId(res, name, pkg)
        var mTypedArray: TypedArray? = null
        try {
            res.getResourceName(id)
            mTypedArray = res.newTheme().obtainStyledAttributes(id, R.styleable.LockSkinView)
        } catch (_: Exception) {
        }
        if (mTypedArray == null) return
        // Current padding is captured so each side-specific case changes one side and keeps the
        // others, writing all four back at once.
        var paddingLeft = view.paddingLeft
        var paddingRight = view.paddingRight
        var paddingTop = view.paddingTop
        var paddingBottom = view.paddingBottom
        val count = mTypedArray.indexCount
        for (j in 0 until count) {
            val index = mTypedArray.getIndex(j)
            // Indekser i LockSkinView-styleable
            when (index) {
                1 -> {
                    if (view is TextView) {
                        val color = mTypedArray.getColor(index, -1)
                        view.setTextColor(color)
                    }
                }
                0 -> {
                    if (view is TextView) {
                        val size = mTypedArray.getDimensionPixelSize(index, -1)
                        if (size != -1) {
                            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
                        }
                    }
                }
                2 -> {
                    if (view is TextView) {
                        val color = mTypedArray.getColor(index, -3355444)
                        view.setHintTextColor(color)
                    }
                }
                19 -> {
                    // An absent id reads as -1, which makes loadDrawable look up an empty name,
                    // get id 0 and return null, so nothing is set.
                    val resId = mTypedArray.getResourceId(index, -1)
                    val drawable = loadDrawable(res, resId)
                    if (drawable != null && view is android.widget.FrameLayout) {
                        view.foreground = loadDrawable(res, resId)
                    }
                }
                20 -> {
                    if (view is ImageView) {
                        // A failed lookup passes null to setImageDrawable, which clears the image.
                        val resId = mTypedArray.getResourceId(index, -1)
                        val drawable = loadDrawable(res, resId)
                        view.setImageDrawable(drawable)
                    }
                }
                21 -> {
                    if (view is ImageView) {
                        // getColorAttr resolves a color reference through res, so a tint can point
                        // at a color resource in the theme package.
                        val color = getColorAttr(res, mTypedArray, index)
                        view.setColorFilter(color)
                    }
                }
                5 -> {
                    val drawable = loadDrawable(res, mTypedArray.getResourceId(index, -1))
                    if (drawable != null) {
                        view.setBackgroundCompat(drawable)
                    }
                }
                6 -> {
                    val padding = mTypedArray.getDimensionPixelSize(index, -1)
                    if (padding != -1) {
                        view.setPadding(padding, padding, padding, padding)
                    }
                }
                7 -> {
                    // Example: a view with padding 4 on every side and a style setting only left
                    // and bottom padding to 10 ends with 10, 4, 4, 10 for left, top, right and
                    // bottom.
                    val padding = mTypedArray.getDimensionPixelSize(index, paddingLeft)
                    paddingLeft = padding
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
                8 -> {
                    val padding = mTypedArray.getDimensionPixelSize(index, paddingLeft)
                    paddingTop = padding
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
                9 -> {
                    val padding = mTypedArray.getDimensionPixelSize(index, paddingLeft)
                    paddingRight = padding
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
                10 -> {
                    val padding = mTypedArray.getDimensionPixelSize(index, paddingLeft)
                    paddingBottom = padding
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
                12 -> {
                    // getDimensionAttr passes plain integers through unchanged, so a width written
                    // as -1 or -2 arrives as a layout constant, and -10 marks a value that could
                    // not be read, leaving the size alone. The view must already have layout
                    // params, because they are modified in place.
                    val width = getDimensionAttr(mTypedArray, index)
                    if (width != -10) {
                        val params = view.layoutParams
                        params.width = width
                        view.layoutParams = params
                    }
                }
                13 -> {
                    val height = getDimensionAttr(mTypedArray, index)
                    if (height != -10) {
                        val params = view.layoutParams
                        params.height = height
                        view.layoutParams = params
                    }
                }
                4 -> {
                    // Params of other types are assigned back unchanged; reassigning them makes
                    // the view request a new layout pass.
                    val params = view.layoutParams
                    val gravity = mTypedArray.getInt(index, -1)
                    when (params) {
                        is android.widget.LinearLayout.LayoutParams -> {
                            params.gravity = gravity
                        }
                        is android.widget.FrameLayout.LayoutParams -> {
                            params.gravity = gravity
                        }
                    }
                    view.layoutParams = params
                }
                3 -> {
                    // Sets the gravity of the view's own content, while index 4 sets where the
                    // parent places the view.
                    val gravity = mTypedArray.getInt(index, -1)
                    if (view is android.widget.LinearLayout) {
                        view.gravity = gravity
                    } else if (view is android.widget.TextView) {
                        view.gravity = gravity
                    }
                }
                14 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    if (params is android.view.ViewGroup.MarginLayoutParams) {
                        params.leftMargin = margin
                        params.topMargin = margin
                        params.rightMargin = margin
                        params.bottomMargin = margin
                        view.layoutParams = params
                    }
                }
                15 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    // Per-side margins skip -1, so a style can leave a side untouched; params are
                    // reassigned so the change takes effect.
                    if (margin != -1 && params is android.view.ViewGroup.MarginLayoutParams) {
                        params.leftMargin = margin
                        view.layoutParams = params
                    }
                }
                16 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    if (margin != -1 && params is android.view.ViewGroup.MarginLayoutParams) {
                        params.topMargin = margin
                        view.layoutParams = params
                    }
                }
                17 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    if (margin != -1 && params is android.view.ViewGroup.MarginLayoutParams) {
                        params.rightMargin = margin
                        view.layoutParams = params
                    }
                }
                18 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    if (margin != -1 && params is android.view.ViewGroup.MarginLayoutParams) {
                        params.bottomMargin = margin
                        view.layoutParams = params
                    }
                }
                11 -> {
                    // The style's integer is applied directly as the visibility value.
                    val visibility = mTypedArray.getInt(index, View.VISIBLE)
                    view.visibility = visibility
                }
            }
        }
        mTypedArray.recycle()
    }
    
    fun applyStyle(
        res: Resources,
        view: View,
        @StyleRes styleRes: Int
    ) {
        // Handles every attribute exactly as applyStyleAttrs does, but only for an explicit style
        // id; a change to one mapping needs the same change in the other to keep the two in step.
        val id = styleRes
        var mTypedArray: TypedArray? = null
        try {
            res.getResourceName(id)
            mTypedArray = res.newTheme().obtainStyledAttributes(id, R.styleable.LockSkinView)
        } catch (_: Exception) {
        }
        if (mTypedArray == null) return
        var paddingLeft = view.paddingLeft
        var paddingRight = view.paddingRight
        var paddingTop = view.paddingTop
        var paddingBottom = view.paddingBottom
        val count = mTypedArray.indexCount
        for (j in 0 until count) {
            val index = mTypedArray.getIndex(j)
            // Indekser i LockSkinView-styleable
            when (index) {
                1 -> {
                    if (view is TextView) {
                        val color = mTypedArray.getColor(index, -1)
                        view.setTextColor(color)
                    }
                }
                0 -> {
                    if (view is TextView) {
                        val size = mTypedArray.getDimensionPixelSize(index, -1)
                        if (size != -1) {
                            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
                        }
                    }
                }
                2 -> {
                    if (view is TextView) {
                        val color = mTypedArray.getColor(index, -3355444)
                        view.setHintTextColor(color)
                    }
                }
                19 -> {
                    val resId = mTypedArray.getResourceId(index, -1)
                    val drawable = loadDrawable(res, resId)
                    if (drawable != null && view is android.widget.FrameLayout) {
                        view.foreground = loadDrawable(res, resId)
                    }
                }
                20 -> {
                    if (view is ImageView) {
                        val resId = mTypedArray.getResourceId(index, -1)
                        val drawable = loadDrawable(res, resId)
                        view.setImageDrawable(drawable)
                    }
                }
                21 -> {
                    if (view is ImageView) {
                        val color = getColorAttr(res, mTypedArray, index)
                        view.setColorFilter(color)
                    }
                }
                5 -> {
                    val drawable = loadDrawable(res, mTypedArray.getResourceId(index, -1))
                    if (drawable != null) {
                        view.setBackgroundCompat(drawable)
                    }
                }
                6 -> {
                    val padding = mTypedArray.getDimensionPixelSize(index, -1)
                    if (padding != -1) {
                        view.setPadding(padding, padding, padding, padding)
                    }
                }
                7 -> {
                    val padding = mTypedArray.getDimensionPixelSize(index, paddingLeft)
                    paddingLeft = padding
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
                8 -> {
                    val padding = mTypedArray.getDimensionPixelSize(index, paddingLeft)
                    paddingTop = padding
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
                9 -> {
                    val padding = mTypedArray.getDimensionPixelSize(index, paddingLeft)
                    paddingRight = padding
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
                10 -> {
                    val padding = mTypedArray.getDimensionPixelSize(index, paddingLeft)
                    paddingBottom = padding
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
                12 -> {
                    val width = getDimensionAttr(mTypedArray, index)
                    if (width != -10) {
                        val params = view.layoutParams
                        params.width = width
                        view.layoutParams = params
                    }
                }
                13 -> {
                    val height = getDimensionAttr(mTypedArray, index)
                    if (height != -10) {
                        val params = view.layoutParams
                        params.height = height
                        view.layoutParams = params
                    }
                }
                4 -> {
                    val params = view.layoutParams
                    val gravity = mTypedArray.getInt(index, -1)
                    when (params) {
                        is android.widget.LinearLayout.LayoutParams -> {
                            params.gravity = gravity
                        }
                        is android.widget.FrameLayout.LayoutParams -> {
                            params.gravity = gravity
                        }
                    }
                    view.layoutParams = params
                }
                3 -> {
                    val gravity = mTypedArray.getInt(index, -1)
                    if (view is android.widget.LinearLayout) {
                        view.gravity = gravity
                    } else if (view is android.widget.TextView) {
                        view.gravity = gravity
                    }
                }
                14 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    if (params is android.view.ViewGroup.MarginLayoutParams) {
                        params.leftMargin = margin
                        params.topMargin = margin
                        params.rightMargin = margin
                        params.bottomMargin = margin
                        view.layoutParams = params
                    }
                }
                15 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    if (margin != -1 && params is android.view.ViewGroup.MarginLayoutParams) {
                        params.leftMargin = margin
                        view.layoutParams = params
                    }
                }
                16 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    if (margin != -1 && params is android.view.ViewGroup.MarginLayoutParams) {
                        params.topMargin = margin
                        view.layoutParams = params
                    }
                }
                17 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    if (margin != -1 && params is android.view.ViewGroup.MarginLayoutParams) {
                        params.rightMargin = margin
                        view.layoutParams = params
                    }
                }
                18 -> {
                    val margin = mTypedArray.getDimensionPixelSize(index, -1)
                    val params = view.layoutParams
                    if (margin != -1 && params is android.view.ViewGroup.MarginLayoutParams) {
                        params.bottomMargin = margin
                        view.layoutParams = params
                    }
                }
                11 -> {
                    val visibility = mTypedArray.getInt(index, View.VISIBLE)
                    view.visibility = visibility
                }
            }
        }
        mTypedArray.recycle()
    }

    private fun getDimensionAttr(
        mTypedArray: TypedArray,
        index: Int
    ): Int {
        // The raw value type is checked first: a plain decimal integer is returned as written,
        // anything else goes through getDimensionPixelSize, which converts units to pixels.
        // Example: 48dp at density 2.0 gives 96; an attribute with no value gives -10.
        val typedValue = TypedValue()
        mTypedArray.getValue(index, typedValue)
        val result = if (typedValue.type == TypedValue.TYPE_INT_DEC) {
            typedValue.data
        } else mTypedArray.getDimensionPixelSize(index, -10)
        return result
    }

    @ColorInt
    private fun getColorAttr(
        res: Resources,
        mTypedArray: TypedArray,
        index: Int
    ): Int {
        var result = 0
        val typedValue = TypedValue()
        mTypedArray.getValue(index, typedValue)
        // A positive resourceId means the value came from a referenced resource, which is resolved
        // again through res and gives 0 on failure; otherwise data holds the literal ARGB value,
        // so #FF0000 becomes 0xFFFF0000.
        result = if (typedValue.resourceId > 0) {
            try {
                ResourcesCompat.getColor(res, typedValue.resourceId, null)
            } catch (_: Exception) {
                0
            }
        } else {
            typedValue.data
        }
        return result
    }

    /**
     * Returns 0 for a missing style, which the style readers above treat as no style.
     */
    @StyleRes
    fun getStyleId(res: Resources, name: String, pkg: String): Int =
        res.getIdentifier(name, "style", pkg)

    @WorkerThread
    fun loadSkins(ctx: Context): List<SkinItem> {
        // Parses the "themes" array from loadThemeJson; a missing array yields an empty list, and
        // an error partway through keeps the entries parsed before it. The file and asset reads
        // are why it belongs off the main thread.
        val list = ArrayList<SkinItem>()
        try {
            val json = loadThemeJson(ctx)
            val jsonObject = JSONObject(json)
            val jsonArray = jsonObject.optJSONArray("themes") ?: JSONArray()
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                list.add(SkinItem.parse(ctx, item))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return list
    }

    /** Læser temaerne fra assets og gemmer dem som theme-json-filen. */
    @WorkerThread
    fun getCachedSkins(ctx: Context): List<SkinItem> {
        // When DisplayUtils.isExternalStorageMounted returns false it returns an empty list and
        // neither reads the asset nor writes the file.
        if (!DisplayUtils.isExternalStorageMounted()) {
            return ArrayList()
        }
        val list = ArrayList<SkinItem>()
        val json = AssetReader.readAssetText(ctx, "theme/theme_cache.json") ?: ""
        try {
            val jsonObject = JSONObject(json)
            val jsonArray = jsonObject.optJSONArray("themes") ?: JSONArray()
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                list.add(SkinItem.parse(ctx, item))
            }
            // The file is written only after every entry has parsed, so a catalog that fails to
            // parse never replaces the filesDir copy; once written, loadThemeJson returns this
            // asset text.
            saveThemeJson(ctx, json)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return list
    }

    fun applyImageDrawable(res: Resources, view: ImageView, name: String, default: Drawable?, pkg: String) {
        // A theme without the named drawable shows default instead; a null default clears the
        // image.
        val drawable = loadDrawable(res, name = name, pkg = pkg)
        if (drawable != null) view.setImageDrawable(drawable)
        else view.setImageDrawable(default)
    }

    fun applyViewBackground(res: Resources, view: View, name: String, @DrawableRes defaultRes: Int = -1, pkg: String) {
        // The fallback resource is resolved by the view against its own context, not res; with
        // defaultRes -1 and no theme drawable the current background stays as it is.
        val drawable = loadDrawable(res, name = name, pkg = pkg)
        if (drawable != null) {
            view.setBackgroundCompat(drawable)
        } else if (defaultRes != -1) {
            view.setBackgroundResource(defaultRes)
        }
    }
}
