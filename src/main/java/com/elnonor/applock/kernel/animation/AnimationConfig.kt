/*
 * Reads an animation description from the raw resource named anim in another package and turns it
 * into portrait and landscape frame lists plus a landscape flag. load reads the JSON and passes
 * each comma-separated path string to parseFrames, which gives every frame the same duration.
 */
package com.elnonor.applock.kernel.animation

import android.content.res.Resources
import app.io.FileHelper
import org.json.JSONObject

class AnimationConfig {

    var portFrames = arrayListOf<AnimationFrame>()
    var landFrames = arrayListOf<AnimationFrame>()
    var land = false

    companion object {
        fun load(res: Resources, pkg: String): AnimationConfig {
            val config = AnimationConfig()
            // An empty package skips all resource lookup and returns empty lists with land false.
            if (pkg.isEmpty()) {
                return config
            }
            // getIdentifier reports a missing resource as id 0, which makes openRawResource throw.
            // That error and a missing bg key are both swallowed, and any fields set before the
            // failure keep their values.
            try {
                val jsonId = res.getIdentifier("anim", "raw", pkg)
                val inputStream = res.openRawResource(jsonId)
                val json = FileHelper.readStreamToString(inputStream)

                val jsonObject = JSONObject(json)
                val duration = jsonObject.optLong("duration", 0)
                jsonObject.getString("bgDefault").let {
                    config.portFrames = parseFrames(it, duration)
                }
                jsonObject.getString("bgLandscape").let {
                    config.landFrames = parseFrames(it, duration)
                }
                config.land = jsonObject.optBoolean("isLand", false)
            } catch (e: Throwable) {
            }
            return config
        }

        private fun parseFrames(it: String, duration: Long): ArrayList<AnimationFrame> {
            val frames = arrayListOf<AnimationFrame>()
            // Checked first because splitting an empty string yields one empty path, not none.
            if (it.isEmpty()) {
                return frames
            }
            try {
                it.split(",").forEach { path ->
                    val frame = AnimationFrame()
                    frame.path = path
                    frame.duration = duration
                    frames.add(frame)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return frames
        }
    }
}
