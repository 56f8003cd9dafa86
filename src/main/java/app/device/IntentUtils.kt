/*
 * Launches system screens through intents: uninstall, home, app-detail settings, file viewing and
 * APK install. It also queries which activities handle the home intent. Launches from a plain
 * Context add FLAG_ACTIVITY_NEW_TASK, because they have no activity task to join. Errors are
 * printed and swallowed; only goHome reports success, and getDefaultLauncher returns an empty
 * ComponentName on failure. File URIs go through one FileProvider authority, which must match a
 * provider registered under it.
 */
package app.device

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object IntentUtils
{
    private val fileProviderAuthority="com.elnonor.applock.fileprovider"

    fun uninstallPackage(ctx: Context, pkgName: String= ctx.packageName) {
        try {
            val intent=
                    Intent(Intent.ACTION_DELETE,Uri.fromParts("package",pkgName,null))
            intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun goHome(ctx: Context): Boolean {
        return try {
            ctx.startActivity(Intent(Intent.ACTION_MAIN).apply {
                flags=Intent.FLAG_ACTIVITY_NEW_TASK
                addCategory(Intent.CATEGORY_HOME)
            })
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    // The result arrives in the Activity's onActivityResult under requestCode once the user leaves
    // the settings screen.
    fun openAppSettings(act: Activity, requestCode: Int, pkg: String = act.packageName) {
        try {
            val intent=Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .apply {
                        data=Uri.fromParts("package",pkg,null)
                    }
            act.startActivityForResult(intent,requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openFile(ctx: Context, path: String, mime: String) {
        try {
            // A content URI with a read grant lets the viewer open the file. getUriForFile throws
            // if the path lies outside the provider's configured roots, and the catch swallows
            // that.
            ctx.startActivity(Intent(Intent.ACTION_VIEW).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                setDataAndType(FileProvider.getUriForFile(ctx,fileProviderAuthority,File(path)),mime)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getHomeLauncherPackages(ctx: Context): ArrayList<String> {
        // A package can appear more than once if it offers several home activities, and remove
        // drops only the first Settings entry.
        return arrayListOf<String>().apply {
            val intent=Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            val pkgManager=ctx.packageManager
            val list=pkgManager.queryIntentActivities(intent,0)
            for (info in list) {
                add(info.activityInfo.packageName)
            }
            this.remove("com.android.settings")
        }
    }

    fun installApk(ctx: Context, path: String) {
        try {
            val intent=Intent(Intent.ACTION_VIEW)
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_ACTIVITY_NEW_TASK)
                val apkUri=FileProvider.getUriForFile(
                        ctx,
                        fileProviderAuthority,
                        File(path))
                intent.setDataAndType(apkUri,"application/vnd.android.package-archive")
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setDataAndType(Uri.fromFile(File(path)),"application/vnd.android.package-archive")
            }
            ctx.startActivity(intent)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun getDefaultLauncher(ctx: Context): ComponentName
    {
        // The empty ComponentName is returned when nothing resolves or a call throws. When no
        // default home is chosen, resolveActivity can return the system chooser rather than a
        // launcher.
        var name= ComponentName("","")
        try {
            val intent= Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            val res= ctx.packageManager.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY)
            if (res==null) return name
            name= ComponentName(res.activityInfo.packageName,res.activityInfo.name)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return name
    }
}
