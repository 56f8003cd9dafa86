/*
 * RecyclerView holder that stores the row and column a table adapter assigns when binding a cell.
 */
package org.nortatec.special.base.sipuli.view.tv

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class BaseCellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var row: Int = 0
    var column: Int = 0

    fun setPosition(position: Int) {
    }
}
