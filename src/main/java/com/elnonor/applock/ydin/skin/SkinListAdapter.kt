/*
 * Lists skin items in a grid. The row whose package equals selectedPkg is marked as in use, and
 * limited-free items are flagged. Taps on the download button and the image are reported through
 * the item-child click listener.
 */
package com.elnonor.applock.ydin.skin

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.util.ThemeHelper

class SkinListAdapter : BaseQuickAdapter<SkinItem, BaseViewHolder>(R.layout.rv_theme_item) {

    var selectedPkg: String

    init {
        addChildClickViewIds(R.id.btnDownload, R.id.ivImage)
        selectedPkg = ""
    }

    override fun convert(helper: BaseViewHolder, item: SkinItem) {
        helper.setVisible(R.id.tvOnUse, item.packageName == selectedPkg)
        helper.setVisible(R.id.ivIsLimited, item.limitFree)
        // The app's own built-in theme is drawn locally instead of being loaded from a URL
        if (item.packageName == "com.elnonor.applock") {
            helper.getView<ImageView>(R.id.ivImage)
                .setImageDrawable(ThemeHelper.getDefaultBackground(context, false, true))
        } else {
            Glide.with(context)
                .load(item.imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_cloud_24)
                .into(helper.getView<ImageView>(R.id.ivImage))
        }
    }

    /**
     * Rows are found with indexOf on a SkinItem built from the package name alone, so a match
     * depends on how SkinItem defines equality. The old row is refreshed only when a selection
     * existed, because an empty string means none. An unmatched package gives index -1.
     */
    fun selectPackage(pkg: String) {
        if (selectedPkg.isNotEmpty()) {
            notifyItemChanged(data.indexOf(SkinItem(selectedPkg)))
        }
        selectedPkg = pkg
        notifyItemChanged(data.indexOf(SkinItem(selectedPkg)))
    }
}
