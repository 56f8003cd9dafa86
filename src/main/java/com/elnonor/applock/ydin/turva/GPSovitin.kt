/*
 * Adapter for a media grid that keeps a multi-selection of MediaItem entries. setItems replaces
 * the list and rebinds every row. Each bind sets the video and GIF badges, shows the checked or
 * unchecked icon from selectList, and loads the image through ImageManager. Clicks go from
 * ItemViewHolder.onClick to handleItemClick. While selectMode is on, that method toggles the item
 * in selectList and reports the new count and select-all changes to the registered listeners.
 * setAllSelected fills or empties selectList in one step.
 */
package com.elnonor.applock.ydin.turva

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.android.extensions.context
import app.imageloader.ImageManager
import com.elnonor.applock.R
import com.elnonor.applock.kernel.album.MediaItem

class GPSovitin : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Public so callers can read the current selection; contains and remove match items by
     * MediaItem equality.
     */
    val selectList: MutableList<MediaItem> by lazy { ArrayList<MediaItem>() }
    private var items: List<MediaItem> = ArrayList()
    private var selectCountListener: ((Int) -> Unit)? = null
    private var selectAllListener: ((Boolean) -> Unit)? = null
    private var itemClickListener: ((MediaItem, Int) -> Unit)? = null

    /**
     * Starts true; while it is true, a click toggles selection instead of reaching
     * itemClickListener.
     */
    private var selectMode = true

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ItemViewHolder) return
        val item = items[position]
        holder.apply {
            defaultIcon.visibility = if (item.isVideo()) View.GONE else View.VISIBLE
            videoFlag.visibility = if (item.isVideo()) View.VISIBLE else View.GONE
            selectIcon.visibility = if (selectMode) View.VISIBLE else View.GONE
            gifFlag.visibility = if (item.isGif()) View.VISIBLE else View.GONE

            // The icon depends only on selectList, so any change to the list needs a notify on the
            // row before it shows.
            if (selectList.contains(item)) {
                selectIcon.setImageResource(R.drawable.ic_checked)
            } else {
                selectIcon.setImageResource(R.drawable.ic_unchecked)
            }

            ImageManager.createRequest(holder.context)
                .loadAsset(item.path)
                .setMimeType(item.getMediaType())
                .into(imageView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_of_associate_app, parent, false)
        return ItemViewHolder(itemView)
    }

    fun setItems(value: List<MediaItem>) {
        items = value
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: ((MediaItem, Int) -> Unit)?) {
        this.itemClickListener = listener
    }

    fun setSelectCountListener(listener: ((Int) -> Unit)?) {
        this.selectCountListener = listener
    }

    fun setSelectAllListener(listener: ((Boolean) -> Unit)?) {
        this.selectAllListener = listener
    }

    /**
     * Rebinds every row and reports the new count, but does not call selectAllListener.
     */
    fun setAllSelected(selectAll: Boolean) {
        selectList.clear()
        if (selectAll) {
            selectList.addAll(items)
        }
        notifyDataSetChanged()
        selectCountListener?.invoke(selectList.size)
    }


    /**
     * Declared inner so the click handler can reach handleItemClick and the adapter's state.
     */
    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val defaultIcon: ImageView = itemView.findViewById(R.id.ivDefault)
        val imageView: ImageView = itemView.findViewById(R.id.ivImage)
        val videoFlag: ImageView = itemView.findViewById(R.id.ivVideoFlag)
        val selectIcon: ImageView = itemView.findViewById(R.id.ivSelect)
        val gifFlag: ImageView = itemView.findViewById(R.id.ivGifFlag)

        init {
            // Replaces the inflated layout params so each cell fills the row width and wraps its
            // height.
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            val position = adapterPosition
            // adapterPosition is RecyclerView.NO_POSITION (-1) while the holder is being removed
            // or waiting for layout, so such clicks are dropped.
            if (position < 0) return
            handleItemClick(position)
        }
    }

    private fun handleItemClick(position: Int) {
        val item = items[position]
        if (selectMode) {
            // Read before the toggle. With 3 items all selected, a click removes one, so
            // selectAllListener gets false and the count listener gets 2. With 2 of 3 selected, a
            // click adds the third and the size reaches 3, so it gets true and then 3.
            val isPrevAllSelected =  selectList.size == items.size
            if (selectList.contains(item)) {
                selectList.remove(item)
            } else {
                selectList.add(item)
            }
            notifyItemChanged(position)
            if (isPrevAllSelected) {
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
