/*
 * Holds a theme's resources and package and loads its AnimationConfig once, when the object is
 * built. That config supplies the portrait and landscape frame lists. Named bitmaps are decoded
 * from the theme through ThemeHelper.
 */
package com.elnonor.applock.kernel.animation

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elnonor.applock.AsuraApp
import com.elnonor.applock.util.ThemeHelper
import app.imageloader.BitmapLruCache

class WallAnimThemeData(private val resources: Resources, private val pkg: String) {

    companion object {

        /**
         * Created when the companion is first used, from the app's own resources with an empty
         * package, which is the case isDefault checks for.
         */
        private val DEFAULT: WallAnimThemeData = WallAnimThemeData(
            AsuraApp.get().resources, "")

        fun getDefault(): WallAnimThemeData {
            return DEFAULT
        }

    }

    fun isDefault(): Boolean {
        return pkg.isEmpty()
    }

    private val cache = AnimationConfig.load(resources, pkg)

    fun hasCache(): Boolean {
        return cache.land
    }

    fun getEntries(land: Boolean): ArrayList<AnimationFrame> {
        return if (land) {
            cache.landFrames
        } else {
            cache.portFrames
        }
    }

    private val imageCache: BitmapLruCache by lazy(ImageCacheFactory)

    fun loadBitmap(name: String, options: BitmapFactory.Options?): Bitmap? {
        return ThemeHelper.decodeBitmap(resources, name = name, pkg = pkg, options = options)
    }

    private object ImageCacheFactory : () -> BitmapLruCache {

        override fun invoke(): BitmapLruCache {
            // The capacity is an eighth of the runtime's maximum heap, converted to Int.
            return BitmapLruCache(((Runtime.getRuntime().maxMemory().toInt()).div(8)))
        }
    }
}
