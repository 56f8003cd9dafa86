/*
 * Holds one skin's descriptor and builds it from a JSON object. equals and hashCode compare only
 * the package name, so two items with the same package count as the same entry in sets, maps and
 * list lookups. parse fills the fields and checks whether the package is installed. For image
 * skins it replaces that result with a downloaded check and also reads the background fields.
 */
package com.elnonor.applock.ydin.skin

import android.content.Context
import app.device.DisplayUtils
import com.elnonor.applock.util.ThemeHelper
import org.json.JSONObject

class SkinItem() {
    var name: String = ""
    var packageName: String = ""
    var author: String = ""
    var wall: Boolean = false
    var imageUrl: String = ""
    var image: Boolean = false
    var pending: Boolean = false
    var installed: Boolean = false
    var defaultBackground: String = ""
    var landscapeBackground: String = ""
    var limitFree: Boolean = false

    /**
     * Sets only the package name, which is enough for this item to equal a parsed one in contains
     * or indexOf.
     */
    constructor(pkg: String) : this() {
        this.packageName = pkg
    }

    // The following values are read from the JSON but not kept
    fun setFlyt(flag: Boolean) {

    }

    fun setLimitfree(flag: Boolean) {

    }

    fun setPrice(price: String) {}

    fun setDiscount(discount: String) {}

    override fun equals(other: Any?): Boolean {
        if (other is SkinItem) {
            return other.packageName == packageName
        }
        // Any non-SkinItem falls back to identity comparison, so the result is false.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }

    companion object SkinItemParser {
        /**
         * Missing keys give "" or false through optString and optBoolean. Any Throwable is
         * printed, and the item is returned with whatever fields were already set.
         */
        fun parse(ctx: Context, json: JSONObject): SkinItem {
            val item = SkinItem()
            try {
                item.name = json.optString("navn")
                item.author = json.optString("kirjailija")
                item.imageUrl = json.optString("billede")
                item.packageName = json.optString("pakkenavn")
                item.setPrice(json.optString("pris"))
                item.setDiscount(json.optString("rabat"))
                item.setFlyt(json.optBoolean("flyt"))
                item.wall = json.optBoolean("wall")
                item.image = json.optBoolean("isImg")
                item.setLimitfree(json.optBoolean("limitfree"))
                item.installed = DisplayUtils.isPackageInstalled(ctx, item.packageName)

                if (item.image) {
                    item.pending = ThemeHelper.isThemeDownloaded(ctx, item.packageName)
                    // For image skins, installed mirrors the downloaded state and replaces the
                    // package check made just above.
                    item.installed = item.pending
                    item.defaultBackground = json.optString("bg_default")
                    item.landscapeBackground = json.optString("bg_landscape")
                }
                item.limitFree = false
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return item
        }
    }
}
