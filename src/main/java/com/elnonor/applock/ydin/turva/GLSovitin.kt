/*
 * Binds each ImageBucket to an item_gallery_bucket row. It shows the name and image count, toggles
 * two flag icons, and loads the cover image through ImageManager.
 */
package com.elnonor.applock.ydin.turva

import android.widget.ImageView
import app.imageloader.ImageManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.kernel.media.ImageBucket

class GLSovitin :
    BaseQuickAdapter<ImageBucket, BaseViewHolder>(R.layout.item_gallery_bucket) {

    override fun convert(
        helper: BaseViewHolder,
        item: ImageBucket
    ) {
        helper.setText(R.id.tvName, item.displayName)
        helper.setText(R.id.tvCount, item.imageCount.toString())
        // The ivVideoFlag icon follows item.selected, not the cover's type.
        helper.setVisible(R.id.ivVideoFlag, item.selected)
        helper.setVisible(R.id.ivGifFlag, item.cover.isGif())
        val requestBuilder = ImageManager.createRequest(context)
        requestBuilder.loadAsset(item.cover.path)
        // Only GIF covers use the disk cache, and the memory cache is turned off for every cover.
        requestBuilder.setDiskCache(item.cover.isGif())
        requestBuilder.setMemoryCache(false)

        requestBuilder.into(helper.getView<ImageView>(R.id.ivImage))
    }
}
