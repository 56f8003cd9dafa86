/*
 * Lists HideFile entries in a RecyclerView and adds an optional multi-select mode on top.
 * Assigning files or flipping selectMode rebinds every row. A click travels from
 * FileViewHolder.onClick through toDataPosition into toggleSelection. Outside select mode that
 * forwards the file to the listener. In select mode it adds or removes the file in selectList and
 * reports the new count and any change to the select-all state. selectList is shared by binding
 * (the checkbox image), isSelected and selectAll.
 */
package com.elnonor.applock.ydin.turva

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.android.extensions.context
import app.android.extensions.isIndexOut
import com.elnonor.applock.R
import com.elnonor.applock.kernel.hidden.HideFile

/**
 *
 * Item文件适配器
 */
class SFSovitin : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * The setter swaps the reference and rebinds everything, but selectList is not cleared, so
     * files selected from the previous list stay in it.
     */
    var files: MutableList<HideFile> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Rebinding all rows is what makes each holder show or hide its checkbox to match the mode.
     */
    var selectMode = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Membership goes through contains and remove, so HideFile equality decides whether two
     * entries count as the same file.
     */
    val selectList: MutableList<HideFile> by lazy {
        mutableListOf<HideFile>()
    }

    var listener: SelectionListener? = null

    // -1 when there is no header row
    private var headerPosition = -1

    /**
     * Replaces the whole selection with every file or with none, then reports the count: with 5
     * files, true gives 5 and false gives 0. onSelectAllChanged is not called here.
     */
    fun selectAll(select: Boolean) {
        selectList.clear()
        if (select) {
            selectList.addAll(files)
        }
        notifyDataSetChanged()

        listener?.onSelectionCountChanged(selectList.size)
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * Shifts adapter positions at or past the header slot down by one, e.g. with headerPosition 2,
     * index 1 stays 1 and index 3 becomes 2.
     */
    fun toDataPosition(index: Int): Int {
        return if (headerPosition == -1) {
            index
        } else {
            if (index >= headerPosition) index - 1 else index
        }
    }

    /**
     * The header, when present, takes one extra row on top of the files.
     */
    override fun getItemCount(): Int {
        return if (headerPosition == -1) {
            files.size
        } else {
            files.size + 1
        }
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (holder !is FileViewHolder) return
        val dataPosition = toDataPosition(position)
        holder.bind(files[dataPosition])
        // The divider is hidden where the data index equals itemCount - 1; with no header and 4
        // files, that is index 3, the last row.
        holder.divider.visibility = if (dataPosition != itemCount - 1) View.VISIBLE else View.GONE
    }

    /**
     * Payloads are ignored, so a partial update rebinds the whole row.
     */
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.item_file, parent, false)
        return FileViewHolder(itemView)
    }

    /**
     * position is an index into files, not an adapter position; an out-of-range index returns
     * without any callback.
     */
    private fun toggleSelection(position: Int) {

        if (files.isIndexOut(position)) return
        val file = files[position]
        if (selectMode) {
            // Captured before the change so that deselecting from a full selection can be
            // reported: with 3 of 3 selected, a click gives false; with 2 of 3 selected, selecting
            // the third gives true.
            val isSelectAll = selectList.size == files.size
            if (selectList.contains(file)) {
                selectList.remove(file)
            } else {
                selectList.add(file)
            }
            notifyItemChanged(position)

            if (isSelectAll) {
                listener?.onSelectAllChanged(false)
            } else if (selectList.size == files.size) {
                listener?.onSelectAllChanged(true)
            }
            listener?.onSelectionCountChanged(selectList.size)
        } else {
            listener?.onItemClick(file, position)
        }
    }

    fun isSelected(file: HideFile): Boolean {
        return selectList.contains(file)
    }

    interface SelectionListener {

        fun onItemClick(file: HideFile, position: Int)

        fun onSelectionCountChanged(count: Int)

        fun onSelectAllChanged(selectAll: Boolean)
    }

    private inner class FileViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            // Forces full-width, wrap-height row params, whatever the inflated layout declared.
            itemView.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
        }

        private val icon: ImageView = itemView.findViewById(R.id.ivIcon)
        private val title: TextView = itemView.findViewById(R.id.tvTitle)
        private val time: TextView = itemView.findViewById(R.id.tvTime)
        private val size: TextView = itemView.findViewById(R.id.tvSize)
        private val desc: TextView = itemView.findViewById(R.id.tvDesc)
        private val selectIcon: ImageView = itemView.findViewById(R.id.ivSelect)
        val divider: View = itemView.findViewById(R.id.divBottom)

        /**
         * Reads selectMode and selectList from the enclosing adapter, so rows must be rebound
         * after either changes.
         */
        fun bind(data: HideFile) {
            icon.setImageResource(data.getTypeIconResource())
            size.text = data.getFormattedSize(context)
            // The location goes into tvTime and the modified date into tvDesc.
            time.text = data.getLocation(context)
            title.text = data.title
            desc.text = data.getModifiedDate()
            selectIcon.visibility = if (selectMode) View.VISIBLE else View.GONE

            if (selectList.contains(data)) {
                selectIcon.setImageResource(R.drawable.ic_checkbox_on)
            } else {
                selectIcon.setImageResource(R.drawable.ic_checkbox_off)
            }
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // A negative adapterPosition means the holder has no current position, so the click is
            // dropped.
            if (position < 0) return

            val dataPosition = toDataPosition(position)
            toggleSelection(dataPosition)
        }
    }
}
