/*
 * Picks and parses the JSON animation assets that drive AnimationLayout. loadRandomSpec chooses a
 * file name by orientation, and loadSpec reads that asset and copies its header values and each
 * layer entry into a new AnimationSpec.
 */
package com.elnonor.applock.kernel.lo.anim

import android.content.Context
import app.device.AssetReader
import org.json.JSONObject
import java.util.Random

object AnimationLoader {
    fun loadRandomSpec(context: Context, landscape: Boolean): AnimationSpec {
        return when (landscape) {
            // Landscape picks one of unlock_land1 to unlock_land4 and portrait one of unlock1 to
            // unlock9, since nextInt(n) returns 0 to n-1.
            true -> loadSpec(context, "anim/unlock_land${Random().nextInt(4) + 1}.json")
            else -> loadSpec(context, "anim/unlock${Random().nextInt(9) + 1}.json")
        }
    }

    /**
     * Short JSON keys map to fields in reading order; a missing key or bad file throws, and the
     * catch returns whatever was filled so far.
     */
    fun loadSpec(ctx: Context, savePath: String): AnimationSpec {
        var spec = AnimationSpec()
        try {
            val of = AssetReader.readAssetText(ctx, savePath)
            val jo = JSONObject(of)
            spec.duration = jo.getLong("d")
            spec.frames = jo.getInt("f")
            spec.setWidth(jo.getInt("w"))
            spec.setHeight(jo.getInt("h"))
            spec.rows = jo.getInt("r")
            spec.columns = jo.getInt("c")
            spec.controlX1 = jo.getDouble("cx1").toFloat()
            spec.controlY1 = jo.getDouble("cy1").toFloat()
            spec.controlX2 = jo.getDouble("cx2").toFloat()
            spec.controlY2 = jo.getDouble("cy2").toFloat()

            val layersArray = jo.getJSONArray("layers")
            val layer2 = layersArray.length()

            // Layers keep file order, which is also the order dispatchDraw paints them, so later
            // entries draw over earlier ones.
            for (counter in 0 until layer2) {
                val jsonObj = layersArray.getJSONObject(counter)

                val l = Layer()
                l.index = jsonObj.getInt("i")
                l.position = jsonObj.getInt("pos")

                l.width = jsonObj.getDouble("w").toFloat()
                l.height = jsonObj.getDouble("h").toFloat()

                l.startX = jsonObj.getDouble("sx").toFloat()
                l.startY = jsonObj.getDouble("sy").toFloat()

                l.endX = jsonObj.getDouble("ex").toFloat()
                l.endY = jsonObj.getDouble("ey").toFloat()

                l.startScaleX = jsonObj.getDouble("ssx").toFloat()
                l.startScaleY = jsonObj.getDouble("ssy").toFloat()

                l.endScaleX = jsonObj.getDouble("esx").toFloat()
                l.endScaleY = jsonObj.getDouble("esy").toFloat()

                l.startRotX = jsonObj.getDouble("srx").toFloat()
                l.startRotY = jsonObj.getDouble("sry").toFloat()
                l.startRotZ = jsonObj.getDouble("srz").toFloat()

                l.endRotX = jsonObj.getDouble("erx").toFloat()
                l.endRotY = jsonObj.getDouble("ery").toFloat()
                l.endRotZ = jsonObj.getDouble("erz").toFloat()

                l.startAlpha = jsonObj.getDouble("sa").toFloat()
                l.endAlpha = jsonObj.getDouble("ea").toFloat()

                spec.layers.add(l)
            }

        } catch (e: Exception) {
            // A failure part way leaves earlier fields and layers set; with a missing asset the
            // spec stays at its defaults, so AnimationLayout falls back to 600 ms and draws no
            // cells.
            e.printStackTrace()
        }
        return spec
    }
}
