/*
 * Builds the banner list from the bundled asset banner/main_banner.json. loadBanners reads the
 * text, parseBanners walks the "banners" array, and parseBanner copies each object's fields into a
 * LockInfo. Text fields go through getLocalizedString for language-specific values, and each
 * banner records whether its named package is installed. Any read or parse error yields null
 * instead of a partial list.
 */
package com.elnonor.applock.util

import android.content.Context
import app.device.DisplayUtils
import app.device.AssetReader
import com.elnonor.applock.R
import com.elnonor.applock.model.LockInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BannerRepository {

    /**
     * 加载 banner 列表（读取 banner/main_banner.json）
     */
    fun loadBanners(ctx: Context): ArrayList<LockInfo>? {
        try {
            val content = AssetReader.readAssetText(ctx, "banner/main_banner.json")
            // A null asset read becomes an empty string, which JSONObject rejects, so the result
            // is null.
            return parseBanners(ctx, content ?: "")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 解析 banner JSON：{"banners": [{...}, ...]}
     */
    private fun parseBanners(ctx: Context, content: String): ArrayList<LockInfo>? {
        try {
            val banners = ArrayList<LockInfo>()

            val rootObject = JSONObject(content)
            val array: JSONArray = rootObject.getJSONArray("banners")

            // One malformed entry throws out of the loop and discards the whole list.
            for (each in 0 until array.length()) {
                val each1 = array.getJSONObject(each)
                banners.add(parseBanner(ctx, each1))
            }
            return banners
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * JSON 字段解析
     */
    private fun parseBanner(ctx: Context, each1: JSONObject): LockInfo {
        val info = LockInfo()
        info.hint = getLocalizedString(ctx, each1, "name")
        info.note = getLocalizedString(ctx, each1, "url")
        info.packageName = each1.optString("package")
        info.color = each1.optString("icon")
        info.title = each1.optString("image")
        info.icon = each1.optString("price")
        info.theme = each1.optString("discount")
        info.subtitle = each1.optString("rate")
        info.action = each1.optString("size")
        info.label = each1.optString("downloads")
        // Missing string fields become empty strings, and missing numbers become 0, through the
        // opt calls.
        info.mode = each1.optInt("type")
        info.slot = each1.optInt("isNew", 0)
        info.enabled = DisplayUtils.isPackageInstalled(ctx, info.packageName)
        return info
    }

    /**
     * 获取多语言字符串
     */
    fun getLocalizedString(ctx: Context, item: JSONObject, field: String): String {
        if (!item.has(field)) return ""

        var value = item.getString(field)
        // Example: for field "name" and an app_language string of "de", a "name-de" entry replaces
        // the plain "name" value; a field that is absent altogether gives an empty string.
        val langTag = field + "-" + ctx.getString(R.string.app_language)

        if (item.has(langTag)) {
            value = item.getString(langTag)
        }

        return value
    }

}
