/*
 * Adapter for a media grid whose selection icons appear only in select mode, which starts off.
 * setItems replaces the list and triggers a full rebind. The full bind sets the badges and the
 * select icon, issues an ImageManager request, and stores the position in the item view's tag.
 * Mode switches, select-all and updateAlbum post range changes with a payload. The payload bind
 * then refreshes only the select icon and tag, so images are not requested again. Clicks go
 * through ItemViewHolder.onClick to handleItemClick. In select mode that method toggles selectList
 * and reports count and select-all changes; otherwise it passes the item and position to
 * itemClickListener.
 */
package com.elnonor.applock.ydin.turva

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.android.extensions.context
import app.android.extensions.isIndexOut
import app.imageloader.ImageManager
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.MediaItem

class SDSovitin : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val selectList: MutableList<MediaItem> by lazy { ArrayList<MediaItem>() }
    /**
     * Read-only view of selectMode for callers; it changes only through enableSelectMode and
     * disableSelectMode.
     */
    val isSelectMode get() = selectMode;
    private var items: List<MediaItem> = ArrayList()
    private var selectCountListener: ((Int) -> Unit)? = null
    private var selectAllListener: ((Boolean) -> Unit)? = null
    private var itemClickListener: ((MediaItem, Int) -> Unit)? = null
    private var selectMode = false

    private fun notifyCheckChanged() {
        // The payload bind treats payload 2 and payload 3 (from notifyModeChanged) the same way;
        // any non-empty payload skips the image request.
        notifyItemRangeChanged(0, itemCount, 2)
    }

    private fun notifyModeChanged() {
        notifyItemRangeChanged(0, itemCount, 3)
    }

    fun setSelectAllListener(listener: ((Boolean) -> Unit)?) {
        this.selectAllListener = listener
    }

    /**
     * Does not clear selectList, so the earlier selection shows again if select mode is turned
     * back on.
     */
    fun disableSelectMode() {
        selectMode = false
        notifyCheckChanged()
    }

    fun enableSelectMode() {
        selectMode = true
        notifyCheckChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ItemViewHolder) return
        val item = items[position]
        // The tag holds the bound position and is refreshed on payload binds as well.
        holder.itemView.tag = position
        holder.apply {
            videoFlag.visibility = if (item.isVideo()) View.VISIBLE else View.GONE
            selectIcon.visibility = if (selectMode) View.VISIBLE else View.GONE
            if (selectList.contains(item)) {
                selectIcon.setImageResource(R.drawable.ic_checked)
            } else {
                selectIcon.setImageResource(R.drawable.ic_unchecked)
            }
            gifFlag.visibility = if (item.isGif()) View.VISIBLE else View.GONE

            // Only the full bind requests the image: item.path and the item's media type go
            // through ImageManager into imageView.
            ImageManager.createRequest(holder.context)
                .deleteFile(item.path)
                .setMimeType(item.getMediaType())
                .into(imageView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_of_associate_did, parent, false)
        return ItemViewHolder(itemView)
    }

    fun setItems(value: List<MediaItem>) {
        items = value
        notifyDataSetChanged()
    }

    fun setSelectCountListener(listener: ((Int) -> Unit)?) {
        this.selectCountListener = listener
    }

    fun setItemClickListener(listener: ((MediaItem, Int) -> Unit)?) {
        this.itemClickListener = listener
    }

    /**
     * Returns a new list holding the same MediaItem references, so a later setItems call leaves it
     * unchanged.
     */
    fun copyItems(): List<MediaItem> {
        val items1 = ArrayList<MediaItem>()
        for (item in items)
            items1.add(item)
        return items1
    }

    /**
     * The count listener hears at once, but rows refresh only when notifyChanged is true. With the
     * default false, the icons keep their old state until the next bind. selectAllListener is not
     * called here.
     */
    fun setAllSelected(selectAll: Boolean, notifyChanged: Boolean = false) {
        selectList.clear()
        if (selectAll)
            selectList.addAll(items)
        selectCountListener?.invoke(selectList.size)
        if (notifyChanged) notifyCheckChanged()
    }

    fun updateAlbum(albumName: String, forceReload: Boolean, notifyModeChange: Boolean) {
        // Of the three arguments, only notifyModeChange has an effect here; when true, it posts
        // payload 3 to every row.
        if (notifyModeChange) {
            notifyModeChanged()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // Calls the full bind directly, so the image is requested again.
            onBindViewHolder(holder, position)
            return
        }
        if (holder !is ItemViewHolder) return
        val item = items[position]
        holder.itemView.tag = position
        holder.apply {
            selectIcon.visibility = if (selectMode) View.VISIBLE else View.GONE
            if (selectList.contains(item)) {
                selectIcon.setImageResource(R.drawable.ic_checked)
            } else {
                selectIcon.setImageResource(R.drawable.ic_unchecked)
            }
        }
    }

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val imageView: ImageView = itemView.findViewById(R.id.ivImage)
        val videoFlag: ImageView = itemView.findViewById(R.id.ivVideoFlag)
        val selectIcon: ImageView = itemView.findViewById(R.id.ivSelect)
        val gifFlag: ImageView = itemView.findViewById(R.id.ivGifFlag)
        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            val position = adapterPosition
            if (position < 0) return
            handleItemClick(position)
        }
    }

    private fun handleItemClick(position: Int) {
        // Drops a position past the end of items, for example after setItems shrank the list
        // before the click was handled.
        if (items.isIndexOut(position)) return

        val item = items[position]
        if (selectMode) {
            // Read before the toggle. With 4 items all selected, a click deselects one, so
            // selectAllListener gets false and the count listener gets 3. With 3 of 4 selected,
            // adding the fourth gives true and then 4.
            val isPreviousAllSelected = selectList.size == items.size
            if (selectList.contains(item)) {
                selectList.remove(item)
            } else {
                selectList.add(item)
            }
            // No payload is passed, so this row goes through the full bind and its image is
            // requested again.
            notifyItemChanged(position)
            if (isPreviousAllSelected) {
                selectAllListener?.invoke(false)
            } else if (selectList.size == items.size) {
                selectAllListener?.invoke(true)
            }
            selectCountListener?.invoke(selectList.size)
            return
        }
        itemClickListener?.invoke(item, position)
    }
}
