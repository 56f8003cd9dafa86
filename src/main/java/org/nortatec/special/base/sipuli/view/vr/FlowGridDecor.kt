/*
 * Computes grid item offsets so neighbouring items are separated by one spacing value, and with
 * includeEdge the grid's outer edges get it too. Vertically each column takes a share of the
 * spacing by its index; otherwise BaseGridDecor's row checks choose the sides. Setters return this
 * for chaining.
 */
package org.nortatec.special.base.sipuli.view.vr

import android.graphics.Rect
import android.view.View
import android.widget.GridLayout

import androidx.recyclerview.widget.RecyclerView

class FlowGridDecor : BaseGridDecor() {
    private var spacing = 0
    private var orientation = GridLayout.VERTICAL
    private var includeEdge = true

    /**
     * @param spacing the decoration space
     * @return this for builder style call
     */
    fun setSpacing(spacing: Int): FlowGridDecor {
        this.spacing = spacing
        return this
    }

    /**
     * @param includeEdge true if show the space to the edge around grid, default is true
     * @return this for builder style call
     */
    fun setIncludeEdge(includeEdge: Boolean): FlowGridDecor {
        this.includeEdge = includeEdge
        return this
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        when (orientation) {
            GridLayout.VERTICAL -> {
                val mSpanCount = getGridLayoutManager(parent).spanCount
                val itemPosition = parent.getChildAdapterPosition(view)
                // Taking the column from the position alone holds only when every item spans one
                // column.
                val column = itemPosition % mSpanCount
                // the margin of left and right
                if (includeEdge) {
                    // Each item gets spacing plus spacing/spanCount across; e.g. spacing 30 and 3
                    // spans give left/right 30/10, 20/20 and 10/30, so every gap and outer edge is
                    // 30.
                    outRect.left = spacing - column * spacing / mSpanCount
                    outRect.right = (column + 1) * spacing / mSpanCount
                    if (itemPosition < mSpanCount) {
                        outRect.top = spacing
                    }
                    outRect.bottom = spacing
                } else {
                    // Without edges the shares are 0/20, 10/10 and 20/0 for the same numbers, and
                    // only rows after the first get top space.
                    outRect.left = column * spacing / mSpanCount
                    outRect.right = spacing - (column + 1) * spacing / mSpanCount
                    if (itemPosition >= mSpanCount) {
                        outRect.top = spacing
                    }
                }
            }
            else -> {
                // Here every item gets left and top spacing, with bottom and right spacing added
                // by the first-row and last-row checks.
                if (includeEdge) {
                    outRect.left = spacing
                    outRect.top = spacing
                    if (isFirstRow(parent, view)) {
                        outRect.bottom = spacing
                    }
                    if (isLastRow(parent, view)) {
                        outRect.right = spacing
                    }
                } else {
                    if (!isFirstRow(parent, view)) {
                        outRect.bottom = spacing
                    }
                    if (!isLastRow(parent, view)) {
                        outRect.right = spacing
                    }
                }
            }

        }

    }
}
