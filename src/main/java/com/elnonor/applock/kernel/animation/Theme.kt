package com.elnonor.applock.kernel.animation

import android.content.res.Resources
import app.io.FileHelper
import org.json.JSONObject

/**
 * Animated theme description read from the theme package's raw "theme" JSON. Frame lists are
 * comma-separated paths sharing one "duration"; primary entries are the landscape ones.
 */
class Theme {

    var primaryLines = arrayListOf<AnimationFrame>()
    var secondaryLines = arrayListOf<AnimationFrame>()
    var primaryBitmap = ""
    var secondaryBitmap = ""
    val stateLines = HashMap<String, ArrayList<AnimationFrame>>()
    val patternLines = HashMap<String, String>()
    var cellLines = arrayListOf<AnimationFrame>()
    var selectedLines = arrayListOf<AnimationFrame>()
    var pathLines = arrayListOf<AnimationFrame>()
    val lineGroups = arrayListOf<ArrayList<AnimationFrame>>()
    var patternSize = 0
    var isPathHidden = false
    var isTactile = false
    var lineThickness = 0

    companion object {
        /**
         * An empty package (the built-in default theme), a missing resource or bad JSON give a
         * theme with empty lists.
         */
        fun parse(res: Resources, pkg: String): Theme {
            val theme = Theme()
            if (pkg.isEmpty()) return theme
            try {
                val json = JSONObject(FileHelper.readStreamToString(res.openRawResource(res.getIdentifier("theme", "raw", pkg))))
                val duration = json.optLong("duration", 0)
                theme.primaryLines = frames(json.optString("bgLandscape"), duration)
                theme.secondaryLines = frames(json.optString("bgDefault"), duration)
                theme.primaryBitmap = json.optString("imgLandscape")
                theme.secondaryBitmap = json.optString("imgDefault")
                json.optJSONObject("states")?.let { states ->
                    states.keys().forEach { theme.stateLines[it] = frames(states.optString(it), duration) }
                }
                json.optJSONObject("patternImages")?.let { images ->
                    images.keys().forEach { theme.patternLines[it] = images.optString(it) }
                }
                theme.cellLines = frames(json.optString("cells"), duration)
                theme.selectedLines = frames(json.optString("selected"), duration)
                theme.pathLines = frames(json.optString("path"), duration)
                json.optJSONArray("lines")?.let { lines ->
                    for (i in 0 until lines.length()) theme.lineGroups.add(frames(lines.optString(i), duration))
                }
                theme.patternSize = json.optInt("patternSize", 0)
                theme.isPathHidden = json.optBoolean("pathHidden", false)
                theme.isTactile = json.optBoolean("isLand", false)
                theme.lineThickness = json.optInt("lineThickness", 0)
            } catch (e: Throwable) {
            }
            return theme
        }

        private fun frames(paths: String, duration: Long): ArrayList<AnimationFrame> {
            val frames = arrayListOf<AnimationFrame>()
            if (paths.isEmpty()) return frames
            paths.split(",").forEach { path ->
                frames.add(AnimationFrame().apply { this.path = path; this.duration = duration })
            }
            return frames
        }
    }
}
