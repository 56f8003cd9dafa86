package org.nortatec.special.base.sipuli.view.vr

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class BaseGridDecor : RecyclerView.ItemDecoration() {
    /**
     * Throws ClassCastException if the RecyclerView uses any other layout manager.
     */
    protected fun getGridLayoutManager(parent: RecyclerView): GridLayoutManager {
        return parent.layoutManager as GridLayoutManager
    }

    protected fun isFirstRow(parent: RecyclerView, itemView: View): Boolean {
        // With spanCount 3 this is 0 only for positions 0 to 2, since position 3 gives 3 /
        // 3 = 1.
        val col = parent.getChildAdapterPosition(itemView) / getGridLayoutManager(parent).spanCount
        return col == 0
    }

    protected fun isLastRow(parent: RecyclerView, itemView: View): Boolean {
        val position = parent.getChildAdapterPosition(itemView)
        val spanCount = getGridLayoutManager(parent).spanCount
        // True for the positions in the last row, e.g. with 10 items and 3 spans, position 9 only.
        return position / spanCount == (parent.adapter!!.itemCount - 1) / spanCount
    }
}
