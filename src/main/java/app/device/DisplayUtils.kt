/*
 * Groups stateless device helpers for external-storage paths and state, screen power state, app
 * and activity icons as drawables or bitmaps, app labels, version info, receiver discovery and
 * system bar heights. Where these methods catch exceptions, they return a fallback value such as
 * an empty string, null, 0, false or a default instead of throwing. Icon bitmaps flow from
 * PackageManager drawables into BitmapUtils: on API 26 and later, adaptive icons go to addShadow
 * and all other drawables go to drawableToBitmap. The path helpers build on
 * getExternalStoragePath, and ThumbnailHelper's new thumbnail paths are built from
 * getThumbnailDirectory.
 */
package app.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import androidx.annotation.RequiresApi
import com.elnonor.applock.R
import app.android.extensions.getDrawableSafe
import java.io.File

object DisplayUtils {

    /**
     * Returns an empty string if the environment call throws, so the derived paths below then
     * consist of their suffix alone.
     */
    fun getExternalStoragePath(): String {
        return try {
            Environment.getExternalStorageDirectory().absolutePath
        }
        catch(e: Exception) { "" }
    }

    fun getThumbnailDirectory(): String {
        return getExternalStoragePath() + "/DCIM/.thumbnails/"
    }

    fun getAppLockVaultPath(): String {
        return getExternalStoragePath() + File.separator + "applock_valut"
    }

    /**
     * Only MEDIA_MOUNTED counts as mounted; read-only and every other state, as well as any
     * throwable, give false.
     */
    fun isExternalStorageMounted(): Boolean {
        try {
            return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        }
        catch(t: Throwable) {
            t.printStackTrace()
            return false
        }
    }

    @JvmStatic
    fun isScreenOn(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if(pm != null) {
            return if(Build.VERSION.SDK_INT >= 20) pm.isInteractive else pm.isScreenOn
        }

        return false
    }

    /**
     * Looks up the icon of pkg, which defaults to this app; when the lookup throws and fallback is
     * true, the bundled logo drawable is used instead, so with fallback true the result is null
     * only if getDrawableSafe also gives null.
     */
    fun getAppIconDrawable(ctx: Context, pkg: String = ctx.packageName, fallback: Boolean = true): Drawable? {
        var drawable = try {
            ctx.packageManager.getApplicationIcon(pkg)
        }
        catch(e: Exception) { null }

        if(fallback && drawable == null) {
            drawable = ctx.getDrawableSafe(R.drawable.alex_applock_logo)
        }

        return drawable
    }

    /**
     * Passes fallback = false so an unknown package gives null rather than a bitmap of the bundled
     * logo.
     */
    fun getAppIconBitmap(ctx: Context, pkg: String): Bitmap? {
        val drawable = getAppIconDrawable(ctx, pkg, fallback = false)
        return drawable?.let { BitmapUtils.drawableToBitmap(it) }
    }

    /**
     * Requires API 26 because AdaptiveIconDrawable exists only from there; adaptive icons go to
     * BitmapUtils.addShadow, any other drawable goes to drawableToBitmap, and a missing icon gives
     * null.
     */
    @RequiresApi(26)
    fun getAdaptiveAppIconBitmap(ctx: Context, pkg: String): Bitmap? {
        val drawable = getAppIconDrawable(ctx, pkg, fallback = false)
        return if (drawable != null) {
            return if (drawable is AdaptiveIconDrawable) {
                BitmapUtils.addShadow(ctx, drawable)
            } else {
                BitmapUtils.drawableToBitmap(drawable)
            }
        } else null
    }

