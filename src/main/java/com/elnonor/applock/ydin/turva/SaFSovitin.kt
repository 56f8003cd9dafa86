/*
 * Fills MediaBatch rows whose line_wrap holds fixed slots item_1 to item_4. Which content fills
 * them depends on item.count. For 0 or 1, slots show album groups with a cover, a name and a
 * count. For 2 to 4, they show single files with a type icon. The first slot that gets no data, or
 * the last slot in any case, turns into a single "more" tile showing item.index. Every slot after
 * that is made invisible.
 */
package com.elnonor.applock.ydin.turva

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.android.extensions.getDrawableSafe
import app.imageloader.ImageManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.MediaBatch

class SaFSovitin : BaseQuickAdapter<MediaBatch, BaseViewHolder>(R.layout.grid_item_file) {
    init {
        // Registering the slot ids sends their clicks to the adapter's child-click listener.
        addChildClickViewIds(R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, i: Int) {
        super.onBindViewHolder(holder, i)
    }

    override fun convert(helper: BaseViewHolder, item: MediaBatch) {
        helper.setText(R.id.tvTitle, item.label)

        // Ensures only the first slot without data becomes the "more" tile.
        var setMore = false
        val lineWrap = helper.getView<LinearLayout>(R.id.line_wrap)
        // Indices 3 and above all resolve to item_4.
        val count = lineWrap.childCount
        for (i in 0 until count) {
            val layout: ConstraintLayout = when (i) {
                0 -> helper.getView(R.id.item_1)
                1 -> helper.getView(R.id.item_2)
                2 -> helper.getView(R.id.item_3)
                else -> helper.getView(R.id.item_4)
            }
            // A slot whose first three children are not an ImageView and two TextViews is skipped
            // and left as it was.
            val icon = layout.getChildAt(0) as? ImageView ?: continue
            val title = layout.getChildAt(1) as? TextView ?: continue
            val countTv = layout.getChildAt(2) as? TextView ?: continue

            // A count outside 0 to 4 matches no branch, so every slot keeps its state from the
            // previous bind.
            when (item.count) {
                0, 1 -> {
                    layout.visibility = View.VISIBLE
                    // Takes a group only when the slot is not the last one and i is within groups:
                    // with 4 slots and 2 groups, i 0–1 show groups, i 2 is "more" and i 3 is
                    // hidden; with 5 groups, i 0–2 show groups and i 3 is "more".
                    if (i != count - 1 && !item.groups.isNullOrEmpty() && i <= (item.groups?.size ?: 0) - 1) {
                        icon.scaleType = ImageView.ScaleType.CENTER_CROP
                        title.visibility = View.VISIBLE
                        countTv.visibility = View.VISIBLE
                        val group = item.groups!![i]
                        countTv.text = group.count.toString() + "+"
                        title.text = group.albumName
                        layout.tag = group

                        // Count 1 loads the group cover as a video, count 0 as an image.
                        if (item.count == 1) {
                            val request = ImageManager.createRequest(context)
                            request.deleteFile(group.cover.path)
                            request.setMemoryCache(false)
                            request.asVideo()
                            request.into(icon)
                        } else {
                            val request = ImageManager.createRequest(context)
                            request.deleteFile(group.cover.path)
                            request.setMemoryCache(false)
                            request.into(icon)
                        }
                        continue
                    }

                    title.visibility = View.GONE
                    when {
                        !setMore -> {
                            // 显示"更多"按钮
                            icon.setImageDrawable(context.getDrawableSafe(R.drawable.ic_more_items))
                            countTv.visibility = View.VISIBLE
                            // An index of zero or less shows a bare "+"; an index of 7 shows "7+".
                            if (item.index <= 0) {
                                countTv.text = "+"
                            } else {
                                countTv.text = item.index.toString() + "+"
                            }
                            setMore = true
                        }

                        else -> { // 隐藏
                            // INVISIBLE rather than GONE keeps the slot's space in the row.
                            layout.visibility = View.INVISIBLE
                            icon.setImageDrawable(null)
                            countTv.visibility = View.GONE
                        }
                    }

                }

                2, 3, 4 -> {
                    layout.visibility = View.VISIBLE
                    // Same slot rule as above, applied to item.items.
                    if (i != count - 1 && !item.items.isNullOrEmpty() && i <= (item.items?.size ?: 0) - 1) {
                        countTv.visibility = View.GONE
                        title.visibility = View.VISIBLE
                        val file = item.items!![i]
                        // File icons are centered rather than cropped, and their count text is
                        // hidden.
                        icon.scaleType = ImageView.ScaleType.CENTER
                        icon.setImageResource(file.getTypeIconResource())
                        title.text = file.name
                        // The tag holds the slot index i, not the file itself as in the group
                        // case.
                        layout.tag = i
                        continue
                    }

                    title.visibility = View.GONE
                    when {
                        !setMore -> {
                            // 显示"更多"按钮
                            icon.setImageDrawable(context.getDrawableSafe(R.drawable.ic_more_items))
                            countTv.visibility = View.VISIBLE
                            if (item.index <= 0) {
                                countTv.text = "+"
                            } else {
                                countTv.text = item.index.toString() + "+"
                            }
                            setMore = true
                        }

                        else -> { // 隐藏
                            layout.visibility = View.INVISIBLE
                            icon.setImageDrawable(null)
                            countTv.visibility = View.GONE
                        }
                    }
                }
            }
        }

    }
}
