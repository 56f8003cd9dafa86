/*
 * Binds AlbumInfo items into item_hidden_video rows, showing the album name and count, with the
 * cover loaded through ImageManager and no cover-name text.
 */
package com.elnonor.applock.ydin.turva

import android.view.View
import android.widget.ImageView
import app.imageloader.ImageManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.AlbumInfo

class SVSovitin :
    BaseQuickAdapter<AlbumInfo, BaseViewHolder>(R.layout.item_hidden_video) {

    override fun convert(helper: BaseViewHolder, item: AlbumInfo) {
        helper.setText(R.id.tv_album_name, item.albumName)
        helper.setText(R.id.tv_album_count, item.count.toString())
        val request = ImageManager.createRequest(context)
        request.deleteFile(item.cover.path)
        request.setMemoryCache(false)
        // asVideo is the only step that differs from the photo adapter's request chain.
        request.asVideo()
        request.into(helper.getView<ImageView>(R.id.iv_preview))
    }
}
