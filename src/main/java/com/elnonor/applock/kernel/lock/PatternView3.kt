/*
 * Custom View for a three-by-three pattern grid that hands drawing, touch handling and resets to
 * the PatternPresenter in proxy. onMeasure sizes the view, and onSizeChanged splits the padded
 * area into the squareWidth and squareHeight the presenter uses for hit testing and cell centres,
 * then calls its onLayout. While proxy is null, drawing, resets and mode changes do nothing and
 * every touch is reported as consumed.
 */
package com.elnonor.applock.kernel.lock

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.IntRange
import app.android.extensions.getSimpleNameSafe
import app.device.DensityUtils
import com.elnonor.applock.kernel.animation.LiveThemeData
import kotlin.math.min

abstract class PatternView3 : View {
    /**
     * The list passed in is the presenter's own pattern list.
     */
    interface PatternListener {
        fun onPatternStart(pattern: List<IntPair>)

        fun onPatternCellAdded(pattern: List<IntPair>)

        fun onPatternDetected()

        fun onPatternReset()
    }

    private var mode = 0

    protected val TAG by lazy {
        getSimpleNameSafe()
    }

    /**
     * Null until a subclass assigns it.
     */
    protected var proxy: PatternPresenter? = null

    /**
     * A third of the padded width, set in onSizeChanged; zero before the first size change.
     */
    var squareWidth = 0f
        protected set

    var squareHeight = 0f
        protected set

    open var listener: PatternListener? = null

    constructor(context: Context)
            : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        initView(context)
    }

    private fun initView(context: Context) {
    }

    open fun setPackage(pkg: String) {}

    open fun setData(data: LiveThemeData) {}

    open fun onCreate() {}

    open fun onDestroy() {}

    open fun onRestore() {}

    open fun onFinish() {}

    /**
     * The JVM name keeps this private helper apart from View's static resolveSize(int, int). An
     * at-most spec of 500 with a minimum of 608 gives 500; an unspecified spec gives 608.
     */
    @JvmName("resolveSizeClamped")
    private fun resolveSize(measureSpec: Int, paddingSize: Int): Int {
        val specSize = MeasureSpec.getSize(measureSpec)
        // Exact specs are kept; an at-most spec caps the suggested minimum; otherwise the minimum is used.
        return when (MeasureSpec.getMode(measureSpec)) {
            MeasureSpec.EXACTLY -> specSize
            MeasureSpec.AT_MOST -> min(paddingSize, specSize)
            else -> paddingSize
        }
    }

    /**
     * Schedules a reset in 300 ms, replacing any pending one.
     */
    fun clearPatternSoon() {
        proxy?.postResetDelayed(300)
    }

    /**
     * Four times the pixel size of 76dp, the same as the suggested width.
     */
    override fun getSuggestedMinimumHeight(): Int {
        return DensityUtils.dpToPx(context, 76f) * 4
    }

    override fun getSuggestedMinimumWidth(): Int {
        return DensityUtils.dpToPx(context, 76f) * 4
    }

    /**
     * Anything the presenter throws is caught and printed, so it does not escape onDraw.
     */
    override fun onDraw(canvas: Canvas) {
        try {
            proxy?.drawPattern(canvas)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * With exact specs of 800 by 600, mode 0 measures 600 by 600.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val minimumWidth = suggestedMinimumWidth
        val minimumHeight = suggestedMinimumHeight

        var viewWidth = resolveSize(widthMeasureSpec, minimumWidth)
        var viewHeight = resolveSize(heightMeasureSpec, minimumHeight)

        // Mode 0 keeps the view square; 1 and 2 only cap the height or the width
        when (mode) {
            0 -> {
                viewWidth = min(viewWidth, viewHeight)
                viewHeight = viewWidth
            }

            1 -> viewHeight = min(viewWidth, viewHeight)
            2 -> viewWidth = min(viewWidth, viewHeight)
        }
        setMeasuredDimension(viewWidth, viewHeight)
    }

    /**
     * Width 330 with 15 padding on each side gives squareWidth 100; sizes are stored before
     * onLayout so the presenter reads the new values.
     */
    override fun onSizeChanged(width: Int, height: Int, previousWidth: Int, previousHeight: Int) {
        squareWidth = ((width - paddingLeft - paddingRight).toFloat()) / 3
        squareHeight = ((height - paddingTop - paddingBottom).toFloat()) / 3

        proxy?.onLayout()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return proxy?.handleTouch(event) ?: true
    }

    fun setDisplayMode(@IntRange(from = 0, to = 2) displayMode: Int) {
        proxy?.displayMode = displayMode
    }

    /**
     * Schedules a reset after 2000 ms by default, replacing any pending one.
     */
    fun postClearPattern(postClear: Long = 2000) {
        proxy?.postResetDelayed(postClear)
    }

    /**
     * Draws the fixed demo pattern in stealth mode rather than clearing anything.
     */
    fun resetPattern() {
        proxy?.showDemoPattern()
    }
}
