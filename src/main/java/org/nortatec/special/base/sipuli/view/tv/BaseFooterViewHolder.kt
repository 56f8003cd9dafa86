/*
 * RecyclerView holder base for table footers; only subclasses can build it, through the protected
 * constructor.
 */
package org.nortatec.special.base.sipuli.view.tv

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseFooterViewHolder : RecyclerView.ViewHolder {
    protected constructor(itemView: View) : super(itemView)

    fun setPosition(position: Int) {
    }

    fun setRow(row: Int) {
    }
}
