/*
 * Builds the fixed table of six launcher entries for the camouflage feature: the app lock itself
 * at index 0 and five disguised entries at indices 1 to 5. Each entry pairs one launcher activity
 * class name with a label and an icon, and lists the other five activity names as its siblings.
 * Any single entry therefore names all six classes between its own field and its list. Labels are
 * resolved through the passed Context when createDefaults runs, so the entries hold text rather
 * than string resource IDs.
 */
package com.elnonor.applock.ydin.ad

import android.content.Context
import com.elnonor.applock.R

class CamouflageApp {
    /**
     * Fully qualified launcher activity class name; it stays empty until createDefaults fills it.
     */
    var activityClass: String = ""
    /**
     * Position in the list returned by createDefaults; for every default entry it equals the list
     * index, from 0 to 5.
     */
    var index: Int = 0
    /**
     * Already-resolved text, so it reflects the Context's locale at creation time and does not
     * change if the locale changes later.
     */
    var label: String = ""
    /**
     * Resource ID of the launcher icon: slot 0 uses a drawable, while slots 1 to 5 use mipmaps.
     */
    var iconRes: Int = 0
    // Launcher activities of the other entries
    val siblingActivities: MutableList<String> = ArrayList()

    companion object {
        // Returns a new list on every call, with entries appended in index order, so list[i].index
        // == i for i in 0..5.
        fun createDefaults(ctx: Context): List<CamouflageApp> {
            val list = ArrayList<CamouflageApp>()

            // Slot 0: the app lock itself
            val lock = CamouflageApp()
            lock.index = 0
            // Each entry's own class never appears in its sibling list, so the six entries
            // together name each class exactly once as an activityClass.
            lock.activityClass = "com.elnonor.applock.StartActivityLock"
            lock.siblingActivities.also {
                it.add("com.elnonor.applock.StartActivityCalculator")
                it.add("com.elnonor.applock.StartActivityCalendar")
                it.add("com.elnonor.applock.StartActivityClock")
                it.add("com.elnonor.applock.StartActivityNote")
                it.add("com.elnonor.applock.StartActivityWeather")
            }
            lock.iconRes = R.drawable.ic_launcher_lock
            lock.label = ctx.getString(R.string.app_name)
            list += lock

            // Slots 1–5: disguised launcher entries
            fun slot(
                cls: String,
                idx: Int,
                label: Int,
                ico: Int,
                vararg siblings: String,
            ): CamouflageApp {
                // Local helper that captures ctx, so each disguised slot resolves its label the
                // same way slot 0 does.
                val app = CamouflageApp()
                app.index = idx
                app.activityClass = cls
                // The caller must pass exactly the five other class names; nothing here checks
                // that the slot's own class is left out or that none is repeated.
                app.siblingActivities.addAll(siblings.asList())
                app.iconRes = ico
                app.label = ctx.getString(label)
                return app
            }

            list += slot(
                "com.elnonor.applock.StartActivityCalculator", 1,
                R.string.app_name_calculator, R.mipmap.ic_launcher_calculator,
                "com.elnonor.applock.StartActivityLock",
                "com.elnonor.applock.StartActivityCalendar",
                "com.elnonor.applock.StartActivityClock",
                "com.elnonor.applock.StartActivityNote",
                "com.elnonor.applock.StartActivityWeather",
            )

            list += slot(
                "com.elnonor.applock.StartActivityCalendar", 2,
                R.string.app_name_calendar, R.mipmap.ic_launcher_calendar,
                "com.elnonor.applock.StartActivityLock",
                "com.elnonor.applock.StartActivityCalculator",
                "com.elnonor.applock.StartActivityClock",
                "com.elnonor.applock.StartActivityNote",
                "com.elnonor.applock.StartActivityWeather",
            )

            list += slot(
                "com.elnonor.applock.StartActivityClock", 3,
                R.string.app_name_clock, R.mipmap.ic_launcher_clock,
                "com.elnonor.applock.StartActivityLock",
                "com.elnonor.applock.StartActivityCalculator",
                "com.elnonor.applock.StartActivityCalendar",
                "com.elnonor.applock.StartActivityNote",
                "com.elnonor.applock.StartActivityWeather",
            )

            list += slot(
                "com.elnonor.applock.StartActivityNote", 4,
                R.string.app_name_note, R.mipmap.ic_launcher_note,
                "com.elnonor.applock.StartActivityLock",
                "com.elnonor.applock.StartActivityCalculator",
                "com.elnonor.applock.StartActivityCalendar",
                "com.elnonor.applock.StartActivityClock",
                "com.elnonor.applock.StartActivityWeather",
            )

            list += slot(
                "com.elnonor.applock.StartActivityWeather", 5,
                R.string.app_name_weather, R.mipmap.ic_launcher_weather,
                "com.elnonor.applock.StartActivityLock",
                "com.elnonor.applock.StartActivityCalculator",
                "com.elnonor.applock.StartActivityCalendar",
                "com.elnonor.applock.StartActivityClock",
                "com.elnonor.applock.StartActivityNote",
            )

            return list
        }
    }
}
