/*
 * Binds AlbumInfo items into item_hidden_photo rows: the album name, count and cover file name as
 * text, plus the cover image through an ImageManager request.
 */
package com.elnonor.applock.ydin.turva

import android.view.View
import android.widget.ImageView
import app.imageloader.ImageManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.AlbumInfo

class SPSovitin :
    BaseQuickAdapter<AlbumInfo, BaseViewHolder>(R.layout.item_hidden_photo) {

    override fun convert(helper: BaseViewHolder, item: AlbumInfo) {
        helper.setText(R.id.tv_album_name, item.albumName)
        helper.setText(R.id.tv_album_count, item.count.toString())
        helper.setText(R.id.iv_name, item.cover.name)

        // Each bind builds a new request: it passes the cover path to deleteFile, turns memory
        // caching off, then loads into iv_preview.
        val request = ImageManager.createRequest(context)
        request.deleteFile(item.cover.path)
        request.setMemoryCache(false)
        request.into(helper.getView<ImageView>(R.id.iv_preview))
    }
}
