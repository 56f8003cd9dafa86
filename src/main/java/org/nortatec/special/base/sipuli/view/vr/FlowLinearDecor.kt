/*
 * Sets offsets for a linear list: sideSpacing on both sides of each item in the vertical case and
 * spacing between neighbours, which includeEdge extends to before the first and after the last
 * item.
 */
package org.nortatec.special.base.sipuli.view.vr

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

class FlowLinearDecor : BaseLinearDecor() {
    private var spacing = 0
    private var sideSpacing = 0
    private var includeEdge = false
    private var orientation = LinearLayout.VERTICAL

    /**
     * @param spacing the decoration space
     * @return this for builder style call
     */
    fun setSpacing(spacing: Int): FlowLinearDecor {
        this.spacing = spacing
        return this
    }

    /**
     * @param sideSpacing the space on both sides of each item in a vertical list
     * @return this for builder style call
     */
    fun setSideSpacing(sideSpacing: Int): FlowLinearDecor {
        this.sideSpacing = sideSpacing
        return this
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        when (orientation) {
            // With edges, each item gets spacing above and only the last also below, so n items
            // give n + 1 gaps.
            LinearLayout.VERTICAL -> if (includeEdge) {
                if (isLastItem(parent, view)) {
                    outRect.set(sideSpacing, spacing, sideSpacing, spacing)
                } else {
                    outRect.set(sideSpacing, spacing, sideSpacing, 0)
                }
            } else {
                // Without edges, spacing goes below every item but the last, leaving only n - 1
                // gaps between items.
                if (isLastItem(parent, view)) {
                    outRect.set(sideSpacing, 0, sideSpacing, 0)
                } else {
                    outRect.set(sideSpacing, 0, sideSpacing, spacing)
                }
            }
            else -> {
                // The other orientation does the same along x: spacing on the left of each item
                // plus on the right of the last, or without edges only on the right of all but the
                // last.
                if (includeEdge) {
                    if (isLastItem(parent, view)) {
                        outRect.set(spacing, 0, spacing, 0)
                    } else {
                        outRect.set(spacing, 0, 0, 0)
                    }

                } else {
                    if (isLastItem(parent, view)) {
                        outRect.set(0, 0, 0, 0)
                    } else {
                        outRect.set(0, 0, spacing, 0)
                    }
                }
            }
        }


    }
}
