/*
 * Wraps Context calls so that a failure yields null, nothing or a printed stack trace instead of
 * an exception. The calls cover media path lookup, resource and service access, receiver
 * unregistering and package-scoped broadcasts. sendBroadcastExport differs from sendBroadcastSafe
 * because it resolves every receiver component for the action through DisplayUtils and sends an
 * explicit intent to each one. The ContextUtils object forwards each call to the matching
 * extension.
 */
package app.android.extensions

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import app.device.DisplayUtils

@SuppressLint("Recycle")
fun Context.queryImagePath(uri: Uri?): String? {
    if (uri == null) return null
    return try {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(uri, projection, null, null, null)
        return if (cursor != null) {
            try {
                cursor.moveToFirst()
                val columnIndex: Int = cursor.getColumnIndex(projection[0])
                val picPath: String? = cursor.getString(columnIndex)
                picPath
            } finally {
                cursor.close()
            }
        } else null
    } catch (t: Throwable) {
        t.printStackTrace()
        null
    }
}

fun Context.isInvalidated(): Boolean {
    // Contexts that are not activities, such as the application context, are never reported as
    // invalid. isDestroyed exists from API 17; older levels fall back to isFinishing.
    if (this !is Activity) return false
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) this.isDestroyed else this.isFinishing
}

fun Context.getPixelSize(@DimenRes id: Int): Int {
    return resources.getDimensionPixelSize(id)
}

/**
 * Any lookup failure, for example an unknown id, returns null instead of throwing. The null theme
 * means the drawable is loaded without theme attributes.
 */
fun Context.getDrawableSafe(@DrawableRes id: Int): Drawable? {
    return try {
        ResourcesCompat.getDrawable(resources, id, null)
    } catch (t: Throwable) {
        null
    }
}

@ColorInt
fun Context.getColorCompat(@ColorRes id: Int): Int {
    return ContextCompat.getColor(this, id)
}

@Suppress("UNCHECKED_CAST")
fun <T> Context.getSystemServiceSafe(name: String): T? {
    return try {
        getSystemService(name) as? T
    } catch (t: Throwable) {
        null
    }
}

/**
 * unregisterReceiver throws for a receiver that is not registered. The error is swallowed
 * silently, so a repeated unregister has no effect.
 */
fun Context.unregisterReceiverSafe(receiver: BroadcastReceiver) {
    try {
        unregisterReceiver(receiver)
    } catch(t: Throwable) {}
}

fun Context.sendBroadcastSafe(intent: Intent) {
    try {
        // setPackage limits delivery to this app's receivers. It changes the caller's intent
        // object in place.
        intent.setPackage(packageName)
        sendBroadcast(intent)
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}

/**
 * An empty receiverPermission means no permission is required of receivers.
 */
fun Context.sendBroadcastExport(action: String, receiverPermission: String = "") {
    sendBroadcastExport(Intent(action), receiverPermission)
}

// Sends the intent explicitly to every receiver component registered for its action
fun Context.sendBroadcastExport(intent: Intent, receiverPermission: String) {
    try {
        val action = intent.action
        if (null == action) {
            return
        }
        // setFlags overwrites any flags already on the intent with FLAG_INCLUDE_STOPPED_PACKAGES
        // alone.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        intent.setPackage(packageName)
        val receiverApps = DisplayUtils.findReceiverComponents(this, action)
        for (cn in receiverApps) {
            // The same intent object is reused and its component is rewritten on each pass. An
            // empty component list sends nothing.
            intent.setComponent(cn)
            if (receiverPermission.isEmpty()) {
                sendBroadcast(intent)
            } else {
                sendBroadcast(intent, receiverPermission)
            }
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}

fun Context.showToast(text: CharSequence, duration: Int = android.widget.Toast.LENGTH_SHORT) {
    android.widget.Toast.makeText(this, text, duration).show()
}

fun Context.showToast(@StringRes id: Int, duration: Int = android.widget.Toast.LENGTH_SHORT) {
    android.widget.Toast.makeText(this, id, duration).show()
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("WrongConstant")
fun Context.getUsageStatsManager(): UsageStatsManager? {
    // as? yields null when the usage stats service is missing or is of another type.
    return if (Build.VERSION.SDK_INT >= 22) getSystemService("usagestats") as? UsageStatsManager else getSystemService("usagestats") as? UsageStatsManager
}

/** The same helpers for callers that spell them ContextUtils.x(ctx, ...). */
object ContextUtils {
    fun queryImagePath(ctx: Context, uri: Uri?) = ctx.queryImagePath(uri)
    fun isActivityInvalidated(ctx: Context) = ctx.isInvalidated()
    fun getPixelSize(ctx: Context, @DimenRes id: Int) = ctx.getPixelSize(id)
    fun getDrawableSafe(ctx: Context, @DrawableRes id: Int) = ctx.getDrawableSafe(id)
    fun getColorCompat(ctx: Context, @ColorRes id: Int) = ctx.getColorCompat(id)
    fun <T> getSystemServiceSafe(ctx: Context, name: String): T? = ctx.getSystemServiceSafe<T>(name)
    fun unregisterReceiverSafe(ctx: Context, receiver: BroadcastReceiver) = ctx.unregisterReceiverSafe(receiver)
    fun sendBroadcastSafe(ctx: Context, intent: Intent) = ctx.sendBroadcastSafe(intent)
    fun sendBroadcastExport(ctx: Context, action: String, receiverPermission: String = "") =
        ctx.sendBroadcastExport(action, receiverPermission)
    fun showToast(ctx: Context, text: CharSequence) = ctx.showToast(text)
    fun showToast(ctx: Context, @StringRes id: Int) = ctx.showToast(id)
    fun getUsageStatsManager(ctx: Context) = ctx.getUsageStatsManager()
}
