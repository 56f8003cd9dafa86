/*
 * Checks the camera and storage grants, usage-stats access, overlay drawing and accessibility
 * services, and opens or watches the matching system settings. Check methods read the current
 * state through ContextCompat, AppOpsManager or Settings, and most of them turn a thrown error
 * into false. The open methods launch a system settings screen and report whether the launch
 * succeeded. The watch methods register AppOpsManager listeners, so a caller learns when the user
 * changes an op on those screens. The one-shot usage-stats watcher reuses one OpChangeHolder
 * cached in the shared listeners map, so each call replaces the previous callback.
 */
package app.device

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.android.extensions.ContextUtils

internal object PermissionHelper {

    /**
     * Cache of listeners keyed by string; only "key_usage_stats" is used, and it holds the
     * OpChangeHolder that watchUsageStats reuses. Only the creation of the map is synchronized.
     */
    private val listeners by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        mutableMapOf<String, Any>()
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    // PUBLIC
    //--------------------------------------------------------------------------------------------------------------------------------

    /**
     * has camera permission
     * @param ctx Context
     */
    fun hasCameraPermission(ctx: Context): Boolean {
        // True only when CAMERA is currently granted to the caller; a denied or never-requested
        // permission gives false.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            return false
        }
    }

    /**
     * Whether a rationale for the camera permission should be shown.
     */
    fun shouldShowCameraRationale(act: Activity): Boolean {
        // ActivityCompat returns true when the user has denied the permission before without
        // blocking further prompts, so the caller can explain the request before asking again.
        return ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.CAMERA)
    }

    /**
     * has storage permission
     * @param ctx Context
     */
    fun hasStoragePermission(ctx: Context): Boolean {
        // Same check as hasCameraPermission, applied to WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            return false
        }
    }

    fun hasUsageStatsPermission(ctx: Context): Boolean {
        val currentApiVersion = Build.VERSION.SDK_INT
        // On KitKat and older the app-op lookup is skipped and access is reported as granted.
        if (currentApiVersion <= Build.VERSION_CODES.KITKAT) {
            return true
        }
        try {
            val appOps = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
            // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give
            // false.
            return mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Throwable) {
        }
        // Reached when the service lookup, the cast or checkOp throws, so an error reads as no
        // access.
        return false
    }

    fun shouldShowStorageRationale(act: Activity): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun canDrawOverlays(ctx: Context): Boolean {
        var result = true
        // Before Marshmallow no check is made and the default true is returned; from M the system
        // setting decides, and an exception counts as not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                result = Settings.canDrawOverlays(ctx)
            } catch (e: Exception) {
                e.printStackTrace()
                result = false
            }
        }
        return result
    }

    @TargetApi(23)
    fun openOverlaySettings(ctx: Context, pkg: String = ctx.packageName): Boolean {
        try {
            //get intent for overlay settings ACTION_MANAGE_OVERLAY_PERMISSION
            val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.fromParts("package", pkg, null))
            // NEW_TASK lets a non-Activity context, such as an application or service context,
            // start the settings screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
            // The package Uri targets the screen for pkg; false is returned instead when
            // startActivity throws, for example when no activity handles the action.
            return true
        } catch (e: Exception) {
            return false
        }
    }

    fun openAccessibilitySettings(ctx: Context): Boolean {
        try {
            //get intent for accessibility settings ACTION_ACCESSIBILITY_SETTINGS
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    fun isAccessibilityServiceEnabled(ctx: Context, serviceClzName: String): Boolean {
        try {
            // The setting holds the names of the enabled service components, or null when none is
            // enabled, which gives false.
            val accessibilityServices = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            // Plain substring test, so serviceClzName may be a full component name or just part of
            // one.
            if (accessibilityServices != null && accessibilityServices.contains(serviceClzName)) {
                return true
            } else {
                return false
            }
        } catch (_: Throwable) {
        }
        return false
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun openUsageAccessSettings(ctx: Context): Boolean {
        try {
            // Returns false if startActivity throws, for example when the device has no usage
            // access screen.
            ctx.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            return true
        } catch (e: Exception) {
        }
        return false
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun watchUsageStats(
        ctx: Context,
        pkg: String = ctx.packageName,
        callback: (() -> Unit)? = null
    ) {
        // If no AppOpsManager is obtained, nothing is registered and the callback never fires.
        val manager = ContextUtils.getSystemServiceSafe(ctx, Context.APP_OPS_SERVICE) as AppOpsManager?
        if (manager != null) {
            // The same holder instance is reused on every call, so a new call replaces the
            // callback of any earlier watch still pending.
            val listener = usageStatsListener
            // One-shot: invoke the callback once access is granted, then stop watching.
            listener.setCallback { op, _ ->
                if (manager.checkOp(op, Process.myUid(), pkg) == AppOpsManager.MODE_ALLOWED) {
                    callback?.invoke()
                }
                // Unregisters on the first change notification whether or not access was granted,
                // so a denial ends the watch without a callback.
                manager.stopWatchingMode(listener)

            }
            // The holder's callback gets the changed op's name and rechecks its mode for this
            // process's uid.
            manager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, pkg, listener)
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun watchUsageStatsChanges(
        ctx: Context,
        pkg: String = ctx.packageName,
        callback: (() -> Unit)? = null
    ) {
        val manager = ContextUtils.getSystemServiceSafe(ctx, Context.APP_OPS_SERVICE) as AppOpsManager?
        if (manager != null) {
            try {
                // Each call registers a new anonymous listener that stays registered; the callback
                // fires on every change of the op without checking the new mode.
                manager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, pkg, object : AppOpsManager.OnOpChangedListener {
                    override fun onOpChanged(op: String?, pkg: String?) {
                        if (AppOpsManager.OPSTR_GET_USAGE_STATS == op) {
                            callback?.invoke()
                        }
                    }
                })
            } catch (e: Throwable) {
                // A failed registration is only logged, and the callback then never fires.
                e.printStackTrace()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun watchOverlayChanges(
        ctx: Context,
        pkg: String = ctx.packageName,
        callback: (() -> Unit)? = null
    ) {
        val manager = ContextUtils.getSystemServiceSafe(ctx, Context.APP_OPS_SERVICE) as AppOpsManager?
        if (manager != null) {
            try {
                // Same pattern as watchUsageStatsChanges, applied to the system-alert-window
                // (overlay) op, which exists from M.
                manager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, pkg, object : AppOpsManager.OnOpChangedListener {
                    override fun onOpChanged(op: String?, pkg: String?) {
                        if (AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW == op) {
                            callback?.invoke()
                        }
                    }
                })
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    // PRIVATE
    //--------------------------------------------------------------------------------------------------------------------------------

    @get:TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private val usageStatsListener: OpChangeHolder
        get() {
            // The safe cast gives null for a missing key or a value of another type; a new holder
            // is then stored, and later calls get that same instance.
            @Suppress("UNCHECKED_CAST")
            var listener = listeners["key_usage_stats"] as? OpChangeHolder
            if (listener == null) {
                listener = OpChangeHolder()
                listeners["key_usage_stats"] = listener
            }
            return listener
        }

}

/**
 * Listener whose action can be swapped after registration, so one registered instance serves
 * successive watchUsageStats calls.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
private class OpChangeHolder : AppOpsManager.OnOpChangedListener {

    private var callback: ((op: String, pkg: String) -> Unit)? = null

    fun setCallback(callback: ((op: String, pkg: String) -> Unit)?) {
        this.callback = callback
    }

    override fun onOpChanged(op: String, packageName: String) {
        try {
            // Throwables from the callback are swallowed so they never escape onOpChanged.
            callback?.invoke(op, packageName)
        } catch (_: Throwable) {
        }
    }
}
