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
        helper.setText(2131296843, item.displayName)
        helper.setText(2131296827, item.imageCount.toString())
        helper.setVisible(2131296547, item.selected)
        helper.setVisible(2131296536, item.cover.isGif())
        // Memory caching is always off for bucket covers; whether the disk cache is used is left
        // to the cover's own setting.
        val requestBuilder = ImageManager.createRequest(context)
        requestBuilder.loadAsset(item.cover.path)
        requestBuilder.setDiskCache(item.cover.isGif())
        requestBuilder.setMemoryCache(false)

        requestBuilder.into(helper.getView<ImageView>(2131296539))
    }
}
