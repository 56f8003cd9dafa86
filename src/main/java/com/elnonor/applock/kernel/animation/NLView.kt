/*
 * Draws a four-row, three-column lock keypad and turns touches into number, back, delete and
 * long-press-delete callbacks. Each key face is a slice of a looping animated sheet, and a pressed
 * key plays its own short frame animation. setData supplies the sheet frames and the per-key frame
 * groups, and onAttachedToWindow then builds the cells, binding each cell to the group at its
 * number. onAttach starts a FrameAnimator whose ticks swap in bitmaps decoded on a background
 * task, with two bounded queues passing bitmaps between the decoder and the screen. onResume and
 * onDetach stop that work, and the animation steps return early for the default theme.
 */
package com.elnonor.applock.kernel.animation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Handler
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.ViewConfiguration
import androidx.annotation.IntRange
import app.android.extensions.getPixelSize
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe
import app.android.extensions.vibrate
import com.elnonor.applock.R
import com.elnonor.applock.util.SettingsStore
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class NLView : BlView2 {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Frames decoded ahead by loadBitmaps and waiting for showNextFrame; with a capacity of 3, put
     * blocks once the decoder is three frames ahead.
     */
    private val decodedQueue = LinkedBlockingQueue<Bitmap>(3)

    /**
     * Bitmaps taken off the screen and handed back to the decoder as inBitmap targets; offer drops
     * a bitmap when three are already waiting.
     */
    private val recycleQueue = LinkedBlockingQueue<Bitmap>(3)

    /**
     * Sheet frame on screen; drawContent draws nothing while it is null.
     */
    private var currentBitmap: Bitmap? = null

    private var viewWidth: Int = 0

    private var viewHeight: Int = 0

    private var cellWidth: Int = 0

    private var cellHeight: Int = 0

    /**
     * The looping sheet frames and, for each key number from 0 to 11, the frames played while that
     * key is pressed; setData replaces both.
     */
    private var frames = ArrayList<AnimationFrame>()
    private var downFrames = ArrayList<ArrayList<AnimationFrame>>()

    private var animationTask: SafeAsyncTask<Any, Any, Any?>? = null

    private var preloadTask: SafeAsyncTask<Any, Any, Any?>? = null

    private var cellGap: Int = 0

    /**
     * Drives the sheet animation; each tick asks showNextFrame for the next decoded bitmap.
     */
    private val animator by lazy { FrameAnimator() }

    init {
        init(context)
    }

    override fun onPause() {
        super.onPause()
        // Shows the first sheet frame at once, then starts the looping animation through onAttach.
        loadFirstFrame()

        onAttach()
    }

    override fun onResume() {
        super.onResume()
        if (getData().isDefaultTheme) {
            return
        }
        // Clearing running lets the next onAttach start a fresh animator and decoder.
        running.set(false)
        preloadTask?.cancel(true)
        animationTask?.cancel(true)
        // Recycles every bitmap this view holds, including the one on screen, so nothing is drawn
        // until a new frame is set.
        recycleBitmaps()
    }

    private fun loadFirstFrame() {
        if (getData().isDefaultTheme) {
            return
        }
        // Calls getCachedBitmap for every key press frame on a background task, ahead of any
        // press.
        startPreloading()
        if (frames.isNotEmpty()) {
            // Frame 0 is loaded on the calling thread; postInvalidate schedules the redraw.
            currentBitmap = getData().loadBitmap(frames[0].path)
            postInvalidate()
        }
    }

    private fun startPreloading() {
        preloadTask = SafeAsyncTask<Any, Any, Any?>().also { task ->
            task.setBackgroundTask {
                for (i in downFrames.indices) {
                    if (task.isCancelled) break
                    val list = downFrames[i]
                    for (frame in list) {
                        if (task.isCancelled) break
                        getData().getCachedBitmap(frame.path)
                    }
                }
            }
            task.executeSafe()
        }
    }

    private fun showNextFrame() {
        // When the decoder has not caught up, nothing changes and the current frame stays for
        // another tick; otherwise the old frame goes back for reuse.
        decodedQueue.poll()?.let {
            currentBitmap?.apply { recycleQueue.offer(this) }
            currentBitmap = it
            invalidate()
        }
    }

    private fun recycleBitmaps() {
        for (bitmap in recycleQueue) {
            bitmap.recycle()
        }
        recycleQueue.clear()
        for (bitmap in decodedQueue) {
            bitmap.recycle()
        }
        decodedQueue.clear()
        currentBitmap?.apply { recycle() }
        currentBitmap = null
    }

    private val cells = ArrayList<Cell>()

    private fun buildCells() {
        // Digits fill every position except 9 (back, number 10) and 11 (delete, number 11).
        // Unshuffled, positions 0 to 8 get 1 to 9 and position 10 gets 0. Shuffled, positions 0 to
        // 8 take numbers[0..8] and position 10 takes numbers[9], so each digit still appears once.
        val numbers = ArrayList<Int>()
        for (i in 0..9) {
            numbers.add(i)
        }
        val isRandom = SettingsStore.isRandomBoard(context)
        if (isRandom) {
            Collections.shuffle(numbers)
        }
        cells.clear()
        for (i in 0..11) {
            val cell = Cell()
            when (i) {
                9 -> cell.number = 10
                10 -> cell.number = if (isRandom) numbers[9] else numbers[0]
                11 -> cell.number = 11
                else -> cell.number = if (isRandom) numbers[i] else numbers[i + 1]
            }
            // Cell centre: position 10 gives row 3 and col 1, so x = 1.5 cellWidth and y = 3.5
            // cellHeight.
            val row = i / 3
            val col = i % 3
            cell.x = col * cellWidth + cellWidth * 0.5f
            cell.y = row * cellHeight + cellHeight * 0.5f
            cells.add(cell)
        }
        for (cell in cells) {
            // Binds each key's press animation by its number, so downFrames must hold indices 0 to
            // 11 before attachment; a shuffled digit keeps its own frames.
            cell.frames = downFrames[cell.number]
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        buildCells()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Size comes only from the dimension resources read in init; the parent's measure specs
        // are ignored.
        setMeasuredDimension(viewWidth, viewHeight)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                onTouchDown(event)
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture fires no callback: the pending long press is dropped and the
                // pressed key is cleared.
                handler.removeMessages(MESSAGE_LONG_PRESS)
                if (downPosition != -1) {
                    cells[downPosition].reset()
                }
                downPosition = -1
            }
            MotionEvent.ACTION_UP -> {
                onTouchUp(event)
            }
            MotionEvent.ACTION_MOVE -> {
                onTouchMove(event)
            }
        }
        // Consumes every event so the rest of the gesture keeps arriving after ACTION_DOWN.
        return true
    }

    var doOnClickNumber: ((Int) -> Unit)? = null

    var doOnClickDelete: (() -> Unit)? = null

    var doOnClickBack: (() -> Unit)? = null

    var doOnLongPressDelete: (() -> Unit)? = null

    @Suppress("DEPRECATION")
    private fun vibrate(force: Boolean) {
        // A tap vibrates only when tactileFeedback is on, unless force is passed.
        if (force || tactileFeedback) {
            vibrator?.apply {
                this.vibrate(vibrationPattern)
            }
        }
    }

    var tactileFeedback = false

    private val vibrator by lazy {
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    private fun init(context: Context) {
        viewWidth = context.getPixelSize(R.dimen.lockView_width)
        // Each column is a third of the width, and each row is the dot size plus the gap. With
        // width 900, gap 40 and dot 160, cells are 300 by 200 and the view is 900 by 800.
        cellWidth = viewWidth / 3
        cellGap = context.getPixelSize(R.dimen.lockGroup_dot_gap)
        cellHeight = cellGap + context.getPixelSize(R.dimen.lockGroup_dot_size)
        viewHeight = cellHeight * 4
    }

    // Index of the pressed cell, or -1 when none is pressed
    private var downPosition = -1

    /**
     * Runs on the thread that created the view; the touch handlers remove the delayed message if
     * the finger lifts, slides off or is cancelled first.
     */
    private val handler = Handler(Handler.Callback {
        if (it.what == MESSAGE_LONG_PRESS) {
            doOnLongPressDelete?.invoke()
        }
        true
    })

    private fun onTouchUp(event: MotionEvent) {
        handler.removeMessages(MESSAGE_LONG_PRESS)
        if (downPosition == -1) {
            return
        }
        val cell = cells[downPosition]
        cell.release()
        val delay = event.eventTime - event.downTime
        // A delete held for at least the long-press timeout is not also reported as a tap, since
        // the delayed message was due by then.
        if (cell.number == 11 && delay >= ViewConfiguration.getLongPressTimeout()) {
            return
        }

        // Back and delete only play the click sound; digits also vibrate before their number is
        // reported.
        playSoundEffect(SoundEffectConstants.CLICK)
        if (cell.number == 10) {
            doOnClickBack?.invoke()
        } else if (cell.number == 11) {
            doOnClickDelete?.invoke()
        } else {
            vibrate(false)
            doOnClickNumber?.invoke(cell.number)
        }
    }

    /**
     * Set by onAttach and cleared by onResume and onDetach, so repeated onAttach calls start one
     * animator and one decoder.
     */
    private val running = AtomicBoolean(false)

    override fun onAttach() {
        super.onAttach()
        if (getData().isDefaultTheme) return

        if (running.get()) return
        running.set(true)
        // A single frame needs no animation. running stays set, so later calls also stop here
        // until it is cleared.
        if (frames.size <= 1) return
        animator.apply {
            setFrames(frames)
            frameListener = { f, l ->
                showNextFrame()
            }
            start()
        }
        animationTask = SafeAsyncTask()
        animationTask?.apply {
            setBackgroundTask {
                loadBitmaps(it)
            }
            executeSafe()
        }
    }

    private fun loadBitmaps(it: SafeAsyncTask<Any, Any, Any?>) {
        // Cycles through the sheet frames until cancelled. put blocks while three frames are
        // waiting, so decoding runs at most three frames ahead of the screen.
        while (!it.isCancelled) {
            for (i in frames.indices) {
                if (it.isCancelled) break
                val frame = frames[i].path
                val options = BitmapFactory.Options()
                // A mutable decode with a recycled inBitmap lets BitmapFactory reuse an old
                // frame's memory instead of allocating; frames decode at full size in ARGB_8888.
                options.inMutable = true
                options.inSampleSize = 1
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                recycleQueue.poll()?.apply {
                    options.inBitmap = this
                }
                val bitmap = getData().loadBitmap(frame, options)
                // A frame decoded after cancellation is not queued.
                if (it.isCancelled) break
                bitmap?.apply {
                    decodedQueue.put(this)
                }
            }
        }
    }

    private fun onTouchMove(event: MotionEvent) {
        if (downPosition == -1) {
            return
        }

        // Sliding off the pressed key cancels it for this gesture; sliding back does not press it
        // again, since downPosition is then -1.
        val pos = cellAt(event.x, event.y)
        if (downPosition == pos) {
            return
        }

        handler.removeMessages(MESSAGE_LONG_PRESS)
        val view = cells[downPosition]
        view.reset()
        downPosition = -1
    }

    private fun rowAt(y: Float): Int {
        for (i in 0..3) {
            // Rows are half-open bands: with cellHeight 200, y = 450 gives row 2, and y of 800 or
            // more gives -1.
            if (y >= i * cellHeight && y < i * cellHeight + cellHeight) {
                return i
            }
        }
        return -1
    }

    override fun drawContent(canvas: Canvas) {
        // Draws nothing until a sheet frame is available.
        currentBitmap?.apply {
            for (cell in cells) {
                // A pressed key's animation frame replaces its slice. It is scaled to cellGap high
                // with its proportions kept and centred on the cell, so a 200 by 100 frame with
                // cellGap 40 becomes 80 by 40.
                cell.bitmap?.let {
                    val width = it.width
                    val height = it.height
                    val halfWidth: Float = cellGap * (width.toFloat() / height.toFloat()) * 0.5f
                    val halfHeight: Float = cellGap * 0.5f
                    srcRect.apply {
                        left = 0
                        top = 0
                        right = width
                        bottom = height
                    }
                    dstRect.apply {
                        left = (cell.x - halfWidth).toInt()
                        top = (cell.y - halfHeight).toInt()
                        right = (cell.x + halfWidth).toInt()
                        bottom = (cell.y + halfHeight).toInt()
                    }
                    canvas.drawBitmap(it, srcRect, dstRect, bmpPaint)
                } ?: let {
                    // The slice is cut by the key's number from the sheet, read as a 3-by-4 grid,
                    // so a shuffled digit's face moves with it. Number 10 takes row 3, col 1, and
                    // number 0 takes the top-left slice.
                    val row: Int = cell.number / 3
                    val col: Int = cell.number % 3
                    val width: Int = this.width / 3
                    val height: Int = this.height / 4
                    val halfWidth: Float = (cellGap * (width.toFloat() / height.toFloat()) * 0.5f)
                    val halfHeight: Float = cellGap * 0.5f
                    srcRect.apply {
                        left = col * width
                        top = row * height
                        right = left + width
                        bottom = top + height
                    }
                    dstRect.apply {
                        left = (cell.x - halfWidth).toInt()
                        top = (cell.y - halfHeight).toInt()
                        right = (cell.x + halfWidth).toInt()
                        bottom = (cell.y + halfHeight).toInt()
                    }
                    canvas.drawBitmap(this, srcRect, dstRect, bmpPaint)
                }
            }
        }
    }

    override fun setData(data: LiveThemeData) {
        super.setData(data)
        // Must run before attachment, because buildCells indexes downFrames.
        frames = data.selectedLines
        downFrames = data.lineGroups
    }

    override fun onDetach() {
        super.onDetach()
        if (getData().isDefaultTheme) return
        running.set(false)
        preloadTask?.cancel(true)
        animationTask?.cancel(true)
        // The queues are emptied without recycling, and currentBitmap stays for drawing.
        recycleQueue.clear()
        decodedQueue.clear()
    }

    private fun onTouchDown(event: MotionEvent) {
        downPosition = cellAt(event.x, event.y)
        if (downPosition == -1) {
            return
        }

        val view = cells[downPosition]
        // Only delete arms the long press, timed to the system long-press timeout.
        if (view.number == 11) {
            val delay = ViewConfiguration.getLongPressTimeout()
            handler.sendEmptyMessageDelayed(MESSAGE_LONG_PRESS, delay.toLong())
        }
        view.press()
    }

    private fun cellAt(x: Float, y: Float): Int {
        val row = rowAt(y)
        val col = columnAt(x)
        // Row-major index matching the cells list: row 2, col 0 gives 6.
        return if (row == -1 || col == -1) -1 else row * 3 + col
    }

    private fun columnAt(x: Float): Int {
        for (i in 0..2) {
            if (x >= i * cellWidth && x < i * cellWidth + cellWidth) {
                return i
            }
        }
        return -1
    }

    /**
     * A single key. Its number selects both its callback and its sheet slice, and pressed stops
     * onFinished from clearing the last frame while the finger is down.
     */
    private inner class Cell {
        @IntRange(from = 0L, to = 11L)
        var number: Int = 0
        var x: Float = 0.toFloat()
        var y: Float = 0.toFloat()
        var pressed: Boolean = false
        var bitmap: Bitmap? = null
        var frames = ArrayList<AnimationFrame>()
            set(value) {
                field = value
                animator.setFrames(value)
            }
        private val animator = FrameAnimator()

        init {
            animator.apply {
                // Plays once per press; each frame is read through getCachedBitmap and redrawn.
                loop = false
                frameListener = { _, frame ->
                    bitmap = getData().getCachedBitmap(frame.path)
                    invalidate()
                }
                onFinished = {
                    if (!pressed) {
                        bitmap = null
                        invalidate()
                    }
                }
            }
        }

        fun reset() {
            // Drops the overlay at once, even in the middle of an animation.
            pressed = false
            animator.pause()
            bitmap = null
            invalidate()
        }

        fun release() {
            pressed = false
            if (frames.size <= 1) {
                bitmap = null
                invalidate()
            } else {
                // A running animation is left to finish; onFinished then clears the bitmap,
                // because pressed is now false.
                if (animator.isRunning) {
                    return
                } else {
                    bitmap = null
                    invalidate()
                }
            }
        }

        fun press() {
            pressed = true
            if (frames.isEmpty()) {
                return
            }
            // A single frame is shown as a still image until release or reset.
            if (frames.size == 1) {
                bitmap = getData().getCachedBitmap(animator.frames[0].path)
                this@NLView.invalidate()
            } else {
                animator.start()
            }

        }
    }

    companion object {
        private const val MESSAGE_LONG_PRESS = 11
        private val vibrationPattern = longArrayOf(0, 1, 26, 30)
    }

}
