package com.elnonor.applock.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

object EventLogger {
    /**
     * Opens the store page of [pkg] (the app itself by default): the market app when there is
     * one, otherwise the web page.
     */
    fun logEvent(ctx: Context, pkg: String = ctx.packageName) {
        val flags = if (ctx is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).addFlags(flags))
        } catch (e: Throwable) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")).addFlags(flags))
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }
}