    /**
     * Takes the adaptive path only on API 26 (O) and later, which keeps the RequiresApi contract
     * of getAdaptiveAppIconBitmap.
     */
    fun getAppIconBitmapAuto(ctx: Context, pkg: String): Bitmap? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getAdaptiveAppIconBitmap(ctx, pkg)
        }
        else {
            getAppIconBitmap(ctx, pkg)
        }
    }

    /**
     * Resolves the icon of one activity component named by package and class; null when the
     * component cannot be resolved or the lookup throws.
     */
    fun getActivityIcon2(ctx: Context, pkg: String, clz: String): Drawable? {
        return try {
            ctx.packageManager.getActivityIcon(ComponentName(pkg, clz))
        }
        catch(e: Exception) { null }
    }

    /**
     * Mirrors getAdaptiveAppIconBitmap for an activity icon, with the API check done inline
     * instead of delegating.
     */
    fun getActivityIconBitmap(ctx: Context, pkg: String, clz: String): Bitmap? {
        val drawable = getActivityIcon2(ctx, pkg, clz)
        return if(drawable != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (drawable is AdaptiveIconDrawable) BitmapUtils.addShadow(ctx, drawable) else BitmapUtils.drawableToBitmap(drawable)
            }
            else {
                BitmapUtils.drawableToBitmap(drawable)
            }
        } else null
    }

    /**
     * Prefers the label string resource read through the target app's own Resources and falls back
     * to getApplicationLabel when labelRes is 0; getResourcesForApplication runs in both cases, so
     * its failure also yields an empty string, as does a missing package.
     */
    fun getAppLabel(ctx: Context, pkg: String): String {
        return try {
            val appInfo = ctx.packageManager.getApplicationInfo(pkg, 0)

            val res = ctx.packageManager.getResourcesForApplication(pkg)

            if (appInfo.labelRes == 0) {
                ctx.packageManager.getApplicationLabel(appInfo).toString()
            }
            else
                res.getString(appInfo.labelRes)
        }
        catch(e: Exception) { "" }
    }

    /**
     * Collects receivers registered for the action and keeps only those whose package name starts
     * with a fixed prefix, compared case-sensitively; a failed query or no match gives an empty
     * list.
     */
    fun findReceiverComponents(ctx: Context, action: String): List<ComponentName> {
        val res = ArrayList<ComponentName>()

        val intent = Intent(action)

        val infos = try {
            ctx.packageManager.queryBroadcastReceivers(intent, 0)
        }
        catch(e: Exception) { null }

        if(infos != null && infos.isNotEmpty()) {
            for(info in infos) {
                val pkg = info.activityInfo.packageName

                if(pkg.startsWith("com.elnonor", false)) {
                    res.add(ComponentName(pkg, info.activityInfo.name))
                }
            }
        }

        return res
    }

    /**
     * Reads longVersionCode on API 28 (P) and later and versionCode before that; 0 is returned if
     * the package info cannot be read.
     */
    fun getVersionCode(ctx: Context, pkg: String = ctx.packageName): Int {
        var versionCode: Int = 0

        try {
            val manager = ctx.packageManager
            val info = manager.getPackageInfo(pkg, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = info.longVersionCode.toInt()
            } else {
                versionCode = info.versionCode
            }
        }
        catch(t: Throwable) {
            t.printStackTrace()
        }

        return versionCode
    }

    /**
     * Returns "1.0" when the package info cannot be read.
     */
    fun getVersionName(ctx: Context, pkg: String = ctx.packageName): String {
        try {
            val manager = ctx.packageManager
            val info = manager.getPackageInfo(pkg, 0)
            return info.versionName
        }
        catch(t: Throwable) {
            t.printStackTrace()
        }

        return "1.0"
    }

    /**
     * Presence is judged only by getPackageInfo succeeding, so any throwable, including the
     * name-not-found exception, means not installed.
     */
    fun isPackageInstalled(ctx: Context, pkg: String): Boolean {
        try {
            ctx.packageManager.getPackageInfo(pkg, 0)
            return true
        }
        catch(t: Throwable) {
        }

        return false
    }

    fun getStatusBarHeight(ctx: Context): Int {
        var result = 0
        try {
            // getIdentifier returns 0 when no such dimen exists, and getDimensionPixelSize(0) then
            // throws NotFoundException, which lands in the 24 dp fallback below.
            val resourceId = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
            result = ctx.resources.getDimensionPixelSize(resourceId)
        }
        catch(e: Resources.NotFoundException) {
            //try hard coded value if resource was not found
            result = DensityUtils.dpToPx(ctx, 24f)
        }

        return result
    }

    /**
     * From KitKat on, the height is returned whatever needed says; below KitKat it is returned
     * only when needed is true, otherwise 0.
     */
    fun getStatusBarHeightIfNeeded(ctx: Context, needed: Boolean = false): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getStatusBarHeight(ctx)
        }
        else if (needed) {
            return getStatusBarHeight(ctx)
        }
        else {
            return 0
        }
    }

    /**
     * Unlike getStatusBarHeight, a resource id of 0 is skipped instead of looked up, so def is
     * returned; def also survives a NotFoundException.
     */
    fun getNavigationBarHeight(ctx: Context, def: Int): Int {
        var result = def
        try {
            val resourceId = ctx.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = ctx.resources.getDimensionPixelSize(resourceId)
            }
        }
        catch(e: Resources.NotFoundException) {
        }

        return result
    }

    /**
     * Below Lollipop, def is returned without any lookup; def itself defaults to 1.
     */
    fun getNavBarHeightOrDefault(ctx: Context, def: Int = 1): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getNavigationBarHeight(ctx, def)
        }
        else {
            return def
        }
    }

}
