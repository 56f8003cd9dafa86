/*
 * Stops the app service when the given context is an AiActivity; any other context is left
 * untouched.
 */
package com.elnonor.applock.util

import android.content.Context

import com.elnonor.applock.pohja.AiActivity

fun Context.leaveContextSafety() {
    if (this is AiActivity) {
        stopAppService()
    }
}

@JvmName("leaveContextSafetyOf")
fun leaveContextSafety(ctx: Context) = ctx.leaveContextSafety()
