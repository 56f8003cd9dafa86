/*
 * Gives the lock screen one theme's look: animation frame lists, drawables, bitmaps, sizes and
 * layout params, all resolved against a resources object and a theme package name. The theme is
 * parsed once, when the object is built, and getters read its fields; a missing state entry gives
 * an empty list rather than null. Named images are decoded through ThemeHelper, and
 * getCachedBitmap keeps the decoded results in a lazily built LRU cache that clearCache empties.
 * An empty package name marks the default theme, and the companion holds one shared default
 * instance.
 */
package com.elnonor.applock.kernel.animation

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.util.ThemeHelper
import app.android.extensions.setBackgroundCompat
import app.imageloader.BitmapLruCache

class LiveThemeData(private val resources: Resources, private val themePackage: String) {

    /**
     * Cache budget is one eighth of the heap limit, e.g. a 256 MB max gives 32 MB, in the units
     * BitmapLruCache uses.
     */
    private val imageCache: BitmapLruCache by lazy { BitmapLruCache(Runtime.getRuntime().maxMemory().toInt() / 8) }
    /**
     * Parsed eagerly at construction, so the parse cost is paid even if no getter is ever read.
     */
    private val theme = Theme.parse(resources, themePackage)

    companion object {
        // Built the first time the companion is touched, using the application's resources and an
        // empty package, for which isDefaultTheme returns true.
        private val defaultTheme = LiveThemeData(AsuraApp.get().resources, "")
        val default: LiveThemeData
            get() = defaultTheme
    }

    fun patternLines(primary: Boolean): ArrayList<AnimationFrame> {
        return if (primary) theme.primaryLines else theme.secondaryLines
    }

    /**
     * Unlike getCachedBitmap, this decodes the bitmap again on every call and bypasses the cache.
     */
    fun patternBitmap(primary: Boolean): Bitmap? {
        return when (primary) {
            true -> loadBitmap(theme.primaryBitmap)
            false -> loadBitmap(theme.secondaryBitmap)
        }
    }

    /**
     * A missing DOWN entry yields a new empty list on each read, so callers can iterate without a
     * null check.
     */
    val downLines: ArrayList<AnimationFrame>
        get() = theme.stateLines["DOWN"] ?: ArrayList()

    val errorDrawable: Drawable?
        get() {
            // The drawable name comes from patternLines, while errorLines reads stateLines; no
            // entry gives null.
            val name = theme.patternLines["ERROR"] ?: return null
            val id = ThemeHelper.getDrawableId(resources, name, themePackage)
            // A resource id of 0 is Android's "not found" value, so an unresolved name also gives
            // null.
            if (id == 0) {
                return null
            }
            return ThemeHelper.loadDrawable(resources, id)
        }

    val errorLines: ArrayList<AnimationFrame>
        get() = theme.stateLines["ERROR"] ?: ArrayList()

    val cellLines: ArrayList<AnimationFrame>
        get() = theme.cellLines

    // a size of 0 in the theme falls back to 10
    val patternSize: Int
        get() = if (theme.patternSize == 0) 10 else theme.patternSize

    val normalDrawable: Drawable?
        get() {
            val name = theme.patternLines["NORM"] ?: return null
            val id = ThemeHelper.getDrawableId(resources, name, themePackage)
            if (id == 0) {
                return null
            }
            return ThemeHelper.loadDrawable(resources, id)
        }

    val selectedLines: ArrayList<AnimationFrame>
        get() = theme.selectedLines

    val normalLines: ArrayList<AnimationFrame>
        get() = theme.stateLines["NORM"] ?: ArrayList()

    val pathLines: ArrayList<AnimationFrame>
        get() = theme.pathLines

    val isDefaultTheme: Boolean
        get() = themePackage.isEmpty()

    val isPathHidden: Boolean
        get() = theme.isPathHidden

    val isTactile: Boolean
        get() = theme.isTactile

    val lineThickness: Int
        get() = theme.lineThickness

    val lineGroups: ArrayList<ArrayList<AnimationFrame>>
        get() = theme.lineGroups

    /**
     * Does nothing when the name resolves to no drawable or loading returns null, so the view
     * keeps its current background.
     */
    fun applyBackground(view: View, name: String) {
        val id = ThemeHelper.getDrawableId(resources, name, themePackage)
        if (id == 0) {
            return
        }
        val drawable = ThemeHelper.loadDrawable(resources, id)
        if (drawable != null) {
            view.setBackgroundCompat(drawable)
        }
    }

    fun getCachedBitmap(name: String): Bitmap? {
        // The cache is checked first and the bitmap is decoded only on a miss; a failed decode is
        // not stored, so a missing image is decoded again on the next call.
        var bitmap = imageCache.get(name)
        if (bitmap == null) {
            bitmap = loadBitmap(name)
            if (bitmap != null) {
                imageCache.put(name, bitmap)
            }
        }
        return bitmap
    }

    fun getLayoutParamsFor(name: String): ViewGroup.MarginLayoutParams {
        return ThemeHelper.getStyleLayoutParams(resources, name = name, pkg = themePackage)
    }

    fun loadBitmap(name: String, options: BitmapFactory.Options? = null): Bitmap? {
        return ThemeHelper.decodeBitmap(resources, name = name, pkg = themePackage, options = options)
    }

    fun clearCache() {
        // Any error from eviction is swallowed so that the GC requests below still run.
        try {
            imageCache.evictAll()
        } catch (e: Throwable) {
        }
        // These calls are only hints, and the runtime may ignore them.
        System.gc()
        System.runFinalization()
    }
}
