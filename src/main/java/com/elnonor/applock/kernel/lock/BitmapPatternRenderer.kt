/*
 * Draws and drives a 3x3 pattern grid whose cells are theme bitmaps and whose connecting line is a
 * stroked path. Down, move, up and cancel events update the shared pattern, currentCell, touch
 * position and progress flags, then invalidate the view so drawPattern repaints. drawPattern
 * builds the line from the pattern's cells in order and then calls drawCell for each of the nine
 * cells, which picks a background and an overlay bitmap by mark, error and display state. Colours,
 * line alpha and bitmaps are loaded once in init from named resources in the given package.
 */
package com.elnonor.applock.kernel.lock

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.ColorInt
import app.device.DensityUtils
import com.elnonor.applock.util.ThemeHelper

class BitmapPatternRenderer(
    view: PatternView3,
    private val resources: Resources,
    private val packageName: String
) : PatternPresenter(view) {

    /**
     * A cancelled gesture drops any long-press candidate; a gesture still in progress is wiped and
     * reported as completed, while an idle one is left as it is.
     */
    override fun onActionCancel(event: MotionEvent): Boolean {
        currentCell = null
        if (isInProgress) {
            isInProgress = false
            resetPattern()
            notifyPatternCompleted()
        }
        return true
    }

    /**
     * Each press starts a fresh pattern: the long-press flag and the cells are cleared before
     * testing whether the touch lands on a cell.
     */
    override fun onActionDown(event: MotionEvent): Boolean {
        isStarted = false
        resetPattern()

        val touchX = event.x
        val touchY = event.y
        val hitCell = extendPattern(touchX, touchY)
        if (hitCell != null) {
            currentCell = hitCell
            isInProgress = true
            displayMode = 0
            notifyPatternReset()
        } else if (isInProgress) {
            isInProgress = false
            notifyPatternCompleted()
        }

        // Only the hit cell's square is redrawn, e.g. centre (300, 500) with 200x200 cells
        // invalidates 200,400 to 400,600.
        if (hitCell != null) {
            val centerX = columnCenter(hitCell.second)
            val centerY = rowCenter(hitCell.first)
            val hotspotHalfWidth = view.squareWidth / 2.0f
            val hotspotHalfHeight = view.squareHeight / 2.0f
            view.invalidate(
                (centerX - hotspotHalfWidth).toInt(),
                (centerY - hotspotHalfHeight).toInt(),
                (centerX + hotspotHalfWidth).toInt(),
                (centerY + hotspotHalfHeight).toInt()
            )
        }

        // Stored so drawPattern can extend the line from the last cell to the finger.
        this.touchX = touchX
        this.touchY = touchY
        return true
    }

    override fun onActionMove(event: MotionEvent): Boolean {
        val lastHitCell = findCellNear(event.x, event.y)
        val pendingCell = currentCell
        // Holding on the first cell for more than 600 ms after the down event sets isStarted and
        // vibrates once per gesture, since currentCell is then cleared; moving off that cell first
        // cancels the long press.
        if (event.eventTime - event.downTime > 600L && pendingCell != null && lastHitCell == pendingCell) {
            isStarted = true
            vibrate(true)
            currentCell = null
            view.invalidate()
        } else if (currentCell != null && lastHitCell != currentCell) {
            currentCell = null
        }

        val historySize = event.historySize
        // Runs historySize + 1 times: indices below historySize replay the batched samples in
        // order and the last uses the current position, so every sample reaches extendPattern.
        for (index in 0 until historySize + 1) {
            val historicalX = if (index < historySize) event.getHistoricalX(index) else event.x
            val historicalY = if (index < historySize) event.getHistoricalY(index) else event.y
            touchX = historicalX
            touchY = historicalY
            val addedCell = extendPattern(historicalX, historicalY)
            view.invalidate()
            val patternSize = pattern.size
            // When a sample adds a cell and the pattern then holds exactly one cell, the gesture
            // is marked in progress and reset is notified, as onActionDown does for a direct hit.
            if (addedCell != null && patternSize == 1) {
                isInProgress = true
                notifyPatternReset()
            }
        }

        return true
    }

    override fun onActionUp(event: MotionEvent): Boolean {
        currentCell = null
        // Releasing with no cells leaves the flags untouched and sends no notification.
        if (pattern.isNotEmpty()) {
            isInProgress = false
            notifyPatternStarted()
            view.invalidate()
        }
        return true
    }

    /**
     * Re-enables input and clears the cells and display mode; onActionDown and onActionCancel both
     * rely on it to start from an empty grid.
     */
    fun resetPattern() {
        isInputEnabled = true
        pattern.clear()
        clearCells()
        displayMode = 0
        view.invalidate()
    }

    /**
     * Same as resetPattern, but any Throwable it raises is printed instead of propagating.
     */
    override fun clearPattern() {
        try {
            resetPattern()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    override fun drawPattern(canvas: Canvas) {
        val patternSize = pattern.size
        val cellWidth = view.squareWidth
        val cellHeight = view.squareHeight
        // Line width is 5% of the cell width, e.g. 10 px for a 200 px cell.
        strokePaint.strokeWidth = 0.1f * cellWidth * 0.5f
        path.rewind()
        val top = view.paddingTop
        val left = view.paddingLeft
        // display mode 1 shows the error state
        val error = displayMode == 1
        // The line is hidden only in error state outside display mode 1 and without a long press.
        val correct = !isErrorState || error || isStarted
        strokePaint.color = if (error) errorColor else defaultColor
        strokePaint.alpha = lineAlpha

        if (correct) {
            for (index in 0 until patternSize - 1) {
                val cell = pattern[index + 1]
                if (!patternDrawLookup[cell.first][cell.second]) break
            }
        }

        // The path follows pattern order and stops at the first cell not marked in
        // patternDrawLookup; while in progress or in display mode 2 it ends at the finger.
        if (correct) {
            var started = false
            for (index in 0 until patternSize) {
                val cell = pattern[index]
                if (!patternDrawLookup[cell.first][cell.second]) break
                val x = columnCenter(cell.second)
                val y = rowCenter(cell.first)
                if (index == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
                started = true
            }

            if ((isInProgress || displayMode == 2) && started) {
                path.lineTo(touchX, touchY)
            }
            canvas.drawPath(path, strokePaint)
        }

        // Cells are numbered row by row, so row 1, column 2 gets index 5 and uses the bitmaps
        // loaded for resource suffix 6.
        for (i in 0..2) {
            val y = top + i * cellHeight
            for (j in 0..2) {
                val x = left + j * cellWidth
                drawCell(canvas, x.toInt(), y.toInt(), patternDrawLookup[i][j], i * 3 + j)
            }
        }
    }

    /**
     * Draws a background and an overlay bitmap into the same rectangle: unmarked cells, and marked
     * ones in error state outside mode 1, use the idle pair; marked cells while in progress use
     * the touch pair; finished cells use the error or correct pair by display mode.
     */
    private fun drawCell(canvas: Canvas, x: Int, y: Int, isMarked: Boolean, index: Int) {
        val defaultBitmap: Bitmap?
        val patternBitmap: Bitmap?
        if (!isMarked || isErrorState && displayMode != 1) {
            defaultBitmap = defaultBmps[index]
            patternBitmap = phDefaultBmps[index]
        } else if (isInProgress) {
            defaultBitmap = activeBmps[index]
            patternBitmap = phTouchedBmps[index]
        } else {
            when (displayMode) {
                1 -> {
                    defaultBitmap = errorBmps[index]
                    patternBitmap = phDefaultBmps[index]
                }

                0, 2 -> {
                    defaultBitmap = activeBmps[index]
                    patternBitmap = phDefaultBmps[index]
                }

                else -> {
                    defaultBitmap = null
                    patternBitmap = null
                }
            }
        }

        // A cell with either bitmap missing, or with an unknown display mode, is not drawn at all.
        if (defaultBitmap != null && patternBitmap != null) {
            val cellWidth = view.squareWidth
            val cellHeight = view.squareHeight
            val centerX = x + 0.5f * cellWidth
            val centerY = y + 0.5f * cellHeight
            srcRect.set(0, 0, defaultBitmap.width, defaultBitmap.height)

            val bitmapWidthValue = bitmapWidth
            val bitmapHeightValue = bitmapHeight
            // Bitmaps are centred in the cell at the shared square size, e.g. x 40, cell width 200
            // and size 120 give left 80 and right 200.
            dstRect.left = (centerX - 0.5f * bitmapWidthValue).toInt()
            dstRect.top = (centerY - 0.5f * bitmapHeightValue).toInt()
            dstRect.right = (centerX + 0.5f * bitmapWidthValue).toInt()
            dstRect.bottom = (centerY + 0.5f * bitmapHeightValue).toInt()
            canvas.drawBitmap(defaultBitmap, srcRect, dstRect, bitmapPaint)

            srcRect.set(0, 0, patternBitmap.width, patternBitmap.height)
            canvas.drawBitmap(patternBitmap, srcRect, dstRect, bitmapPaint)
        }
    }

    /**
     * Flags 7 combine anti-aliasing, bitmap filtering and dithering, so scaled bitmaps stay
     * smooth.
     */
    private val bitmapPaint = Paint(7)

    private val strokePaint = Paint(1)

    /**
     * Reused for every bitmap drawn; drawCell resets both before each use.
     */
    private val srcRect: Rect = Rect()

    private val dstRect: Rect = Rect()

    private val path = Path()

    /**
     * Cell hit by the last down event, kept only while it may still become a long press.
     */
    private var currentCell: IntPair? = null

    /**
     * Overwritten in init with the theme colour, as is errorColor.
     */
    @ColorInt
    private var defaultColor: Int = -1

    @ColorInt
    private var errorColor: Int = Color.parseColor("#E33010")

    private var lineAlpha: Int = 128

    /**
     * Holds only the first-cell bitmap of each of the five sets and is used only to size the
     * cells.
     */
    private val bitmaps: ArrayList<Bitmap?> by lazy { arrayListOf() }

    /**
     * The five bitmap lists get nine entries each in init, index 0 for resource suffix 1; entries
     * may be null.
     */
    private val phDefaultBmps: ArrayList<Bitmap?> by lazy { arrayListOf() }

    private val phTouchedBmps: ArrayList<Bitmap?> by lazy { arrayListOf() }

    private val defaultBmps: ArrayList<Bitmap?> by lazy { arrayListOf() }

    private val activeBmps: ArrayList<Bitmap?> by lazy { arrayListOf() }

    private val errorBmps: ArrayList<Bitmap?> by lazy { arrayListOf() }

    /**
     * Last finger position, -1 until the first touch.
     */
    private var touchX: Float = -1.0f

    private var touchY: Float = -1.0f

    /**
     * Edge of the square drawn bitmaps, computed in init; stays 0 if every sizing bitmap is null.
     */
    private var bitmapWidth: Int = 0

    private var bitmapHeight: Int = 0

    /**
     * Must stay below the field declarations above, because Kotlin runs initializers in textual
     * order and this block writes to those fields.
     */
    init {
        defaultColor = ThemeHelper.getColor(resources, name = "graph_line_default", pkg = packageName)
        errorColor = ThemeHelper.getColor(resources, name = "graph_line_error", pkg = packageName)
        lineAlpha = ThemeHelper.getIntegerValue(resources, name = "graph_line_alpha", pkg = packageName)

        for (i in 1..9) {
            val phDefaultBmp = ThemeHelper.loadBitmap(resources, name = "graph_placeholder_$i", pkg = packageName)
            val phTouchedBmp = ThemeHelper.loadBitmap(resources, name = "graph_touch_$i", pkg = packageName)
            phDefaultBmps.add(phDefaultBmp)
            phTouchedBmps.add(phTouchedBmp)
            defaultBmps.add(ThemeHelper.loadBitmap(resources, name = "graph_default_$i", pkg = packageName))
            activeBmps.add(ThemeHelper.loadBitmap(resources, name = "graph_correct_$i", pkg = packageName))
            errorBmps.add(ThemeHelper.loadBitmap(resources, name = "graph_incorrect_$i", pkg = packageName))
        }

        bitmaps.add(phDefaultBmps[0])
        bitmaps.add(phTouchedBmps[0])
        bitmaps.add(defaultBmps[0])
        bitmaps.add(activeBmps[0])
        bitmaps.add(errorBmps[0])

        // the drawn cell size is the widest bitmap, capped at 72dp
        val maxSize = DensityUtils.dpToPx(context, 72f)
        for (bitmap in bitmaps) {
            if (bitmap == null) continue
            bitmapWidth = bitmapWidth.coerceAtLeast(bitmap.width)
        }
        bitmapWidth = bitmapWidth.coerceAtMost(maxSize)
        bitmapHeight = bitmapWidth

        strokePaint.isAntiAlias = true
        strokePaint.isDither = true
        strokePaint.color = defaultColor
        strokePaint.alpha = lineAlpha
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND
    }
}
