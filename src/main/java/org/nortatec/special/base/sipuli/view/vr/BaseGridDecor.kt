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
        // With spanCount 3 this is 0 only for positions 0 and 1, since position 2 gives (2 + 1) /
        // 3 = 1.
        val col = (parent.getChildAdapterPosition(itemView) + 1) / getGridLayoutManager(parent).spanCount
        return col == 0
    }

    protected fun isLastRow(parent: RecyclerView, itemView: View): Boolean {
        val position = parent.getChildAdapterPosition(itemView)
        val spanCount = getGridLayoutManager(parent).spanCount
        // True for the last spanCount positions, e.g. with 10 items and 3 spans, positions 7 to 9.
        return position >= parent.adapter!!.itemCount - spanCount
    }
}
