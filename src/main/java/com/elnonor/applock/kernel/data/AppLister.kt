/*
 * Builds the two app lists used for choosing what to lock, and provides helpers for lock state,
 * sorting, package classification, saved short-exit entries and delay settings. buildGroups makes
 * group 0 from fixed, preselected entries, then group 2 from launcher activities. Scanning
 * launcher activities also appends mail and gallery apps to group 0's list, so group 0 must exist
 * first. applyDefaultStates and applyLocks then set each item's locked flag and reorder with
 * ItemComparator. The object holds no state of its own; the short-exit map lives in a file under
 * filesDir.
 */
package com.elnonor.applock.kernel.data

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import app.device.DisplayUtils
import app.device.IntentUtils
import app.io.FileHelper
import com.elnonor.applock.R
import com.elnonor.applock.util.AppLockHelper
import com.elnonor.applock.util.SettingsDefaults
import com.elnonor.applock.util.SettingsStore
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

object AppLister {
    /**
     * Returns exactly two groups: index 0 is the recommended group with id 0, and index 1 is the
     * general group with id 2.
     */
    fun buildGroups(ctx: Context): List<SceneData> {
        val groups: MutableList<SceneData> = ArrayList<SceneData>()
        val defaults = SceneData()
        defaults.id = 0
        defaults.name = ctx.getString(R.string.title_recommend)
        defaults.apps = buildDefaultItems(ctx)
        groups.add(defaults)
        val user = SceneData()
        user.id = 2
        user.name = ctx.getString(R.string.title_general)
        // groups[0].apps is passed as a mutable list and may get mail or gallery items added, so
        // the recommended group must be built before this call.
        user.apps = collectLaunchableApps(ctx, groups[0].apps)
        groups.add(user)
        return groups
    }

    /**
     * Every entry is preselected with sceneId -1, and packageName and details hold the same
     * package string.
     */
    private fun buildDefaultItems(context: Context): MutableList<AppInfo> {
        val items: MutableList<AppInfo> = ArrayList<AppInfo>()
        // The old flag is read before any lock is written so it can be carried over below.
        val hasOldInfoLock = SettingsStore.isAppInfoLocked(context)
        // The notification pseudo-package is offered only on API level 18 and above.
        if (Build.VERSION.SDK_INT >= 18) {
            val notification = AppInfo()
            notification.selected = true
            notification.sceneId = -1
            notification.label = context.getString(R.string.notification_lock_title)
            notification.tag = context.getString(R.string.notification_item_desc)
            notification.packageName = "com.elnonor.notification"
            notification.details = "com.elnonor.notification"
            items.add(notification)
        }
        val settings = AppInfo()
        settings.selected = true
        settings.sceneId = -1
        settings.label = AppLockHelper.loadAppLabel(context, "com.android.settings")
        settings.packageName = "com.android.settings"
        settings.details = "com.android.settings"
        items.add(settings)
        // A set legacy flag becomes a real lock on the settings package, and is then cleared so
        // the carry-over runs once.
        if (hasOldInfoLock) {
            LockManager.getInstance().addPkgToLock(context, "com.android.settings", -1, false)
            SettingsStore.clearAppInfoLocked(context)
        }
        if (DisplayUtils.isPackageInstalled(context, "com.android.vending")) {
            val vending = AppInfo()
            vending.selected = true
            vending.sceneId = -1
            vending.label = AppLockHelper.loadAppLabel(context, "com.android.vending")
            vending.packageName = "com.android.vending"
            vending.details = "com.android.vending"
            items.add(vending)
        }
        val controlPanel = AppInfo()
        controlPanel.selected = true
        controlPanel.sceneId = -1
        controlPanel.label = AppLockHelper.loadAppLabel(context, "com.sec.android.app.controlpanel")
        controlPanel.packageName = "com.sec.android.app.controlpanel"
        controlPanel.details = "com.sec.android.app.controlpanel"
        // An empty label is taken to mean the package is absent, so the entry is dropped.
        if (controlPanel.label.isNotEmpty()) {
            items.add(controlPanel)
        }
        // Below API 29 getExcludedPackages returns an empty list, so this loop adds nothing there.
        for (protectedPackage in getExcludedPackages(context)) {
            if (!DisplayUtils.isPackageInstalled(context, protectedPackage)) continue
            val item = AppInfo()
            item.selected = true
            item.sceneId = -1
            item.label = AppLockHelper.loadAppLabel(context, protectedPackage)
            item.tag = context.getString(R.string.admin_app_desc)
            item.packageName = protectedPackage
            item.details = protectedPackage
            items.add(item)
        }
        return items
    }

