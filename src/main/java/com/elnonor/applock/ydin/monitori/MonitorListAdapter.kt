/*
 * Binds intruder photo rows. Each row shows the photo's formatted date, the photo loaded from its
 * file path, and the icon of the app named by pkg.
 */
package com.elnonor.applock.ydin.monitori

import app.imageloader.ImageManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.kernel.camera.IntruderPhotos
import com.elnonor.applock.kernel.camera.MediaItem

class MonitorListAdapter : BaseQuickAdapter<MediaItem, BaseViewHolder>(R.layout.item_monitor) {

    override fun convert(helper: BaseViewHolder, bean: MediaItem) {
        helper.setText(R.id.text_name, bean.formattedDate)
        val builder = ImageManager.createRequest(context)
        builder.loadFile(bean.path)
        // Memory caching is turned off for these photo loads.
        builder.setMemoryCache(false)
        builder.into(helper.getView(R.id.item_shot_img))

        IntruderPhotos.loadAppIcon(helper.getView(R.id.imgThumb), bean.pkg)
    }
}
