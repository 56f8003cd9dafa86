package org.nortatec.special.base.sipuli.view.bannerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Adapter of the banner pages: a layout and a holder per page, bound with the page's data. */
abstract class BaseBannerAdapter<T, VH : BaseViewHolder<T>> : RecyclerView.Adapter<VH>() {
    internal val data = ArrayList<T>()
    internal var pageClickListener: ((Int) -> Unit)? = null

    abstract fun getLayoutId(viewType: Int): Int

    abstract fun createViewHolder(itemView: View, viewType: Int): VH

    abstract fun onBind(holder: VH, data: T?, position: Int, pageSize: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false)
        return createViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.itemView.setOnClickListener { pageClickListener?.invoke(position) }
        onBind(holder, data.getOrNull(position), position, data.size)
    }

    override fun getItemCount(): Int = data.size
}