    /**
     * Returns the general list; mail and gallery apps go into protectedItems instead.
     */
    private fun collectLaunchableApps(context: Context, protectedItems: MutableList<AppInfo>): MutableList<AppInfo> {
        var resolved: List<ResolveInfo>? = null
        val queryIntent = Intent("android.intent.action.MAIN")
        queryIntent.addCategory("android.intent.category.LAUNCHER")
        // A failed query is swallowed and leaves resolved null, which yields an empty list.
        try {
            resolved = context.packageManager.queryIntentActivities(queryIntent, 0)
        } catch (ignored: Exception) {
        }
        val groupApps: MutableList<AppInfo> = ArrayList<AppInfo>()
        if (resolved != null && !resolved.isEmpty()) {
            val launchers = IntentUtils.getHomeLauncherPackages(context)
            val excluded = getExcludedPackages(context)
            for (resolveInfo in resolved) {
                val activityInfo = resolveInfo.activityInfo
                val packageName = activityInfo.packageName
                val className = activityInfo.name
                // Packages in the recommended group or used as home launchers are skipped, as is
                // this app itself.
                if (excluded.contains(packageName) || launchers.contains(packageName)) continue
                if (packageName.contains("com.elnonor.applock") || isProtectedPackage(packageName)) continue
                val item = AppInfo()
                item.label = DisplayUtils.getAppLabel(context, packageName)
                item.packageName = packageName
                item.details = className
                // Bit 1 of applicationInfo.flags is ApplicationInfo.FLAG_SYSTEM, so system apps
                // get sceneId 0 and others sceneId 1.
                if (resolveInfo.activityInfo.applicationInfo.flags and 1 != 0) {
                    item.sceneId = 0
                } else {
                    item.sceneId = 1
                }
                // One package can have several launcher activities; the contains checks rely on
                // AppInfo equality to avoid adding it twice.
                if (isMailPackage(item.packageName)) {
                    item.selected = true
                    item.sceneId = -1
                    if (!protectedItems.contains(item)) {
                        protectedItems.add(item)
                    }
                } else if (!groupApps.contains(item)) {
                    groupApps.add(item)
                }
            }
        }
        return groupApps
    }

    /**
     * Matches the three fixed packages that buildDefaultItems may add, so launcher scanning does
     * not list them again.
     */
    fun isProtectedPackage(pkg: String): Boolean {
        return pkg == "com.android.settings" || pkg == "com.android.vending" || pkg == "com.sec.android.app.controlpanel"
    }

    // True for installed apps and for the app's own pseudo packages
    fun isSelectablePackage(ctx: Context, pkg: String): Boolean {
        if (pkg.isEmpty()) return false
        if (DisplayUtils.isPackageInstalled(ctx, pkg)) return true
        return pkg.startsWith("key_locked_") || pkg == "com.elnonor.notification"
    }

    /**
     * Treats both package installer names as settings packages, in addition to the settings app.
     */
    fun isSettingsPackage(pkg: String): Boolean {
        return pkg == "com.android.settings" || pkg == "com.android.packageinstaller" || pkg == "com.google.android.packageinstaller"
    }

    /**
     * Refreshes the lock state of every group from LockManager; all groups but the first are sorted.
     */
    fun applyDefaultStates(groups: List<SceneData>) {
        for (i in groups.indices) {
            val sort = i != 0
            applyDefaultState(groups[i], sort)
        }
    }

    /**
     * Reads each item's state from LockManager, one lookup per item.
     */
    fun applyDefaultState(group: SceneData, sort: Boolean) {
        for (item in group.apps) {
            item.locked = LockManager.getInstance().isPkgLocked(item.packageName)
            if (item.locked) {
                item.packageName
            }
        }
        // applyDefaultStates passes false for group 0, so the recommended group keeps its built
        // order.
        if (sort) {
            sortItems(group.apps)
        }
    }

    /**
     * Takes lock state from the given list instead of LockManager, and sorts every group, group 0
     * included. An item absent from locks is set to unlocked.
     */
    fun applyLocks(groups: List<SceneData>, locks: List<String>) {
        for (group in groups) {
            for (item in group.apps) {
                item.locked = locks.contains(item.packageName)
            }
            sortItems(group.apps)
        }
    }

    fun isGalleryPackage(pkg: String): Boolean {
        return TextUtils.equals("com.cooliris.media", pkg) || TextUtils.equals("com.android.gallery3d", pkg) || TextUtils.equals(
            "com.google.android.gallery3d", pkg
        ) || TextUtils.equals("com.sec.android.gallery3d", pkg) || TextUtils.equals(
            "com.android.gallery",
            pkg
        )
    }

    /**
     * Galleries count as mail packages, so they are moved to the recommended group and sorted
     * after the other mail apps.
     */
    fun isMailPackage(pkg: String): Boolean {
        return TextUtils.equals("com.android.mms", pkg) || TextUtils.equals("com.google.android.email", pkg) || TextUtils.equals(
            "com.android.email", pkg
        ) || TextUtils.equals("com.google.android.gm", pkg) || isGalleryPackage(pkg)
    }

