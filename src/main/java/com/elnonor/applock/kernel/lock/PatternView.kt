/*
 * Handles touch input for a 3x3 pattern grid and draws it for the host view, building on the
 * presenter's cell hit-testing and pattern state. A down, move or up event extends the pattern
 * from the touch points and sends presenter notifications. Pressing the first dot for more than
 * 600 ms sets isStarted, which changes how the error state is drawn. drawPattern reads the
 * selected-cell lookup table, displayMode, isErrorState and the last touch point to draw the
 * connecting path and then every dot. The dot and path color comes from the stored setting when
 * one is set.
 */
package com.elnonor.applock.kernel.lock

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import androidx.annotation.ColorInt
import app.android.extensions.getPixelSize
import com.elnonor.applock.R
import com.elnonor.applock.util.SettingsStore

class PatternView(view: PatternView3) : PatternPresenter(view) {

    private val dotSizeNormal by lazy { context.getPixelSize(R.dimen.dot_size2) }

    private val dotSizeActive by lazy { context.getPixelSize(R.dimen.dot_size) }

    private val circlePaint = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG
        or Paint.ANTI_ALIAS_FLAG)

    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val path = Path()

    /**
     * The cell hit on touch down, kept only for long-press detection; cleared on up, cancel,
     * leaving that cell, or once the long press fires.
     */
    private var lastHitDot: IntPair? = null

    private @ColorInt var normalColor = Color.WHITE

    private @ColorInt var errorColor = Color.parseColor("#E33010")

    private var pathAlpha = 0x80

    /**
     * The last touch point, used as the end of the trailing line from the last dot; -1 until the
     * first touch.
     */
    private var lastX = -1f

    private var lastY = -1f

    init {
        val settingsColor = SettingsStore.getColor(context)
        // A stored value of -1 means no custom color, so the default white is kept.
        if (settingsColor != -1) normalColor = settingsColor
        pathPaint.isAntiAlias = true
        pathPaint.isDither = true
        pathPaint.color = normalColor
        pathPaint.alpha = pathAlpha
        pathPaint.style = Paint.Style.STROKE
        pathPaint.strokeJoin = Paint.Join.ROUND
        pathPaint.strokeCap = Paint.Cap.ROUND
    }

    override fun onActionCancel(event: MotionEvent): Boolean {
        lastHitDot = null
        // A cancel resets and reports completion only for a pattern still in progress.
        if (isInProgress) {
            isInProgress = false
            reset()
            notifyPatternCompleted()
        }
        return true
    }

    override fun onActionDown(event: MotionEvent): Boolean {
        // Each new touch clears the long-press flag and the previous pattern before trying to hit
        // a dot.
        isStarted = false
        reset()
        val cell = extendPattern(event.x, event.y)
        if (cell != null) {
            lastHitDot = cell
            isInProgress = true
            displayMode = 0
            notifyPatternReset()
        } else if (isInProgress) {
            isInProgress = false
            notifyPatternCompleted()
        }
        if (cell != null) {
            val startX = columnCenter(cell.second)
            val startY = rowCenter(cell.first)
            val widthOffset = view.squareWidth / 2f
            val heightOffset = view.squareHeight / 2f
            // Only the hit dot's square is redrawn. For example, 120 px squares with a center at
            // (200, 300) give the rect (140, 240)-(260, 360).
            view.invalidate((startX - widthOffset).toInt(), (startY - heightOffset).toInt(),
                    (startX + widthOffset).toInt(), (startY + heightOffset).toInt())
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    override fun onActionMove(event: MotionEvent): Boolean {
        val hitCell = findCellNear(event.x, event.y)
        // Handle long press on the dot hit on touch down
        val hitDot = lastHitDot
        // A long press is more than 600 ms since down while still over the down cell. It marks the
        // pattern started, vibrates and clears lastHitDot, so it fires at most once per gesture.
        if (event.eventTime - event.downTime > 600 &&
                hitDot != null && hitCell == hitDot) {
            isStarted = true
            vibrate(true)
            lastHitDot = null
            view.invalidate()
        } else {
            // Moving off the down cell stops long-press detection for the rest of the gesture.
            if (hitDot != null && hitCell != hitDot) lastHitDot = null
        }
        // Process historical and current touch points
        val historySize = event.historySize
        // Batched historical samples are replayed in order, and index historySize stands for the
        // current point, so every sample is offered to extendPattern.
        for (i in 0 until historySize + 1) {
            val x = if (i < historySize) event.getHistoricalX(i) else event.x
            val y = if (i < historySize) event.getHistoricalY(i) else event.y
            lastX = x
            lastY = y
            val hitCellTemp = extendPattern(x, y)
            view.invalidate()
            // When a sample adds a cell and the pattern then holds one cell, progress starts here;
            // this covers gestures whose down missed every dot.
            if (hitCellTemp != null && pattern.size == 1) {
                isInProgress = true
                notifyPatternReset()
            }
        }
        return true
    }

    override fun onActionUp(event: MotionEvent): Boolean {
        lastHitDot = null
        // An up with no cells leaves state unchanged; otherwise progress ends and
        // notifyPatternStarted is sent.
        if (pattern.isNotEmpty()) {
            isInProgress = false
            notifyPatternStarted()
            view.invalidate()
        }
        return true
    }

    fun resetNormalColor() {
        // Reverts to white even when a color is stored; circlePaint picks it up on the next
        // drawDot.
        normalColor = Color.WHITE
        pathPaint.color = normalColor
    }

    fun reset() {
        // Allow user input
        isInputEnabled = true
        // Remove all pattern dots
        pattern.clear()
        // Clear pattern draw lookups
        clearCells()
        // Reset display mode to correct
        displayMode = 0
        // Invalidate pattern view to configure its components with updates appearance
        view.invalidate()
    }

    override fun clearPattern() {
        // Any exception from reset is printed and swallowed.
        try {
            reset()
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    override fun drawPattern(canvas: Canvas) {
        // Get states
        val count = pattern.count()
        val squareWidth = view.squareWidth
        val squareHeight = view.squareHeight

        // The stroke is 5% of a square's width; for example, 120 px squares give a 6 px line.
        pathPaint.strokeWidth = 0.1f * squareWidth * 0.5f
        path.rewind()

        // Calculate paddings
        val paddingTop = view.paddingTop
        val paddingLeft = view.paddingLeft

        // Get current display mode
        val error = displayMode == 1

        // Get current dot draw lookup table
        val patternDrawLookup = patternDrawLookup

        // Is current state normal?
        val stateNormal = !isErrorState || error || isStarted

        // Set correct path color for current state
        pathPaint.color = if (error) errorColor else normalColor

        // Walk the pattern until the first unselected cell
        var startX: Float
        var startY: Float
        var drawLookup: Boolean
        if (stateNormal) {
            for (i in 0 until count - 1) {
                val cell = pattern[i + 1]
                drawLookup = patternDrawLookup[cell.first][cell.second]
                if (!drawLookup) { // If current cell doesn't selected break from loop
                    break
                }
            }
        }

        // Resetting draw state
        drawLookup = false

        // Draw path with selected dots
        if (stateNormal) {
            // The path joins dot centers in pattern order and stops at the first cell not marked
            // in the lookup table.
            for (i in 0 until count) {
                val cell = pattern[i]
                // Check for currently selected dot
                if (!patternDrawLookup[cell.first][cell.second]) { // If current cell doesn't selected break from loop
                    break
                }
                startX = columnCenter(cell.second)
                startY = rowCenter(cell.first)
                if (i == 0) {
                    path.moveTo(startX, startY)
                } else {
                    path.lineTo(startX, startY)
                }
                // At least one dot is on the path
                drawLookup = true
            }
            // Add line to actual drag position
            if (drawLookup && (isInProgress || displayMode == 2)) {
                path.lineTo(lastX, lastY)
            }
            canvas.drawPath(path, pathPaint)
        }

        // Draw cells
        for (row in 0..2) {
            // Squares are laid out from the padding corner, and drawDot centers each dot in its
            // square.
            val y = paddingTop + row * squareHeight
            for (col in 0..2) {
                val x = paddingLeft + col * squareWidth
                drawDot(canvas, x.toInt(), y.toInt(), patternDrawLookup[row][col], error)
            }
        }
    }

    private fun drawDot(canvas: Canvas, x: Int, y: Int, active: Boolean, error: Boolean) {
        val squareWidth = view.squareWidth
        val squareHeight = view.squareHeight
        val dotX = x + squareWidth * 0.5f
        val dotY = y + squareHeight * 0.5f
        // Without an error every dot gets a normal-color base circle. With an error, active dots
        // skip the base circle and are drawn in the error color, and inactive dots stay in the
        // normal color.
        val selectNormalDot = !error || !active
        val selectActiveDot = error && active
        // Draw normal dot
        if (selectNormalDot) {
            circlePaint.color = normalColor
            canvas.drawCircle(dotX, dotY, dotSizeNormal / 2f, circlePaint)
        }
        // Use error color for an active dot in error state
        if (selectActiveDot) {
            circlePaint.color = errorColor
        }
        // Draw dot with the size of its current state
        val dotSize = if (active && (!isErrorState || isStarted)) dotSizeActive else dotSizeNormal
        canvas.drawCircle(dotX, dotY, dotSize / 2f, circlePaint)
    }

}
