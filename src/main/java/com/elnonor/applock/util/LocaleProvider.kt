/*
 * The locale comes from LocaleHelper.getCurrentLocale(), whatever context is passed.
 */
package com.elnonor.applock.util

import android.content.Context

import app.io.LocaleHelper

import java.util.Locale

object LocaleProvider {
    /**
     * 获取当前的Locale
     */
    fun resolveLocale(ctx: Context): Locale {
        return LocaleHelper.getCurrentLocale()
    }
}