    fun isPackageInstallerPackage(pkg: String): Boolean {
        return pkg == "com.android.packageinstaller" || pkg == "com.google.android.packageinstaller"
    }

    /**
     * For example, a scene with id 3 and name "Work" gives "scene:3|Work".
     */
    @JvmStatic
    fun sceneKey(scene: Scene): String {
        return "scene:" + scene.id + "|" + scene.name
    }

    /**
     * Sorts in place: locked apps first, then mail apps, then by label.
     */
    private fun sortItems(list: MutableList<AppInfo>) {
        list.sortWith(ItemComparator.Instance)
    }

    // Reads the saved entries that have not expired yet and removes the file
    fun loadShortExitMap(ctx: Context): HashMap<String, Long> {
        val result = HashMap<String, Long>()
        val file = File(ctx.filesDir, "short_exit_map")
        // A missing file gives an empty map.
        if (!file.exists()) return result
        try {
            val now = System.currentTimeMillis()
            val json = FileHelper.readFileText(file.absolutePath)
            if (json != null) {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val entry = array.getJSONObject(i)
                    val value = entry.optLong("value")
                    // Values are absolute expiry times in milliseconds; entries at or before now
                    // are dropped.
                    if (value > now) {
                        result[entry.optString("key")] = value
                    }
                }
                // The file is deleted only after the whole array has been read. A null read or a
                // parse error leaves the file in place.
                file.delete()
            }
        } catch (e: Throwable) {
        }
        return result
    }

    /**
     * Overwrites the file with a JSON array of key/value objects in the format loadShortExitMap
     * reads; any error is swallowed.
     */
    fun saveShortExitMap(ctx: Context, maps: HashMap<String, Long>) {
        try {
            val array = JSONArray()
            for ((key, value) in maps.entries) {
                val entry = JSONObject()
                entry.put("key", key)
                entry.put("value", value.toLong())
                array.put(entry)
            }
            val file = File(ctx.filesDir, "short_exit_map")
            FileHelper.writeText(array.toString(), file.absolutePath)
        } catch (e: Throwable) {
        }
    }

    /**
     * For example, "3MINUTES" gives 180000. "SCREEN_OFF" maps to Int.MAX_VALUE, and unknown values
     * give 0.
     */
    fun parseDelayMillis(value: String): Int {
        return when (value) {
            "0SECONDS" -> 0
            "30SECONDS" -> 30 * 1000
            "1MINUTE" -> 60 * 1000
            "3MINUTES" -> 3 * 60 * 1000
            "10MINUTES" -> 10 * 60 * 1000
            "30MINUTES" -> 30 * 60 * 1000
            "SCREEN_OFF" -> Int.MAX_VALUE
            else -> 0
        }
    }

    /**
     * Unknown values fall back to the zero-seconds label, matching parseDelayMillis.
     */
    fun delayLabel(ctx: Context, value: String): String {
        return when (value) {
            "0SECONDS" -> ctx.getString(R.string.seconds_0)
            "30SECONDS" -> ctx.getString(R.string.seconds_30)
            "1MINUTE" -> ctx.getString(R.string.minutes_1)
            "3MINUTES" -> ctx.getString(R.string.minutes_3)
            "10MINUTES" -> ctx.getString(R.string.minutes_10)
            "30MINUTES" -> ctx.getString(R.string.minutes_30)
            "SCREEN_OFF" -> ctx.getString(R.string.after_screen_off)
            else -> ctx.getString(R.string.seconds_0)
        }
    }

    /**
     * With no package given, the icon of this app is returned.
     */
    fun getAppIcon(ctx: Context, pkg: String = ctx.packageName, fallbackAsDefaultLowCost: Boolean = true): Drawable? {
        return DisplayUtils.getAppIconDrawable(ctx, pkg, fallbackAsDefaultLowCost)
    }

    fun getExcludedPackages(ctx: Context): ArrayList<String> {
        val excluded = ArrayList<String>()
        // Up to API 28 no packages are excluded, so the default string is not read.
        if (Build.VERSION.SDK_INT <= 28) return excluded
        val defaultValue = SettingsDefaults.getDefaultString(ctx)
        try {
            // Empty pieces are dropped, so "a,,b" gives a and b; duplicates are kept.
            for (pkg in defaultValue.split(",")) {
                if (pkg.isNotEmpty()) {
                    excluded.add(pkg)
                }
            }
        } catch (e: Throwable) {
        }
        // The three fixed packages are added even when parsing the default string failed.
        excluded.add("com.coloros.safecenter")
        excluded.add("com.miui.securitycenter")
        excluded.add("com.vivo.permissionmanager")
        return excluded
    }
}
