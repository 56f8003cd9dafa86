package org.nortatec.special.base.sipuli.view.tv

import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter that flattens rows of cells, optional leading and trailing items per row, a header and a
 * footer into one position list.
 */
abstract class BaseTableAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected inner class PositionInfo {
        private var row = 0
        private var column = 0
        fun getRow(): Int {
            return column
        }

        fun setRow(row: Int) {
            column = row
        }

        fun getColumn(): Int {
            return row
        }

        fun setColumn(column: Int) {
            row = column
        }

    }

    /**
     * Position to layout info; positions without an entry are treated as plain cells with row and
     * column -1.
     */
    private val positionInfos: MutableMap<Int, PositionInfo?> = LinkedHashMap()
    /**
     * Zero means not yet computed; any positive value is returned as is by getItemCount until a
     * data change is notified.
     */
    private var cachedItemCount = 0

    init {
        // Any notify call, whole or ranged, clears the count so the next getItemCount recomputes it.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                cachedItemCount = 0
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
        })
    }
    /**
     * Checks if the SPACER view type is used for [getItemViewType]
     *
     * @return true if is spacer view type
     */
    fun isSpacerPosition(position: Int): Boolean {
        val info = getPositionInfo(position)
        // Row value -2 marks a spacer position.
        return info.getRow() == -2
    }

    /**
     * Checks if the GAP view type is used for [getItemViewType]
     *
     * @return true if is gap view type
     */
    fun isGapPosition(position: Int): Boolean {
        val info = getPositionInfo(position)
        // Row value -3 marks a gap position.
        return info.getRow() == -3
    }

    /**
     * Checks if the HEADER view type is used for [getItemViewType]
     *
     * @return true if is header view type
     */
    fun isHeaderPosition(position: Int): Boolean {
        val info = getPositionInfo(position)
        // Column value -4 marks a header position.
        return info.getColumn() == -4
    }

    /**
     * Checks if the FOOTER view type is used for [getItemViewType]
     *
     * @return true if is footer view type
     */
    fun isFooterPosition(position: Int): Boolean {
        val info = getPositionInfo(position)
        // Column value -5 marks a footer position.
        return info.getColumn() == -5
    }

    /**
     * Number of rows
     */
    abstract val rowCount: Int

    /**
     * Number of cells for a specific row
     */
    abstract fun getCellCount(row: Int): Int
    /**
     * Number of grid spans a cell takes; used only when the layout manager is a GridLayoutManager.
     */
    protected open fun getCellSpan(row: Int, column: Int): Int {
        return 1
    }

    /**
     * Creates the gap view holder
     */
    protected open fun createGapViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        return null
    }

    /**
     * Each row adds one extra item before its cells unless this returns false.
     */
    protected open fun hasLeadingItem(row: Int): Boolean {
        return true // Always enabled.
    }

    /**
     * Each row adds one extra item after its cells when this returns true.
     */
    protected open fun hasTrailingItem(row: Int): Boolean {
        return false // Always disabled.
    }

    /**
     * Binds the gap view holder
     */
    protected open fun bindGapViewHolder(holder: RecyclerView.ViewHolder) {}
    /**
     * The cell view type for a specific row/column
     *
     * @return view type
     */
    protected open fun getCellViewType(row: Int, column: Int): Int {
        return 0
    }

    /**
     * Creates the spacer view holder
     */
    protected open fun createSpacerViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        return null
    }

    /**
     * Binds the spacer view holder
     */
    protected open fun bindSpacerViewHolder(holder: RecyclerView.ViewHolder) {}
    /**
     * Create the cell view holder
     *
     * @param viewType The view type returned from [getCellViewType]
     * @return an instance of [BaseCellViewHolder]
     */
    abstract fun createCellViewHolder(parent: ViewGroup, viewType: Int): BaseCellViewHolder

    /**
     * Called from [onBindViewHolder]
     *
     * @param holder An instance created by [createCellViewHolder]
     */
    abstract fun bindCellViewHolder(holder: BaseCellViewHolder, row: Int, column: Int)
    /**
     * Create header view holder
     *
     * @return an instance of [BaseHeaderViewHolder]
     */
    abstract fun createHeaderViewHolder(parent: ViewGroup): BaseHeaderViewHolder?

    /**
     * Called from [onBindViewHolder]
     *
     * @param holder An instance created by [createHeaderViewHolder]
     */
    abstract fun bindHeaderViewHolder(holder: BaseHeaderViewHolder, row: Int)
    /**
     * Create footer view holder
     *
     * @return an instance of [BaseFooterViewHolder]
     */
    abstract fun createFooterViewHolder(parent: ViewGroup): BaseFooterViewHolder?

    /**
     * Called from [onBindViewHolder]
     *
     * @param holder An instance created by [createFooterViewHolder]
     */
    abstract fun bindFooterViewHolder(holder: BaseFooterViewHolder, row: Int)
    private var hasHeader = false
    private var hasFooter = false

    /**
     * Get item position info
     */
    protected fun getPositionInfo(position: Int): PositionInfo {
        // Never returns null, so callers can read row and column without checks.
        var info = positionInfos[position]
        if (info == null) {
            info = createEmptyInfo()
        }
        return info
    }

    private fun createEmptyInfo(): PositionInfo {
        val info = PositionInfo()
        // Both fields set to -1, which matches none of the spacer, gap, header or footer markers.
        info.setColumn(-1)
        info.setRow(-1)
        return info
    }

    final override fun getItemCount(): Int {
        // After the first positive count, changes to rows or cells show here once notified.
        if (cachedItemCount > 0) {
            return cachedItemCount
        }
        var offset = 0
        offset += if (hasHeader) 1 else 0
        offset += if (hasFooter) 1 else 0
        var count = 0
        val rowCount = rowCount
        // Example: two rows of 3 cells each with the default leading item and no trailing item
        // give 2 * (1 + 3) = 8 items, plus 1 each for header and footer when enabled.
        for (row in 0 until rowCount) {
            if (hasLeadingItem(row)) {
                count++
            }
            count += getCellCount(row)
            if (hasTrailingItem(row)) {
                count++
            }
        }
        // A table with no items leaves the cache at 0, so the count is recomputed on every call.
        cachedItemCount = count + offset
        return cachedItemCount
    }

    final override fun getItemViewType(position: Int): Int {
        // Checks run in this order, so a position matching more than one marker gets the first
        // type found.
        if (isSpacerPosition(position)) {
            return TABLE_ADAPTER_VIEWTYPE_SPACER
        } else if (isGapPosition(position)) {
            return TABLE_ADAPTER_VIEWTYPE_GAP
        } else if (isHeaderPosition(position)) {
            return TABLE_ADAPTER_VIEWTYPE_HEADER
        } else if (isFooterPosition(position)) {
            return TABLE_ADAPTER_VIEWTYPE_FOOTER
        }
        val info = getPositionInfo(position)
        return getCellViewType(info.getRow(), info.getColumn())
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            // Replaces any span lookup already set on the layout manager.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Spacer, gap, header and footer positions always span the full width.
                    return if (isSpacerPosition(position) || isGapPosition(position) || isHeaderPosition(position) || isFooterPosition(position)) {
                        // Spacer, gap, header and footer take the whole row
                        layoutManager.spanCount
                    } else {
                        val info = getPositionInfo(position)
                        getCellSpan(info.getRow(), info.getColumn())
                    }
                }
            }
        }
    }

    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info = getPositionInfo(position)
        // Dispatch uses the holder's view type, so the holder must have been created by
        // onCreateViewHolder for the same type.
        val viewType = holder.itemViewType
        when (viewType) {
            TABLE_ADAPTER_VIEWTYPE_SPACER -> bindSpacerViewHolder(holder)
            TABLE_ADAPTER_VIEWTYPE_GAP -> bindGapViewHolder(holder)
            // A header holder of another class is left unbound without an error.
            TABLE_ADAPTER_VIEWTYPE_HEADER -> if (holder is BaseHeaderViewHolder) {
                holder.setPosition(position)
                holder.setRow(info.getRow())
                bindHeaderViewHolder(holder, info.getRow())
            }
            TABLE_ADAPTER_VIEWTYPE_FOOTER -> if (holder is BaseFooterViewHolder) {
                holder.setPosition(position)
                holder.setRow(info.getRow())
                bindFooterViewHolder(holder, info.getRow())
            }
            else -> if (holder is BaseCellViewHolder) {
                holder.setPosition(position)
                holder.row = info.getRow()
                holder.column = info.getColumn()
                bindCellViewHolder(holder, info.getRow(), info.getColumn())
            }
        }
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            // The not-null assertion throws if a subclass leaves the default null creator for a
            // type it reports.
            TABLE_ADAPTER_VIEWTYPE_SPACER -> holder = createSpacerViewHolder(parent)!!
            TABLE_ADAPTER_VIEWTYPE_GAP -> holder = createGapViewHolder(parent)!!
            TABLE_ADAPTER_VIEWTYPE_HEADER -> holder = createHeaderViewHolder(parent)!!
            TABLE_ADAPTER_VIEWTYPE_FOOTER -> holder = createFooterViewHolder(parent)!!
            else -> holder = createCellViewHolder(parent, viewType)
        }
        return holder
    }

    companion object {
        /**
         * Reserved view types; getCellViewType must not return any of 7771 to 7774 or cells are
         * routed to these branches.
         */
        private const val TABLE_ADAPTER_VIEWTYPE_SPACER = 7771
        private const val TABLE_ADAPTER_VIEWTYPE_GAP = 7772
        private const val TABLE_ADAPTER_VIEWTYPE_HEADER = 7773
        private const val TABLE_ADAPTER_VIEWTYPE_FOOTER = 7774
    }
}
