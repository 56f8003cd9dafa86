/*
 * Handles touch input and drawing for a 3x3 unlock pattern grid, as a PatternPresenter bound to a
 * PatternView3. The presenter keeps the shared state: touch events extend the selected cells,
 * track a long press on the first cell and report reset, start or completion to listeners.
 * drawPattern then renders that state. It strokes a path through the selected cell centres and
 * draws a dot and a ring bitmap in every cell. displayMode, isInProgress, isErrorState and
 * isStarted together pick the colours and bitmaps.
 */
package com.elnonor.applock.kernel.lock

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import app.device.DensityUtils
import com.elnonor.applock.R

class PatternPainter(
    view: PatternView3,
    private val resources: Resources,
    pkg: String
) : PatternPresenter(view) {
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val srcRect = Rect()
    private val dstRect = Rect()
    private val path = Path()
    @ColorInt
    private var normalColor = Color.WHITE
    @ColorInt
    private var errorColor = Color.parseColor("#E33010")
    private var pathAlpha = 128
    private var lastX = -1f
    private var lastY = -1f
    /**
     * Used only in init to find the widest icon.
     */
    private val bitmaps: ArrayList<Bitmap?> by lazy { ArrayList<Bitmap?>() }
    private val ringBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_lockpwd)
    private val selectedRingBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_selectedpwd)
    private val dotBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_dot)
    private val selectedDotBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_selecteddot)
    private val errorDotBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_errordot)
    private var iconWidth = 0
    private var iconHeight = 0
    private var currentCell: IntPair? = null

    init {
        normalColor = ResourcesCompat.getColor(resources, R.color.normal_patternview, null)
        errorColor = ResourcesCompat.getColor(resources, R.color.error_patternview, null)
        // Overrides the default of 128, so the stroke is drawn opaque.
        pathAlpha = 255
        bitmaps.add(ringBitmap)
        bitmaps.add(selectedRingBitmap)
        bitmaps.add(dotBitmap)
        bitmaps.add(selectedDotBitmap)
        bitmaps.add(errorDotBitmap)
        // iconWidth becomes the widest decoded bitmap, capped at 72dp. For example, 180px icons at
        // density 2.0 are capped to 144px. Null bitmaps are skipped.
        val maxIconSize = DensityUtils.dpToPx(context, 72f)
        for (bitmap in bitmaps) {
            if (bitmap == null) {
                continue
            }
            iconWidth = iconWidth.coerceAtLeast(bitmap.width)
        }
        iconWidth = iconWidth.coerceAtMost(maxIconSize)
        // Height is set to width, so every icon is drawn into a square.
        iconHeight = iconWidth
        strokePaint.isAntiAlias = true
        strokePaint.isDither = true
        strokePaint.color = normalColor
        strokePaint.alpha = pathAlpha
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND
    }

    /**
     * Clears the long-press candidate. An in-progress pattern is discarded and reported as
     * completed.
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

    override fun onActionDown(event: MotionEvent): Boolean {
        isStarted = false
        resetPattern()
        val x = event.x
        val y = event.y
        val hitCell = extendPattern(x, y)
        if (hitCell != null) {
            // Remembers the first cell so onActionMove can detect a long press on it.
            currentCell = hitCell
            isInProgress = true
            displayMode = 0
            notifyPatternReset()
        } else if (isInProgress) {
            isInProgress = false
            notifyPatternCompleted()
        }
        if (hitCell != null) {
            // Only the hit cell's square is redrawn. A cell centred at (300, 300) with 200px
            // squares invalidates 200..400 on both axes.
            val centerX = columnCenter(hitCell.second)
            val centerY = rowCenter(hitCell.first)
            val halfWidth = view.squareWidth / 2f
            val halfHeight = view.squareHeight / 2f
            view.invalidate(
                (centerX - halfWidth).toInt(),
                (centerY - halfHeight).toInt(),
                (centerX + halfWidth).toInt(),
                (centerY + halfHeight).toInt()
            )
        }
        lastX = x
        lastY = y
        return true
    }

    override fun onActionMove(event: MotionEvent): Boolean {
        val findCellNear = findCellNear(event.x, event.y)
        val detectedPattern = currentCell
        // Held on the first cell for more than 600 ms, the press sets isStarted and vibrates.
        // Clearing currentCell makes this fire once.
        if (event.eventTime - event.downTime > 600L && detectedPattern != null && findCellNear == detectedPattern) {
            isStarted = true
            vibrate(true)
            currentCell = null
            view.invalidate()
        } else {
            val heldCell = currentCell
            // Moving onto another cell drops the long-press candidate.
            if (heldCell != null && findCellNear != heldCell) {
                currentCell = null
            }
        }
        val historySize = event.historySize
        val pointCount = event.historySize + 1
        // Replays the batched historical points, then the current point, so a fast swipe still
        // passes through each cell on its way.
        for (index in 0 until pointCount) {
            val x = if (index < historySize) event.getHistoricalX(index) else event.x
            val y = if (index < historySize) event.getHistoricalY(index) else event.y
            lastX = x
            lastY = y
            val extendedCell = extendPattern(x, y)
            view.invalidate()
            val patternSize = pattern.size
            // Notifies a reset when a point adds a cell and the pattern holds exactly one.
            if (extendedCell != null && patternSize == 1) {
                isInProgress = true
                notifyPatternReset()
            }
        }
        return true
    }

    override fun onActionUp(event: MotionEvent): Boolean {
        currentCell = null
        // An up event with no cells selected leaves the state and listeners untouched.
        if (pattern.isNotEmpty()) {
            isInProgress = false
            notifyPatternStarted()
            view.invalidate()
        }
        return true
    }

    fun resetPattern() {
        isInputEnabled = true
        pattern.clear()
        clearCells()
        displayMode = 0
        view.invalidate()
    }

    override fun clearPattern() {
        // Any throwable from resetPattern is printed and swallowed.
        try {
            resetPattern()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun drawPattern(canvas: Canvas) {
        var isError: Boolean
        var drawPath = true
        val patternSize = pattern.size
        val patternSquareWidth = view.squareWidth.toFloat()
        val squareHeight = view.squareHeight.toFloat()
        // The stroke is 5% of the square width, for example 10px for 200px squares.
        strokePaint.strokeWidth = patternSquareWidth * 0.1f * 0.5f
        path.rewind()
        val paddingTop = view.paddingTop
        val paddingLeft = view.paddingLeft
        if (displayMode == 1) {
            isError = true
        } else {
            isError = false
        }
        // In the error state the path is hidden, unless displayMode is 1 or a long press has
        // started.
        if (isErrorState && !isError && !isStarted) {
            drawPath = false
        }
        strokePaint.color = if (isError) errorColor else normalColor
        if (drawPath) {
            // Walks the pattern up to the first following cell that is not drawn yet
            for (index in 0 until patternSize - 1) {
                val next = pattern[index + 1]
                if (!patternDrawLookup[next.first][next.second]) {
                    break
                }
            }
        }
        if (drawPath) {
            var anyCircles = false
            // Joins cell centres in pattern order and stops at the first cell not marked in
            // patternDrawLookup. Pairs are (row, column).
            for (index in 0..patternSize - 1) {
                val point = pattern[index]
                if (!patternDrawLookup[point.first][point.second]) {
                    break
                }
                val x = columnCenter(point.second)
                val y = rowCenter(point.first)
                if (index == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }
                anyCircles = true
            }
            // While drawing, or in mode 2, a trailing segment follows the finger to the last touch
            // point.
            if ((isInProgress || displayMode == 2) && anyCircles) {
                path.lineTo(lastX, lastY)
            }
            canvas.drawPath(path, strokePaint)
        }
        // Every cell is drawn, selected or not. Row i starts at paddingTop plus i square heights.
        for (i in 0..2) {
            val topY = paddingTop + squareHeight * i
            for (j in 0..2) {
                val leftX = paddingLeft + patternSquareWidth * j
                drawCell(
                    canvas,
                    leftX.toInt(), topY.toInt(),
                    patternDrawLookup[i][j]
                )
            }
        }
    }

    private fun drawCell(canvas: Canvas, leftX: Int, topY: Int, partOfPattern: Boolean) {
        var dotBitmap: Bitmap?
        var bigCircleBimtap: Bitmap?
        if (partOfPattern && !(isErrorState && displayMode != 1)) {
            // Progress takes priority over displayMode. Modes other than 0, 1 and 2 leave selected
            // cells blank.
            if (isInProgress) {
                dotBitmap = selectedDotBitmap
                bigCircleBimtap = selectedRingBitmap
            } else if (displayMode == 1) {
                dotBitmap = errorDotBitmap
                bigCircleBimtap = ringBitmap
            } else if (displayMode == 0 || displayMode == 2) {
                dotBitmap = selectedDotBitmap
                bigCircleBimtap = ringBitmap
            } else {
                dotBitmap = null
                bigCircleBimtap = null
            }
        } else {
            dotBitmap = this.dotBitmap
            bigCircleBimtap = ringBitmap
        }
        if (dotBitmap != null && bigCircleBimtap != null) {
            val patternSquareWidth = view.squareWidth
            val patternSquareHeight = view.squareHeight
            val centerX = leftX + (patternSquareWidth * 0.5f)
            val centerY = topY + (patternSquareHeight * 0.5f)
            srcRect.set(0, 0, dotBitmap.width, dotBitmap.height)
            // Both bitmaps scale from their full size into one iconWidth square centred in the
            // cell, with the ring on top. A 200px cell at left 0 with 144px icons spans 28..172.
            dstRect.left = (centerX - iconWidth * 0.5f).toInt()
            dstRect.top = (centerY - iconHeight * 0.5f).toInt()
            dstRect.right = (centerX + iconWidth * 0.5f).toInt()
            dstRect.bottom = (centerY + iconHeight * 0.5f).toInt()
            canvas.drawBitmap(dotBitmap, srcRect, dstRect, bitmapPaint)
            srcRect.set(0, 0, bigCircleBimtap.width, bigCircleBimtap.height)
            canvas.drawBitmap(bigCircleBimtap, srcRect, this.dstRect, bitmapPaint)
        }
    }
}
