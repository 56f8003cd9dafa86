/*
 * Shows a list of HideFile rows, each with a select mark, and keeps the chosen files in
 * selectList. Tapping a row calls toggleItem, and selectAll fills or clears the whole selection.
 * After each change the count listener receives the selection size. On a tap, the selection
 * listener is told when the selection becomes full (true) or stops being full (false). bind reads
 * selectList, so each notify call redraws the marks from it.
 */
package com.elnonor.applock.ydin.turva

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.android.extensions.context
import com.elnonor.applock.R
import com.elnonor.applock.kernel.hidden.HideFile

class FPSovitin : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<HideFile> = ArrayList()
    private var countListener: ((Int) -> Unit)? = null
    private var selectionListener: ((Boolean) -> Unit)? = null
    /**
     * Membership is tested with contains and remove, so it relies on how HideFile defines equals.
     */
    val selectList: MutableList<HideFile> by lazy { ArrayList<HideFile>() }

    fun setSelectionListener(selectionListener: ((Boolean) -> Unit)?) {
        this.selectionListener = selectionListener
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AppViewHolder) {
            return
        }
        val item = items[position]
        holder.bind(item)
        // Only the last row hides its divider.
        val showDivider = position != itemCount - 1
        holder.divider.visibility = if (showDivider) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_file_pick, parent, false)
        return AppViewHolder(view)
    }

    fun setItems(items: List<HideFile>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setCountListener(countListener: ((Int) -> Unit)?) {
        this.countListener = countListener
    }

    /**
     * Clearing before adding prevents duplicates. This method reports the count but never calls
     * the selection listener.
     */
    fun selectAll(selectAll: Boolean) {
        selectList.clear()
        if (selectAll) {
            selectList.addAll(items)
        }
        notifyDataSetChanged()
        if (countListener != null) {
            countListener?.invoke(selectList.size)
        }
    }

    private fun toggleItem(position: Int) {
        val item = items[position]
        var selectedCount = selectList.size
        val totalCount = items.size
        // Taken before the toggle: when every item was selected, any tap must remove one. For
        // example, 3 of 3 selected and a tap leaves 2, so the listener gets false. Otherwise the
        // count is checked after the toggle: 2 of 3 plus a tap on the third gives 3, so it gets
        // true.
        val selectedAll = selectedCount == totalCount
        if (selectList.contains(item)) {
            selectList.remove(item)
        } else {
            selectList.add(item)
        }
        notifyItemChanged(position)
        if (selectedAll) selectionListener?.invoke(false)
        else {
            selectedCount = selectList.size
            if (selectedCount == items.size) selectionListener?.invoke(true)
        }
        if (countListener != null) countListener?.invoke(selectList.size)
    }

    fun setClickListener(clickListener: ((HideFile, Int) -> Unit)?) {}

    /**
     * Inner class, so it can read selectList and call toggleItem of the adapter.
     */
    private inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private val icon: ImageView
        private val select: ImageView
        private val title: TextView
        private val desc: TextView
        val divider: View

        init {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            itemView.setLayoutParams(RecyclerView.LayoutParams(-1, -2))
            icon = itemView.findViewById(R.id.ivIcon)
            select = itemView.findViewById(R.id.ivSelect)
            title = itemView.findViewById(R.id.tvTitle)
            desc = itemView.findViewById(R.id.tvDesc)
            divider = itemView.findViewById(R.id.divBottom)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            val position = getAdapterPosition()
            // getAdapterPosition returns -1 when the holder no longer maps to an item, and
            // indexing items with it would fail.
            if (position < 0) return
            toggleItem(position)
        }

        fun bind(data: HideFile) {
            this.icon.setImageResource(data.getTypeIconResource())
            this.title.text = data.title
            this.desc.text = data.getDisplayPath(this.context)
            if (selectList.contains(data)) {
                this.select.setImageResource(R.drawable.ic_select_on)
            } else {
                this.select.setImageResource(R.drawable.ic_select_off)
            }
        }
    }
}
