package com.elnonor.applock.ydin.turva

import android.widget.ImageView
import app.imageloader.ImageManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.kernel.media.ImageBucket

class GLSovitin :
    BaseQuickAdapter<ImageBucket, BaseViewHolder>(2131492974) {

    override fun convert(
        helper: BaseViewHolder,
        item: ImageBucket
    ) {
        // Fills the bucket's name, image count, selection state and badge visibility before
        // loading the cover image.
        helper.a(2131296843, item.getDisplayName())
        helper.a(2131296827, item.getImageCount().toString())
        helper.a(2131296547, item.isSelected())
        helper.a(2131296536, item.getCover().isBadgeVisible())
        // Memory caching is always off for bucket covers; whether the disk cache is used is left
        // to the cover's own setting.
        val requestBuilder = ImageManager.createRequest(context)
        requestBuilder.loadAsset(item.getCover().getPath())
        requestBuilder.setDiskCache(item.getCover().shouldCache(true))
        requestBuilder.setMemoryCache(false)

        requestBuilder.into(helper.a(2131296539) as ImageView)
    }
}
