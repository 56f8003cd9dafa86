/*
 * Binds notification entries to rows of a draggable list, showing title, message and date text
 * plus an icon loaded from a file path. Rows are removed one at a time by value through
 * removeNotice.
 */
package com.elnonor.applock.ydin.notice

import android.widget.ImageView
import app.imageloader.ImageManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.kernel.notice.NotificationInfo

class NcAdapter :
    BaseQuickAdapter<NotificationInfo, BaseViewHolder>(R.layout.rv_dialog_notice_item),
    DraggableModule {

    override fun convert(helper: BaseViewHolder, item: NotificationInfo) {
        helper.setText(R.id.tvTitle, item.title)
        helper.setText(R.id.tvContent, item.message)
        helper.setText(R.id.tvDate, item.date)
        loadImage(helper, item)
    }

    private fun loadImage(helper: BaseViewHolder, item: NotificationInfo) {
        val request = ImageManager
            .createRequest(context)
        request.loadFile(item.getIconPath(this.context))
        request.into(helper.getView<ImageView>(R.id.imvIcon))
    }

    /**
     * The position is read before removal because the item can no longer be found afterwards. A
     * notice that is not in the list gives index -1, and that value is passed to both notify
     * calls. The second call passes itemCount as its change payload.
     */
    fun removeNotice(notice: NotificationInfo) {
        val index = data.indexOf(notice)
        this.data.remove(notice)
        notifyItemRemoved(index)
        notifyItemChanged(index, itemCount)
    }
}
