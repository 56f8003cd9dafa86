package org.nortatec.special.base.sipuli.view.bannerview

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holder of one banner page. */
abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val context: Context
        get() = itemView.context

    fun <V : View> findView(id: Int): V = itemView.findViewById(id)

    abstract fun bindData(data: T?, position: Int, pageSize: Int)
}
