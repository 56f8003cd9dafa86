/*
 * Gives linear list decorations a check for whether a view holds the adapter's last position; the
 * adapter must be set, or the check throws.
 */
package org.nortatec.special.base.sipuli.view.vr

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseLinearDecor : RecyclerView.ItemDecoration() {
    protected fun isLastItem(parent: RecyclerView, itemView: View): Boolean {
        val adapter = parent.adapter
        val position = parent.getChildAdapterPosition(itemView)
        return position == adapter!!.itemCount - 1
    }
}
