package com.elnonor.applock.ydin.mode

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.kernel.data.Scene

/**
 * Grid of saved lock scenes: each cell shows the scene's name and how many apps it locks, and a
 * menu button that reports itself through the child-click listener (its tag is the anchor view).
 */
class ModeListAdapter : BaseQuickAdapter<Scene, BaseViewHolder>(R.layout.item_mode_list) {

    init {
        addChildClickViewIds(R.id.ivMore)
    }

    override fun convert(holder: BaseViewHolder, item: Scene) {
        holder.setText(R.id.tvName, item.name)
        holder.setText(R.id.tvCount, item.packages.count { it.isNotEmpty() }.toString())
        val menuView = holder.getView<View>(R.id.ivMore)
        menuView.tag = menuView
    }

    /**
     * Called once a scene at [position] has been deleted: a deletion from the item menu removes
     * its cell here; any other path has already taken the cell out of the list.
     */
    fun setItemChecked(position: Int, fromMenu: Boolean) {
        if (fromMenu && position in data.indices) {
            removeAt(position)
        }
    }
}
