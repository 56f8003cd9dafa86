package org.nortatec.special.base.sipuli.view.tv

import androidx.recyclerview.widget.RecyclerView

/**
 * Header holder base; the adapter calls setPosition and setRow before bindHeaderViewHolder.
 */
open class BaseHeaderViewHolder : RecyclerView.ViewHolder {
    protected constructor() : super(null)

    fun setPosition(position: Int) {
    }

    fun setRow(row: Int) {
    }
}
