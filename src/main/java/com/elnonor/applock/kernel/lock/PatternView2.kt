/*
 * Draws and drives a 3×3 pattern-lock grid as a PatternPresenter for a PatternView3. The
 * constructor loads the line colors, the line alpha and five cell bitmaps by name from the given
 * package's theme resources. It sizes the drawn bitmaps to the widest one, capped at 72dp. The
 * touch handlers feed points into the inherited extendPattern, store lastTouchX/lastTouchY for the
 * trailing line, and use hitCell to detect a long hold on the first cell. drawPattern reads the
 * shared pattern, displayMode, isInProgress, isErrorState and isStarted state to draw the
 * connecting path first and then each cell's two bitmap layers over it.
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

class PatternView2(
    view: PatternView3,
    private val resources: Resources,
    private val packageName: String
) : PatternPresenter(view) {

    /**
     * Filtering and dithering matter here because drawCell scales every bitmap into a
     * bitmapWidth-sized square, whatever its own size.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * These are reused by every drawCell call, so a frame allocates no new rectangles; their
     * contents are only valid within one call.
     */
    private val srcRect = Rect()
    private val dstRect = Rect()
    /**
     * Rewound at the start of each drawPattern, so it only ever holds the current frame's line.
     */
    private val linePath = Path()

    /**
     * 按下时命中的点
     */
    private var hitCell: IntPair? = null
    /**
     * 普通颜色
     */
    @ColorInt
    private var defaultLineColor = Color.WHITE
    /**
     * 错误颜色
     */
    @ColorInt
    private var errorLineColor = Color.parseColor("#E33010")
    /**
     * 线条透明度
     */
    private var lineAlpha = 128

    /**
     * 点的图片资源
     */
    private val bitmaps by lazy { arrayListOf<Bitmap?>() }


    /**
     * These stay at -1 until the first down event; drawPattern uses them as the end point of the
     * segment running from the last cell to the finger.
     */
    private var lastTouchX = -1f
    private var lastTouchY = -1f

    /**
     * All are nullable. The width loop skips nulls, and drawCell draws nothing for a cell whose
     * chosen bitmap pair contains a null.
     */
    private var placeholderBitmap: Bitmap? = null
    private var touchBitmap: Bitmap? = null
    private var defaultBitmap: Bitmap? = null
    private var correctBitmap: Bitmap? = null
    private var incorrectBitmap: Bitmap? = null

    /**
     * Both hold the single square size used for every cell bitmap. The width is the largest bitmap
     * width, capped at 72dp.
     */
    private var bitmapWidth: Int = 0
    private var bitmapHeight: Int = 0

    init {
        // 获取颜色值
        defaultLineColor = ThemeHelper.getColor(resources, name = "graph_line_default", pkg = packageName)
        errorLineColor = ThemeHelper.getColor(resources, name = "graph_line_error", pkg = packageName)
        lineAlpha = ThemeHelper.getIntegerValue(resources, name = "graph_line_alpha", pkg = packageName)

        // 获取图片资源
        placeholderBitmap = ThemeHelper.loadBitmap(resources, name = "graph_placeholder", pkg = packageName)
        touchBitmap = ThemeHelper.loadBitmap(resources, name = "graph_touch", pkg = packageName)
        defaultBitmap = ThemeHelper.loadBitmap(resources, name = "graph_default", pkg = packageName)
        correctBitmap = ThemeHelper.loadBitmap(resources, name = "graph_correct", pkg = packageName)
        incorrectBitmap = ThemeHelper.loadBitmap(resources, name = "graph_incorrect", pkg = packageName)
        // The list order only serves the width scan below; drawCell picks the bitmaps through the
        // fields, not through this list.
        bitmaps.add(placeholderBitmap)
        bitmaps.add(touchBitmap)
        bitmaps.add(defaultBitmap)
        bitmaps.add(correctBitmap)
        bitmaps.add(incorrectBitmap)

        // Example: bitmaps 150 and 180 px wide, with 72dp converting to 144 px, give bitmapWidth
        // 180, which is then capped to 144.
        val mw = DensityUtils.dpToPx(context, 72f)
        for (bitmap in bitmaps) {
            if (bitmap == null) {
                continue
            }
            bitmapWidth = bitmapWidth.coerceAtLeast(bitmap.width)
        }
        bitmapWidth = bitmapWidth.coerceAtMost(mw)
        // Height copies width, so non-square bitmaps are stretched into a square.
        bitmapHeight = bitmapWidth

        // 启用平滑边缘渲染
        pathPaint.isAntiAlias = true
        // 启用抖动渲染
        pathPaint.isDither = true
        // 设置颜色
        pathPaint.color = defaultLineColor
        // 设置透明度
        pathPaint.alpha = lineAlpha
        // 设置笔触样式，镂空
        pathPaint.style = Paint.Style.STROKE
        // 设置连接点样式，圆连接
        pathPaint.strokeJoin = Paint.Join.ROUND
        // 设置端点样式，圆端点
        pathPaint.strokeCap = Paint.Cap.ROUND
    }

    /**
     * A cancel always drops the long-press candidate. Only a gesture still in progress is reset
     * and reported through notifyPatternCompleted.
     */
    override fun onActionCancel(event: MotionEvent): Boolean {
        hitCell = null
        if (isInProgress) {
            isInProgress = false
            resetPattern()
            notifyPatternCompleted()
        }
        return true
    }

    override fun onActionDown(event: MotionEvent): Boolean {
        // Each down starts a fresh gesture: the long-press flag is cleared and the pattern is
        // reset before the hit test.
        isStarted = false
        resetPattern()
        val touchX = event.x
        val touchY = event.y
        val hitIt = extendPattern(touchX, touchY)
        // A hit on a cell makes that cell the long-press candidate, starts progress and sets
        // displayMode to 0 before calling notifyPatternReset.
        if (hitIt != null) {
            hitCell = hitIt
            isInProgress = true
            displayMode = 0
            notifyPatternReset()
        } else if (isInProgress) {
            isInProgress = false
            notifyPatternCompleted()
        }

        // Only the hit cell's rectangle is redrawn. Example: center x 150 with squareWidth 100
        // invalidates x from 100 to 200.
        if (hitIt != null) {
            val cx = columnCenter(hitIt.second)
            val cy = rowCenter(hitIt.first)
            // 通知重绘
            val squareWidthHalf = view.squareWidth / 2f
            val squareHeightHalf = view.squareHeight / 2f
            view.invalidate((cx - squareWidthHalf).toInt(), (cy - squareHeightHalf).toInt(), (cx + squareWidthHalf).toInt(), (cy + squareHeightHalf).toInt())
        }

        // Stored even on a miss, so the trailing line starts from the real finger position.
        lastTouchX = touchX
        lastTouchY = touchY
        return true
    }

    override fun onActionMove(event: MotionEvent): Boolean {
        val hitCell = findCellNear(event.x, event.y)
        val dstCell = this.hitCell
        // A long hold fires once when more than 600 ms have passed since the down event and the
        // finger is still at the down cell. Example: a move at 700 ms near that cell sets
        // isStarted and vibrates; at 400 ms nothing happens. Clearing hitCell stops it firing
        // again.
        if (event.eventTime - event.downTime > 600 && dstCell != null && hitCell == dstCell) {
            isStarted = true
            vibrate(true)
            this.hitCell = null
            view.invalidate()
        } else if (dstCell != null && hitCell != dstCell) {
            this.hitCell = null
        }

        // 处理操作历史记录
        val historySize = event.historySize
        // 记录本次历史记录操作量
        val touchPointCount = historySize + 1
        // 遍历所有历史操作记录
        for (i in 0 until touchPointCount) {
            // 坐标点 x
            val touchX = if (i < historySize) event.getHistoricalX(i) else event.x
            // 坐标点 y
            val touchY = if (i < historySize) event.getHistoricalY(i) else event.y

            // 赋值，备用
            lastTouchX = touchX
            // Example: with historySize 3, indices 0–2 read the historical samples and index 3
            // reads event.x/event.y.
            lastTouchY = touchY

            // 本次事件点，在这个互动视图下的哪个格子
            val fixIt = extendPattern(touchX, touchY)
            // 刷新绘制
            view.invalidate()

            // 已选中的点数
            val patternSize = pattern.size
            // This covers a gesture whose down missed every cell: the first cell hit while moving
            // is what starts progress and triggers notifyPatternReset.
            if (fixIt != null && patternSize == 1) {
                // 设置进行中
                isInProgress = true
                notifyPatternReset()
            }
        }

        return true
    }

    /**
     * An up event with an empty pattern only clears the long-press candidate; a non-empty one ends
     * progress and calls notifyPatternStarted.
     */
    override fun onActionUp(event: MotionEvent): Boolean {
        this.hitCell = null
        if (!pattern.isEmpty()) {
            isInProgress = false
            notifyPatternStarted()
            // 通知重新绘制
            view.invalidate()
        }
        return true
    }

    /**
     * Any Throwable from resetPattern is printed and swallowed, so callers never see a failure
     * here.
     */
    override fun clearPattern() {
        try {
            resetPattern()
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    /**
     * 重置图案与显示状态
     */
    fun resetPattern() {
        // 设置输入为可用状态
        isInputEnabled = true
        // 清空图案
        pattern.clear()
        // 清空临时值，绘制图标
        clearCells()
        // 更改图案为正常状态
        displayMode = 0
        // 通知重绘
        view.invalidate()
    }

    /**
     * The path is drawn before the cells, so the cell bitmaps cover the line where the two
     * overlap.
     */
    override fun drawPattern(canvas: Canvas) {
        // 用户选择了几个点
        val tmpPattern = pattern
        // The stroke width below is 5% of a cell's width; for example, a 200 px cell gives a 10 px
        // line.
        val count = tmpPattern.size

        // 矩形宽度
        val containerWidth = view.squareWidth
        // 矩形高度
        val containerHeight = view.squareHeight

        // 设置笔触宽度
        pathPaint.strokeWidth = 0.1f * containerWidth * 0.5f

        // 重置路径
        linePath.rewind()

        // 顶部边距
        val startY = view.paddingTop
        // 左侧边距
        val startX = view.paddingLeft

        // 获取 displayMode 的真实状态
        val displayError = displayMode == 1

        // 错误状态下，未处于错误显示模式且未开始时不绘制连线
        val skipDraw = isErrorState && !displayError && !isStarted

        // 切换画笔模式颜色
        pathPaint.color = if (displayError) errorLineColor else defaultLineColor
        // The alpha must be applied after the color, because setting a Paint color also replaces
        // its alpha with the color's own.
        pathPaint.alpha = lineAlpha

        // 如果不跳过绘制时
        if (!skipDraw) {
            for (i in 1 until count) {
                // 获取坐标点
                val findPosition = tmpPattern[i]
                // 判断该位置是否是有效的格子位置
                if (!patternDrawLookup[findPosition.first][findPosition.second]) {
                    break
                }
            }
        }

        // The line follows the chosen cells in order and stops at the first cell not marked in
        // patternDrawLookup.
        if (!skipDraw) {
            // Path.lineTo with no earlier moveTo starts from (0,0), so the segment to the finger
            // is only added once at least one cell has begun the path.
            var hasCheckPoint = false
            for (i in 0 until count) {
                // 获取坐标点
                val cellPosition = tmpPattern[i]
                // 判断该位置是否是有效的格子位置
                if (!patternDrawLookup[cellPosition.first][cellPosition.second]) {
                    break
                }
                hasCheckPoint = true
                // 获取 X 与 Y 坐标
                val cellCX = columnCenter(cellPosition.second)
                val cellCY = rowCenter(cellPosition.first)

                // The first drawn cell opens the subpath; each later cell extends it with a
                // straight segment.
                if (i == 0) {
                    linePath.moveTo(cellCX, cellCY)
                } else {
                    linePath.lineTo(cellCX, cellCY)
                }
            }

            // The open end follows the finger while a gesture is in progress or when displayMode
            // is 2; otherwise the line ends at the last drawn cell.
            if ((isInProgress || displayMode == 2) && hasCheckPoint) {
                // 绘制线到手指位置
                linePath.lineTo(lastTouchX, lastTouchY)
            }

            // 通知系统绘制路径
            canvas.drawPath(linePath, pathPaint)
        }

        // 绘制初始表格，所有的点，可以获取的点
        for (i in 0..2) {
            // Row tops step by the cell height from the top padding; for example, padding 20 and
            // height 100 give 20, 120 and 220.
            val tmpTop = startY + i * containerHeight
            for (j in 0..2) {
                // The lookup is indexed [row][column], matching the pattern pairs, whose first
                // value is used as the row and second as the column.
                drawCell(canvas, (startX + j * containerWidth).toInt(), tmpTop.toInt(), patternDrawLookup[i][j])
            }
        }
    }

    /**
     * 绘制单个格子
     *
     * @param canvas 画布
     * @param left 距离左侧宽度
     * @param top 距离上方高度
     * @param isSelect 表明是否有操作
     */
    private fun drawCell(canvas: Canvas, left: Int, top: Int, isSelect: Boolean) {
        // displayMode 是否为错误状态
        val hitError = displayMode == 1
        // 把 拖动/移动 状态排除掉
        val hitCorrect = (displayMode == 2 || displayMode == 0)

        // 脚下
        var bottomBitmap: Bitmap? = null
        // 顶部
        var topBitmap: Bitmap? = null

        // A selected cell gets special bitmaps only when no error state is set or the error is
        // being shown. In progress it uses correct under touch, in mode 1 incorrect under
        // placeholder, and in modes 0 and 2 correct under placeholder. Any other mode leaves both
        // null.
        if (isSelect && (!isErrorState || hitError)) {
            if (isInProgress) {
                bottomBitmap = correctBitmap
                topBitmap = touchBitmap
            } else if (hitError) {
                bottomBitmap = incorrectBitmap
                topBitmap = placeholderBitmap
            } else if (hitCorrect) {
                bottomBitmap = correctBitmap
                topBitmap = placeholderBitmap
            }
        } else {
            // Unselected cells, and selected cells hidden by a non-displayed error state, use
            // default under placeholder.
            bottomBitmap = defaultBitmap
            topBitmap = placeholderBitmap
        }

        // A missing bitmap on either layer skips the whole cell rather than drawing a single
        // layer.
        if (bottomBitmap == null || topBitmap == null) {
            return
        }

        // 矩形宽度
        val containerWidth = view.squareWidth
        // 矩形高度
        val containerHeight = view.squareHeight

        // 中心点
        val centerX = left + containerWidth * 0.5f
        val centerY = top + containerHeight * 0.5f

        // 设置切片区域
        srcRect.set(0, 0, bottomBitmap.width, bottomBitmap.height)

        // 设置成绘制区域
        dstRect.left = (centerX - bitmapWidth * 0.5f).toInt()
        // Both layers share one square, centered on the cell and bitmapWidth in size, while each
        // source rect covers its whole bitmap. Example: a cell at left 0, 200 px wide, with
        // bitmapWidth 144 spans x from 28 to 172.
        dstRect.top = (centerY - bitmapHeight * 0.5f).toInt()
        dstRect.right = (centerX + bitmapWidth * 0.5f).toInt()
        dstRect.bottom = (centerY + bitmapHeight * 0.5f).toInt()

        // 绘制底部图片
        canvas.drawBitmap(bottomBitmap, srcRect, dstRect, bitmapPaint)

        // 设置切片区域
        srcRect.set(0, 0, topBitmap.width, topBitmap.height)
        // 绘制顶部
        canvas.drawBitmap(topBitmap, srcRect, dstRect, bitmapPaint)
    }

}
