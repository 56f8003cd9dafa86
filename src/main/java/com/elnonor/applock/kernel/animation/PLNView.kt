/*
 * Renders a typed PIN as a row of animated digit cells and reports the digits after every edit.
 * addDigit, deleteLast and commitInput change the cells list and then pass the current text to
 * doOnPwdChanged. Each Cell plays the theme frames forward when it appears and backward when it is
 * dismissed, and it removes itself once the backward run ends. setData stores the frames and
 * starts a background load, and the bitmap size that load finds sets the cell size drawContent
 * uses.
 */
package com.elnonor.applock.kernel.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.annotation.IntRange
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe
import java.util.concurrent.atomic.AtomicBoolean

class PLNView : BlView2 {

    /**
     * Holds the newest load task; a posted result is applied only while this still refers to the
     * task that produced it.
     */
    private var loadTask: SafeAsyncTask<Any, Any, Any>? = null

    var doOnPwdChanged: ((text: String) -> Unit)? = null

    private var cellWidth = 0
    private var cellHeight = 0

    /**
     * Gates addDigit, deleteLast and commitInput, and is reset to false each time the view is
     * attached.
     */
    val disableInput by lazy {
        AtomicBoolean(false)
    }

    private var frames = arrayListOf<AnimationFrame>()

    private val cells = arrayListOf<Cell>()
    /**
     * Joins, in insertion order, the digits of cells not yet dismissed, so cells still animating
     * out never count.
     */
    val text: String
        get() {
            val buff = StringBuilder()
            for (cell in cells) {
                if (cell.dismissed) {
                    continue
                }
                buff.append(cell.digit)
            }

            return buff.toString()
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        disableInput.set(false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dropping the cells here loses any digits entered so far.
        cells.clear()
    }

    override fun drawContent(canvas: Canvas) {
        val cx = width * 0.5f
        val cy = height * 0.5f
        val cw = cellWidth * 0.5f
        val ch = cellHeight * 0.5f
        // Centers the row when it fits and otherwise right-aligns it so the newest digits stay
        // visible; for example, width 300, cellWidth 40 and 10 cells give 400 > 300, so left = 300
        // - 400 = -100.
        val left = if (cells.size * cellWidth <= width) {
            cx - cells.size * cellWidth * 0.5f
        } else {
            width - cells.size * cellWidth.toFloat()
        }

        for (i in cells.indices) {
            val cell = cells[i]
            val bitmap = cell.bitmap ?: continue
            srcRect.set(0, 0, bitmap.width, bitmap.height)
            // Skips cells whose right edge is at or left of zero: with left -100 and cellWidth 40,
            // cells 0 and 1 end at -60 and -20 and are skipped, and cell 2 ends at 20 and is
            // drawn.
            val flag = left + cellWidth * i + cellWidth <= 0
            if (flag) {
                continue
            }

            val cx = left + cellWidth * i + cw
            val w = cw * cell.scale
            val h = ch * cell.scale

            dstRect.left = (cx - w).toInt()
            dstRect.top = (cy - h).toInt()
            dstRect.right = (cx + w).toInt()
            dstRect.bottom = (cy + h).toInt()

            canvas.drawBitmap(bitmap, srcRect, dstRect, bmpPaint)
        }
    }

    override fun setData(data: LiveThemeData) {
        super.setData(data)
        frames = data.pathLines
        loadBitmaps()
    }

    private fun loadBitmaps() {
        val task = SafeAsyncTask<Any, Any, Any>()
        loadTask = task
        // Local copy so the background loop keeps the list it started with even if setData
        // replaces frames meanwhile.
        val frames = frames
        task.setBackgroundTask {
            var width = 0
            var height = 0
            var found = false
            for (frame in frames) {
                if (it.isCancelled) {
                    break
                }

                // Width and height come from the last frame that has a cached bitmap; if none is
                // found, the previous cell size stays.
                val bitmap = getData().getCachedBitmap(frame.path)

                if (bitmap != null) {
                    width = bitmap.width
                    height = bitmap.height
                    found = true
                }
            }
            // Runs on the UI thread, and the identity check discards results from a task that a
            // later setData has replaced.
            post {
                if (loadTask === task && found) {
                    cellWidth = width
                    cellHeight = height
                    invalidate()
                }
            }
        }
        task.executeSafe()
    }

    fun commitInput() {
        if (disableInput.get()) {
            return
        }

        for (cell in cells) {
            cell.dismiss(immediately = false)
        }

        // With one frame or none, the non-immediate dismiss only marks cells, so they are removed
        // here; otherwise each cell removes itself after its reverse run.
        if (frames.size <= 1) {
            cells.clear()
            invalidate()
        }
        doOnPwdChanged?.invoke(text)
    }

    fun deleteLast() {
        if (disableInput.get()) {
            return
        }

        var cell: Cell? = null
        // Searches from the end for the last cell not yet dismissed; if every cell is dismissed,
        // nothing changes but the callback still fires.
        for (i in cells.indices.reversed()) {
            if (cells[i].dismissed) {
                continue
            } else {
                cell = cells[i]
                break
            }
        }

        cell?.dismiss()

        doOnPwdChanged?.invoke(text)
    }

    fun addDigit(@IntRange(from = 0, to = 9) digit: Int) {
        if (disableInput.get()) {
            return
        }

        val size = cells.size
        // The cap counts dismissed cells that are still animating out, so fast typing can be
        // refused until they finish.
        if (size >= 16) {
            return
        }

        // Trailing dismissed cells are dismissed again: with one frame or none they are removed at
        // once, and otherwise their reverse run restarts.
        for (i in size - 1 downTo 0) {
            if (cells[i].dismissed) {
                cells[i].dismiss()
            } else {
                break
            }
        }

        val cell = Cell()
        cell.digit = digit
        cells.add(cell)
        cell.animate()

        doOnPwdChanged?.invoke(text)
    }

    private inner class Cell {
        @IntRange(from = 0, to = 9)
        var digit = 0
        val scale = 1f
        var dismissed = false
            private set
        var bitmap: Bitmap? = null

        private val animator = FrameAnimator().apply {
            loop = false
            setFrames(frames)
            frameListener = { _, frame ->
                bitmap = getData().getCachedBitmap(frame.path)
                if (bitmap != null) {
                    invalidate()
                }
            }
            // This also fires after forward runs, so only dismissed cells are removed.
            onFinished = {
                if (dismissed) {
                    cells.remove(this@Cell)
                    invalidate()
                }
            }
        }

        fun animate() {
            // With no frames the cell gets no bitmap and is never drawn, but its digit still
            // counts in text.
            if (frames.isEmpty()) {
                return
            }

            if (frames.size == 1) {
                bitmap = getData().getCachedBitmap(frames[0].path)
                invalidate()
                return
            }

            animator.reverse = false
            animator.start()
        }

        /**
         * The default immediate removal applies only with one frame or none; with more, the cell
         * stays until its reverse run finishes.
         */
        fun dismiss(immediately: Boolean = true) {
            dismissed = true
            if (frames.size <= 1) {
                if (immediately) {
                    cells.remove(this)
                    invalidate()
                }
                return
            }
            animator.reverse = true
            animator.start()
        }

    }

    companion object {

    }

}
