/*
 * Turns touches on a three-by-three grid view into an ordered list of cells and reports each
 * change to the view's listener. handleTouch sends each gesture to the abstract onAction hooks
 * that subclasses implement, and those can call extendPattern. extendPattern maps a point to a
 * cell through rowAt, columnAt and findCell, adds any skipped middle cell, and records cells in
 * both pattern and patternDrawLookup, which must stay in step. A handler posts a delayed reset
 * message that ends in clearPattern, and completion or reset notifications cancel any reset still
 * pending.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.os.Handler
import android.os.Vibrator
import android.view.MotionEvent
import androidx.annotation.IntRange
import app.android.extensions.vibrate
import kotlin.math.abs

abstract class PatternPresenter(protected val view: PatternView3) : PatternRenderer {
    protected val context: Context = view.context

    /**
     * The nullable cast leaves this null when no vibrator service is returned, and then vibrate()
     * does nothing.
     */
    private val vibrator by lazy {
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /**
     * Nine cached cells indexed [row][column]; getCell returns these same instances rather than
     * new ones.
     */
    protected val cells by lazy {
        Array(3) { row -> Array(3) { col -> IntPair(row, col) } }
    }

    /**
     * True where a cell is already in pattern, so findCell can refuse to reuse it.
     */
    protected val patternDrawLookup: Array<Array<Boolean>> by lazy {
        Array(3) { Array(3) { false } }
    }

    protected val pattern by lazy {
        ArrayList<IntPair>()
    }

    /**
     * Built on the thread that creates the presenter, so the reset runs on that thread's looper;
     * any other message is consumed and ignored.
     */
    private val handler = Handler(Handler.Callback { message ->
        if (message.what == MSG_RESET_PATTERN) {
            clearPattern()
        }
        true
    })

    @IntRange(from = 0, to = 2)
    var displayMode = 0
        set(value) {
            field = value
            invalidateView()
        }

    var isInputEnabled = true

    var isInProgress = false

    var isErrorState = false

    var vibrateEnabled = false

    /**
     * Only this class can set it, and only showDemoPattern does, turning it on.
     */
    protected var isStealthMode = false
        private set

    protected var isStarted = false

    protected open fun notifyPatternChanged() {
        view.listener?.onPatternCellAdded(pattern)
    }

    /**
     * Cancels any pending reset so an earlier postResetDelayed does not wipe a finished pattern.
     */
    protected open fun notifyPatternCompleted() {
        view.listener?.onPatternDetected()
        cancelReset()
    }

    protected open fun notifyPatternStarted() {
        view.listener?.onPatternStart(pattern)
    }

    protected open fun notifyPatternReset() {
        view.listener?.onPatternReset()
        cancelReset()
    }

    protected open fun invalidateView() {
        view.invalidate()
    }

    protected open fun cancelReset() {
        handler.removeMessages(MSG_RESET_PATTERN)
    }

    /**
     * Marks (0,0), (1,0), (2,0), (2,1) and (2,2) without listener callbacks, adding them after
     * whatever pattern already holds.
     */
    open fun showDemoPattern() {
        isStealthMode = true
        addCellSilently(IntPair(0, 0))
        addCellSilently(IntPair(1, 0))
        addCellSilently(IntPair(2, 0))
        addCellSilently(IntPair(2, 1))
        addCellSilently(IntPair(2, 2))
        view.invalidate()
    }

    /**
     * Runs if either the argument or the property is true and a vibrator exists.
     */
    protected open fun vibrate(vibrateEnabled: Boolean = false) {
        if ((vibrateEnabled || this.vibrateEnabled) && vibrator != null) {
            vibrator?.vibrate(VIBRATE_PATTERN)
        }
    }

    /**
     * Returns false, leaving the event unconsumed, when input or the view is disabled or the
     * action is not one of the four handled.
     */
    open fun handleTouch(event: MotionEvent): Boolean {
        if (!isInputEnabled || !view.isEnabled) return false

        return when (event.action) {
            MotionEvent.ACTION_DOWN -> onActionDown(event)
            MotionEvent.ACTION_MOVE -> onActionMove(event)
            MotionEvent.ACTION_UP -> onActionUp(event)
            MotionEvent.ACTION_CANCEL -> onActionCancel(event)
            else -> false
        }
    }

    /**
     * Removing first keeps at most one reset pending, so the latest delay replaces earlier ones.
     */
    open fun postResetDelayed(delayTime: Long) {
        handler.removeMessages(MSG_RESET_PATTERN)
        handler.sendEmptyMessageDelayed(MSG_RESET_PATTERN, delayTime)
    }

    protected abstract fun onActionDown(event: MotionEvent): Boolean

    protected abstract fun onActionUp(event: MotionEvent): Boolean

    protected abstract fun onActionMove(event: MotionEvent): Boolean

    protected abstract fun onActionCancel(event: MotionEvent): Boolean

    /**
     * Returns null when the point misses every hit area or hits a used cell. With last cell (0,0),
     * touching (2,2) gives diffs 2 and 2, so (1,1) is added first if unused. Touching (2,1) gives
     * colDiff 1, so the candidate stays (0,0), which is already marked and skipped.
     */
    protected open fun extendPattern(x: Float, y: Float): IntPair? {
        val currentCell = findCell(x, y) ?: return null

        // A jump of two rows or columns also takes the cell lying in between
        var nextCell: IntPair?
        if (pattern.isNotEmpty()) {
            val lastCell = pattern.last()
            val rowDiff = (currentCell.first - lastCell.first)
            val colDiff = (currentCell.second - lastCell.second)

            val nextRow = if (abs(rowDiff) == 2 && abs(colDiff) != 1) {
                lastCell.first + if (rowDiff > 0) 1 else -1
            } else lastCell.first

            val nextCol = if (abs(colDiff) == 2 && abs(rowDiff) != 1) {
                lastCell.second + if (colDiff > 0) 1 else -1
            } else lastCell.second

            nextCell = getCell(nextRow, nextCol)
        } else {
            nextCell = null
        }

        if (nextCell != null && !patternDrawLookup[nextCell.first][nextCell.second]) {
            addCell(nextCell)
        }

        addCell(currentCell)
        vibrate()
        return currentCell
    }

    /**
     * Updates lookup and list together, then hands the listener the whole list.
     */
    protected open fun addCell(newCell: IntPair) {
        patternDrawLookup[newCell.first][newCell.second] = true
        pattern.add(newCell)
        notifyPatternChanged()
    }

    /**
     * Throws IllegalArgumentException outside 0..2.
     */
    @Synchronized
    protected open fun getCell(row: Int, column: Int): IntPair {
        require(row in 0..2) { "row must be in range 0-2" }
        require(column in 0..2) { "column must be in range 0-2" }

        return cells[row][column]
    }

    protected fun addCellSilently(newCell: IntPair) {
        patternDrawLookup[newCell.first][newCell.second] = true
        pattern.add(newCell)
    }

    /**
     * Unlike findCellNear, returns null for cells already in the pattern.
     */
    protected open fun findCell(x: Float, y: Float): IntPair? {
        val row = rowAt(y)
        if (row < 0) {
            return null
        }

        val column = columnAt(x)
        if (column < 0) {
            return null
        }

        return if (!patternDrawLookup[row][column]) {
            getCell(row, column)
        } else null
    }

    protected open fun findCellNear(x: Float, y: Float): IntPair? {
        val row = rowAt(y)
        if (row < 0) {
            return null
        }

        val column = columnAt(x)
        if (column < 0) {
            return null
        }

        return getCell(row, column)
    }

    /**
     * Each hit window is HIT_FACTOR of a square, centred in it. With paddingLeft 0 and squareWidth
     * 100, column 0 covers x 20..80 and column 1 120..180, and x 100 returns -1.
     */
    protected open fun columnAt(x: Float): Int {
        val squareWidth = view.squareWidth
        val hitSize = squareWidth * HIT_FACTOR
        val offset = view.paddingLeft + (squareWidth - hitSize) / 2f

        for (i in 0..2) {
            val hitLeft = offset + squareWidth * i
            if (x >= hitLeft && x <= hitLeft + hitSize) {
                return i
            }
        }
        return -1
    }

    protected open fun rowAt(y: Float): Int {
        val squareHeight = view.squareHeight
        val hitSize = squareHeight * HIT_FACTOR
        val offset = view.paddingTop + (squareHeight - hitSize) / 2f

        for (i in 0..2) {
            val hitTop = offset + squareHeight * i
            if (y >= hitTop && y <= hitTop + hitSize) {
                return i
            }
        }
        return -1
    }

    /**
     * Centre of the whole square: paddingLeft 0, squareWidth 100 and column 2 give 250.
     */
    protected open fun columnCenter(column: Int): Float {
        return view.paddingLeft + column * view.squareWidth + view.squareWidth / 2f
    }

    protected open fun rowCenter(row: Int): Float {
        return view.paddingTop + row * view.squareHeight + view.squareHeight / 2f
    }

    /**
     * Resets only the lookup grid; pattern keeps its cells.
     */
    protected open fun clearCells() {
        for (i in 0..2) {
            for (j in 0..2) {
                patternDrawLookup[i][j] = false
            }
        }
    }

    open fun onAttach() {}

    open fun onPause() {}

    open fun onResume() {}

    open fun onDetach() {}

    open fun onLayout() {}

    companion object {
        private const val MSG_RESET_PATTERN = 10
        private const val HIT_FACTOR = 0.6f
        private val VIBRATE_PATTERN = longArrayOf(0, 1, 26, 30)
    }
}
