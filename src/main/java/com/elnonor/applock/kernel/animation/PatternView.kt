/*
 * Draws a 3x3 pattern lock with themed artwork. Each grid cell gets a bitmap from one of three
 * frame animations (normal, down, error), and the segment between picked cells is drawn by
 * stretching and rotating a background-only View. Touch handlers pass positions to extendPattern
 * and addCell, which store the length and angle of each picked cell's segment in a map of Frame
 * records. drawPattern draws those segments first and the cell bitmaps over them. Animator frame
 * listeners swap the current bitmaps, while lifecycle callbacks start or pause the animators and a
 * task that preloads every frame bitmap.
 */
package com.elnonor.applock.kernel.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import app.android.extensions.SafeAsyncTask
import app.android.extensions.executeSafe
import app.android.extensions.setBackgroundCompat
import app.device.DensityUtils
import com.elnonor.applock.kernel.lock.IntPair
import com.elnonor.applock.kernel.lock.PatternPresenter
import com.elnonor.applock.kernel.lock.PatternView3
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.acos
import kotlin.math.sqrt

internal class PatternView (
        view: PatternView3,
        val data: LiveThemeData
) : PatternPresenter(view) {
    companion object

    /**
     * Line thickness in pixels, converted from the theme's patternSize in dp. It is the height
     * given to every segment view.
     */
    private val lineSize by lazy {
        DensityUtils.dpToPx(view.context, data.patternSize.toFloat())
    }

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)

    /**
     * Upper bound in pixels (72 dp) for a drawn cell bitmap's width and height. Smaller bitmaps
     * keep their own size.
     */
    private val maxCellSize by lazy {
        DensityUtils.dpToPx(view.context, 72f)
    }
    private val normFrames by lazy {
        data.normalLines
    }
    private val downFrames by lazy {
        data.downLines
    }
    private val errorFrames by lazy {
        data.errorLines
    }

    /**
     * Holds only a themed background drawable. It is laid out to a segment's length and drawn onto
     * the canvas as a connecting line.
     */
    private val normView by lazy {
        View(view.context)
    }

    private val errorView by lazy {
        View(view.context)
    }

    private val normAnimator by lazy {
        FrameAnimator()
    }

    private val downAnimator by lazy {
        FrameAnimator()
    }

    private val errorAnimator by lazy {
        FrameAnimator()
    }

    /**
     * Background preloading task, kept so onResume can cancel it.
     */
    private var task: SafeAsyncTask<Any, Any, Any>? = null

    // 普通状态的节点图片
    private var normBitmap: Bitmap? = null

    /**
     * Bitmap for picked cells outside the error display, updated by downAnimator's frame listener.
     */
    private var downBitmap: Bitmap? = null

    // 错误状态的节点图片
    private var errorBitmap: Bitmap? = null

    /**
     * Segment geometry keyed by the cell's row digit followed by its column digit; row 1, column 2
     * gives "12". Entries persist until reset clears the map.
     */
    private val lines by lazy {
        HashMap<String, Frame>()
    }

    /**
     * Centre of the most recently added cell, which is where the segment being measured starts.
     */
    private val anchorPoint = PointF()

    /**
     * Reference point 120 px to the right of anchorPoint, giving the horizontal direction that
     * angle() measures from.
     */
    private val hintPoint = PointF()

    /**
     * Far end of the segment being measured: either the next cell's centre or the raw finger
     * position.
     */
    private val touchPoint = PointF()

    /**
     * Cell hit on ACTION_DOWN, used for long-press detection. It is cleared when the finger leaves
     * that cell or once the long press fires.
     */
    private var touchCell: IntPair? = null // 记录按下节点

    private val srcRect = Rect()

    private val dstRect = Rect()

    /**
     * Makes onDetach start the two animators only once, until onResume sets it back to false.
     */
    private val running = AtomicBoolean(false)

    /**
     * Each frame listener runs when its animator advances: it fetches that frame's bitmap from the
     * theme cache and redraws. With a single normal frame, the normal animator pauses after
     * showing it.
     */
    init {
        normView.setBackgroundCompat(data.normalDrawable)
        errorView.setBackgroundCompat(data.errorDrawable)
        normAnimator.setFrames(normFrames)
        downAnimator.setFrames(downFrames)
        errorAnimator.setFrames(errorFrames)
        normAnimator.frameListener = { _, frame ->
            normBitmap = data.getCachedBitmap(frame.path)
            view.invalidate()
            if (normFrames.size == 1) {
                normAnimator.pause()
            }
        }
        downAnimator.frameListener = { _, frame ->
            downBitmap = data.getCachedBitmap(frame.path)
            view.invalidate()
        }
        errorAnimator.frameListener = { _, frame ->
            errorBitmap = data.getCachedBitmap(frame.path)
            view.invalidate()
        }
    }

    /**
     * Euclidean distance; for example, (0,0) to (3,4) gives 5.
     */
    private fun distance(p1: PointF, p2: PointF): Float {
        val dx = p2.x - p1.x
        val dy = p2.y - p1.y
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * 计算指定三个点连线的角度(接触点为A)
     */
    private fun angle(): Float {
        // Triangle sides: a is anchor to hint, b is hint to touch, c is anchor to touch. The law
        // of cosines below gives the unsigned angle at the anchor.
        val a = distance(anchorPoint, hintPoint).toDouble()
        val b = distance(hintPoint, touchPoint).toDouble()
        val c = distance(anchorPoint, touchPoint).toDouble()
        val cosA = (a * a + c * c - b * b) / (2 * a * c)
        // Rounding can push cosA a little past 1 or -1, and acos of that is NaN. Values above 1
        // are clamped to 1, which gives 0 degrees, and values below -1 to -1, which gives 180.
        var angleA = acos(if (cosA >= 1) 1.0 else if (cosA <= -1) -1.0 else cosA)
        // Worked example: anchor (0,0), hint (120,0), touch (0,50) gives a=120, b=130, c=50 and
        // cosA=(14400+2500-16900)/12000=0, so the angle is 90 degrees.
        angleA = Math.toDegrees(angleA)
        val anchorToHint = PointF(hintPoint.x - anchorPoint.x, hintPoint.y - anchorPoint.y)
        val anchorToTouch = PointF(touchPoint.x - anchorPoint.x, touchPoint.y - anchorPoint.y)
        // 2D cross product of the two direction vectors; its sign picks the rotation direction. In
        // the example it is 120*50-0*0=6000, so the result stays +90, which points the segment
        // straight down on the y-down canvas.
        val ccw = anchorToHint.x * anchorToTouch.y - anchorToHint.y * anchorToTouch.x
        if (ccw < 0) {
            angleA = -angleA
        }
        return angleA.toFloat()
    }

    /**
     * Returns the cell's Frame, creating a zero-length, zero-rotation entry on first request.
     * Callers and drawing therefore always get a record.
     */
    private fun frameFor(cell: IntPair): Frame {
        val name = cell.first.toString() + "" + cell.second
        var frameInfo: Frame? = lines[name]
        if (frameInfo == null) {
            frameInfo = Frame()
            frameInfo.size = 0f
            frameInfo.rotation = 0f
            lines[name] = frameInfo
        }
        return frameInfo
    }

    private fun startAnimation() {
        runAnimationTask()
    }

    /**
     * Builds a new task whose background work calls getCachedBitmap for every path in the normal,
     * down and error frame lists, in that order. Before each path it checks cancellation and
     * leaves that list if cancelled. The following lists check again and stop at once.
     */
    private fun runAnimationTask() {
        task = SafeAsyncTask<Any, Any, Any>()
        task?.setBackgroundTask { st ->
            for (e in normFrames) {
                if (st.isCancelled) {
                    break
                }
                data.getCachedBitmap(e.path)
            }
            for (e in downFrames) {
                if (st.isCancelled) {
                    break
                }
                data.getCachedBitmap(e.path)
            }
            for (e in errorFrames) {
                if (st.isCancelled) {
                    break
                }
                data.getCachedBitmap(e.path)
            }
        }
        task?.also { t1: SafeAsyncTask<Any, Any, Any> ->
            t1.executeSafe()
        }
    }

    /**
     * Acts only in display mode 1, which drawing treats as the error display: it starts the error
     * animation and redraws. In other modes nothing happens.
     */
    override fun invalidateView() {
        // 错误状态
        if (displayMode == 1) {
            errorAnimator.start()
            view.invalidate()
        }
    }

    /**
     * In stealth mode, seeds four segments one cell width long: "00" at 90 degrees, and "10", "11"
     * and "12" at 0 degrees. Outside stealth mode the map is left unchanged.
     */
    override fun onLayout() {
        super.onLayout()
        if (!isStealthMode) {
            return
        }
        val patternSize = view.squareWidth.toFloat()
        val frame0 = Frame().also {
            it.size = patternSize
            it.rotation = 90f
        }
        lines["00"] = frame0
        val frame1 = Frame().also {
            it.size = patternSize
            it.rotation = 0f
        }
        lines["10"] = frame1
        val frame2 = Frame().also {
            it.size = patternSize
            it.rotation = 0f
        }
        lines["11"] = frame2
        val frame3 = Frame().also {
            it.size = patternSize
            it.rotation = 0f
        }
        lines["12"] = frame3
    }

    override fun onAttach() {
        super.onAttach()
        // Attaching runs onResume, so the animators are paused, any preload task is cancelled and
        // running is cleared.
        onResume()
    }

    override fun onDetach() {
        super.onDetach()
        // While running is set, repeated calls return here and do not restart the normal and down
        // animators.
        if (running.get()) {
            return
        }
        running.set(true)
        normAnimator.start()
        downAnimator.start()
    }

    override fun onPause() {
        super.onPause()
        // Starts the bitmap preload task, then runs onDetach, which starts the animators if they
        // are not already running.
        startAnimation()
        onDetach()
    }

    override fun onResume() {
        super.onResume()
        running.set(false)
        task?.cancel(true)
        normAnimator.pause()
        downAnimator.pause()
        errorAnimator.pause()
    }

    /**
     * Clears the segment map as well as the pattern, so segments are rebuilt from scratch by later
     * addCell calls.
     */
    fun reset() {
        isInputEnabled = true
        lines.clear()
        pattern.clear()
        this.clearCells()
        displayMode = 0
        view.invalidate()
    }

    // 手指抬起
    override fun onActionUp(event: MotionEvent): Boolean {
        // touchCell is cleared on every lift so a long press cannot fire afterwards. Only a
        // non-empty pattern ends progress and notifies listeners.
        touchCell = null
        if (pattern.isNotEmpty()) {
            isInProgress = false
            notifyPatternStarted()
            view.invalidate()
        }
        return true
    }

    // 手指按下
    override fun onActionDown(event: MotionEvent): Boolean {
        isStarted = false
        // Every press starts from an empty grid, because reset runs before the hit test.
        reset()
        val newCell = extendPattern(event.x, event.y)
        if (newCell != null) {
            touchCell = newCell
            isInProgress = true
            displayMode = 0
            notifyPatternReset()
        } else if (isInProgress) {
            isInProgress = false
            notifyPatternCompleted()
        }
        if (newCell != null) {
            view.invalidate()
        }
        return true
    }

    /**
     * With a previous cell, its segment is finalised as the length and angle from its centre to
     * the new cell's centre. Example: previous centre (100,100) and new centre (100,300) give size
     * 200 and rotation 90. This has to happen before anchorPoint moves to the new cell. The new
     * cell then gets a zero-size Frame before super.addCell runs.
     */
    override fun addCell(newCell: IntPair) {
        val size = pattern.size
        val pointX = columnCenter(newCell.second)
        val pointY = rowCenter(newCell.first)
        if (size > 0) {
            val last = pattern[size - 1]
            touchPoint.set(pointX, pointY)
            val frameInfo = frameFor(last)
            frameInfo.rotation = angle()
            val deltaL = distance(anchorPoint, touchPoint)
            frameInfo.size = deltaL
        }
        anchorPoint.set(pointX, pointY)
        // 水平方向的参考点，用于计算连线角度
        hintPoint.set(pointX + 120, pointY)
        frameFor(newCell)
        super.addCell(newCell)
    }

    // 不断改变 touchPoint 扩展手势
    override fun extendPattern(x: Float, y: Float): IntPair? {
        // When no new cell is hit, the last cell's segment is stretched and turned toward the
        // finger, so the trailing line follows the touch.
        val newCell = super.extendPattern(x, y)
        if (newCell == null) {
            val size = pattern.size
            if (size > 0) {
                val last = pattern[size - 1]
                touchPoint.set(x, y)
                val frameInfo = frameFor(last)
                frameInfo.rotation = angle()
                val deltaL = distance(anchorPoint, touchPoint)
                frameInfo.size = deltaL
            }
        }
        return newCell
    }

    /**
     * For each of the 9 cells, a picked cell (patternDrawLookup true) uses errorBitmap in mode 1,
     * else normBitmap when isErrorState, else downBitmap. Unpicked cells use normBitmap. The
     * bitmap is centred in its square and each axis is scaled down to at most maxCellSize; with
     * maxCellSize 216 and a 300x150 bitmap, scaleX=0.72 and scaleY=1, giving a 216x150
     * destination.
     */
    private fun drawCellBitmaps(canvas: Canvas) {
        val squareWidth  = view.squareWidth.toFloat()
        val squareHeight = view.squareHeight.toFloat()
        val paddingTop  = view.paddingTop.toFloat()
        val paddingLeft = view.paddingLeft.toFloat()
        for (i in 0..2) {
            val topY = paddingTop + i * squareHeight
            for (j in 0..2) {
                val leftX = paddingLeft + j * squareWidth
                val ok = patternDrawLookup[i][j]
                val bitmap = if (ok) {
                    if (displayMode == 1) {
                        errorBitmap
                    } else {
                        if (isErrorState) {
                            normBitmap
                        } else {
                            downBitmap
                        }
                    }
                } else {
                    normBitmap
                }
                if (bitmap != null) {
                    val cx = leftX + squareWidth * 0.5f
                    val cy = topY + squareHeight * 0.5f
                    val w1 = bitmap.width.toFloat()
                    val h1 = bitmap.height.toFloat()
                    val scaleX = Math.min(maxCellSize / w1, 1.0f)
                    val scaleY = Math.min(maxCellSize / h1, 1.0f)
                    val w = w1 * scaleX * 0.5f
                    val h = h1 * scaleY * 0.5f
                    srcRect.set(0, 0, bitmap.width, bitmap.height)
                    dstRect.left  = (cx - w).toInt()
                    dstRect.top   = (cy - h).toInt()
                    dstRect.right = (cx + w).toInt()
                    dstRect.bottom= (cy + h).toInt()
                    canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
                }
            }
        }
    }




    // 手指移动
    override fun onActionMove(event: MotionEvent): Boolean {
        val newCell = findCellNear(event.x, event.y)
        val touched = touchCell
        val eventTime = event.eventTime - event.downTime
        // 在按下的节点上停留 600ms 视为长按
        if (eventTime >= 600 && touched != null && newCell == touched) {
            isStarted = true
            vibrate(true)
            touchCell = null
            view.invalidate()
        } else {
            if (touched != null && newCell != touched) {
                touchCell = null
            }
        }
        // 遍历历史记录及最新值
        val historySize = event.historySize
        val count = historySize + 1
        for (i in 0 until count) {
            val x = if (i < historySize) event.getHistoricalX(i) else event.x
            val y = if (i < historySize) event.getHistoricalY(i) else event.y
            val hitCell = extendPattern(x, y)
            view.invalidate()
            val patternSize = pattern.size
            if (hitCell != null && patternSize == 1) {
                isInProgress = true
                notifyPatternReset()
            }
        }
        return true
    }

    // 取消手指操作
    override fun onActionCancel(event: MotionEvent): Boolean {
        touchCell = null
        // Only an in-progress gesture is reset and reported as completed. Otherwise the cancel
        // changes nothing but touchCell.
        if (isInProgress) {
            isInProgress = false
            reset()
            notifyPatternCompleted()
        }
        return true
    }

    // 清除
    override fun clearPattern() {
        // Any Throwable from pausing or resetting is printed and not rethrown.
        try {
            errorAnimator.pause()
            reset()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Each segment view is laid out as frameInfo.size by lineSize, and the canvas is rotated about
     * the cell centre by frameInfo.rotation. The canvas is then translated so the view starts at
     * the centre, centred vertically on it. Mode 1 draws every segment except the last cell's,
     * using errorView. isErrorState draws none. Mode 0 also draws the last cell's trailing segment
     * while isInProgress.
     */
    private fun drawPatternLine(canvas: Canvas) {
        if (displayMode == 1) {
            val patternSize = pattern.size
            for (i in 0 until patternSize) {
                if (i != patternSize - 1) {
                    val cell = pattern[i]
                    val frameInfo: Frame = frameFor(cell)
                    errorView.layout(0, 0, frameInfo.size.toInt(), lineSize)
                    val center = columnCenter(cell.second).toFloat()
                    val middle = rowCenter(cell.first).toFloat() - (lineSize / 2).toFloat()
                    canvas.save()
                    canvas.rotate(frameInfo.rotation, center, middle + (lineSize / 2).toFloat())
                    canvas.translate(center, middle)
                    errorView.draw(canvas)
                    canvas.restore()
                }
            }
        } else if (isErrorState) {
            // DO NOTHING
        } else {
            if (displayMode == 0) {
                val patternSize = pattern.size
                for (i in 0 until patternSize) {
                    val cell = pattern[i]
                    if (i != patternSize - 1 || isInProgress) {
                        val frameInfo: Frame = frameFor(cell)
                        normView.layout(0, 0, frameInfo.size.toInt(), lineSize)
                        val center = columnCenter(cell.second).toFloat()
                        val middle = rowCenter(cell.first).toFloat() - (lineSize / 2).toFloat()
                        canvas.save()
                        canvas.rotate(frameInfo.rotation, center, middle + (lineSize / 2).toFloat())
                        canvas.translate(center, middle)
                        normView.draw(canvas)
                        canvas.restore()
                    }
                }
            }
        }
    }

    override fun drawPattern(canvas: Canvas) {
        // Lines are drawn first so the cell bitmaps cover the segment ends.
        drawPatternLine(canvas)
        drawCellBitmaps(canvas)
    }

    /**
     * Length in pixels and rotation in degrees of the segment that starts at a cell's centre.
     */
    private inner class Frame {
        var size = 0f
        var rotation = 0f
    }
}
