package com.elnonor.applock

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens another app: its launcher activity when installed, otherwise its store listing.
 */
object AppLauncher {

    fun openApp(ctx: Context, pkg: String) {
        val intent = ctx.packageManager.getLaunchIntentForPackage(pkg)
            ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
