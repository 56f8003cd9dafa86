package app.io

import android.content.Context
import android.content.res.Resources
import android.os.Build
import java.util.Locale

object LocaleHelper {

    fun getCurrentLocale(): Locale = Locale.getDefault()

    @Suppress("DEPRECATION")
    fun applyLocale(resources: Resources, locale: Locale) {
        val config = resources.configuration
        if (config.locale == locale) return
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    fun wrapContext(ctx: Context, locale: Locale): Context {
        val config = android.content.res.Configuration(ctx.resources.configuration)
        config.setLocale(locale)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ctx.createConfigurationContext(config) else ctx
    }
}
