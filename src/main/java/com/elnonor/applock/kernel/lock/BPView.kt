/*
 * Shows the entered PIN as a row of theme dot images, up to 16, each growing in and fading out.
 * addDigit, deleteLast and fadeOutAll change the cells list and then report getText() through
 * doOnPwdChanged. A deleted cell is only flagged as removed and stays in the list until its
 * fade-out animator ends or is cancelled, so getText skips flagged cells. dispatchDraw paints the
 * children first and then the dots over them. The disableInput flag gates all three mutators, is
 * cleared on attach, and cells are emptied on detach.
 */
package com.elnonor.applock.kernel.lock

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import com.elnonor.applock.util.ThemeHelper
import java.util.concurrent.atomic.AtomicBoolean

class BPView : FrameLayout {
    constructor(context: Context) : super(context) {
        initTheme(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initTheme(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initTheme(context)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private var themeBitmap: Bitmap? = null

    private val srcRect = Rect()
    private val dstRect = Rect()
    private val cells = mutableListOf<Cell>()

    /**
     * Callers set this to true to freeze input. onAttachedToWindow resets it to false.
     */
    val disableInput by lazy { AtomicBoolean(false) }

    /**
     * 密码更改时回调。
     */
    var doOnPwdChanged: ((String) -> Unit)? = null

    fun addDigit(@IntRange(from = 0, to = 9) num: Int) {
        if (disableInput.get()) return


        // The cap counts every cell in the list, including ones that are still fading out.
        if (cells.size >= 16) {
            return
        }

        // 删去隐藏的残留对象
        for (index in cells.size - 1 downTo 0) {
            val f = cells[index]
            if (!f.removed) break
            f.cancelFadeOut()
        }

        // 添加新项
        val i = Cell()
        i.digit = num
        // Starting at scale 0, with alpha also 0 by default, keeps the dot invisible until fadeIn
        // grows it.
        i.scale = 0f
        cells.add(i)
        i.fadeIn()

        // 回调
        doOnPwdChanged?.invoke(getText())
    }

    fun deleteLast() {
        if (disableInput.get()) return


        // This is the last cell not already fading out. With no such cell nothing animates, but
        // the callback still fires.
        val f = cells.lastOrNull { !it.removed }

        f?.fadeOut()

        doOnPwdChanged?.invoke(getText())
    }

    fun fadeOutAll() {
        if (disableInput.get()) return

        // Every cell is flagged as removed at once, so the callback below already receives an
        // empty string.
        for (cell in cells) {
            cell.fadeOut()
        }

        doOnPwdChanged?.invoke(getText())
    }

    /**
     * Joins the digits of the live cells in list order. For example, cells 1, 2 (removed) and 3
     * give "13".
     */
    fun getText(): String {
        return buildString {
            for (cell in cells) {
                if (!cell.removed) append(cell.digit)
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // Any error while drawing the dots is printed and not rethrown from the draw pass.
        try {
            drawCells(canvas)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        disableInput.set(false)
    }

    override fun onDetachedFromWindow() {
        // Dropping all cells means a re-attached view starts with no digits.
        super.onDetachedFromWindow()
        // 重置视图状态
        cells.clear()
    }

    private fun initTheme(context: Context) {
        // Runs from every constructor, so the dot bitmap is loaded before the first draw.
        val pkg = ThemeHelper.getActiveThemeOrEmpty(context)
        setThemePkg(pkg)
    }

    fun loadDefaultTheme() {
        setThemePkg("")
    }

    fun setThemePkg(pkg: String) {
        val c: Context = this.getContext()
        this.themeBitmap = ThemeHelper.getNumDotBitmap(c, pkg)
        // The source rect covers the whole dot bitmap. A null bitmap leaves a 0x0 rect, but
        // drawCells then returns early. No invalidate happens here, so the new theme shows on the
        // next redraw.
        this.srcRect.left = 0
        this.srcRect.top = 0
        this.srcRect.right = this.themeBitmap?.width ?: 0
        this.srcRect.bottom = this.themeBitmap?.height ?: 0
    }

    private fun drawCells(canvas: Canvas) {
        val theme = themeBitmap ?: return

        val cy = height * 0.5f
        val cx = width * 0.5f

        val w = theme.width
        val hw = theme.width * 0.5f
        val hh = theme.height * 0.5f

        // Each cell takes one bitmap width whatever its scale. A row that fits is centred, and a
        // wider row is right-aligned so the newest dots stay visible. For example, with width 300
        // and w 40, 5 cells start at 150 - 100 = 50, while 10 cells start at -100, which skips
        // cells 0 and 1.
        val totalWidth = cells.size * w
        var sx = when {
            totalWidth <= width -> cx - totalWidth * 0.5f
            else -> width - totalWidth.toFloat()
        }

        for (index in cells.indices) {
            val c = cells[index]

            val x = sx + (w * index)

            if (x + w <= 0) continue

            // The bitmap is scaled by the cell's scale about its slot centre. For example, with w
            // = h = 40, a slot at x = 50 and scale 0.5, the centre is 70 and the rect spans 60 to
            // 80, half height around cy.
            val hsx = x + hw
            val hlsx = hsx - hw * c.scale
            val hrsx = hsx + hw * c.scale

            val hsy = cy - hh * c.scale
            val hly = cy + hh * c.scale

            dstRect.left = hlsx.toInt()
            dstRect.top = hsy.toInt()
            dstRect.right = hrsx.toInt()
            dstRect.bottom = hly.toInt()

            // Maps alpha from 0..1 to the paint's 0..255.
            paint.alpha = (c.alpha * 255).toInt()
            canvas.drawBitmap(theme, srcRect, dstRect, paint)
        }
    }

    /**
     * One dot slot. removed marks it as deleted while its fade-out plays, and it leaves cells only
     * when that animator ends or is cancelled.
     */
    private inner class Cell {
        @IntRange(from = 0, to = 9)
        var digit = 0
        var scale = 0f

        @FloatRange(from = 0.0, to = 1.0)
        var alpha = 0f
        var removed = false

        private var fadeInAnimator: Animator? = null
        private var fadeOutAnimator: Animator? = null

        fun fadeOut() {
            // Stopping the fade-in keeps it from writing scale and alpha. The fade-out then
            // shrinks from the partial values, for example scale 0.6 down to 0.
            cancelFadeIn()

            removed = true
            val startScale = scale
            val startAlpha = alpha

            ValueAnimator.ofFloat(1f, 0f).also { a ->
                fadeOutAnimator = a

                a.interpolator = LinearInterpolator()
                a.duration = 200
                a.addUpdateListener {
                    val f = it.animatedValue as Float
                    scale = startScale * f
                    alpha = startAlpha * f
                    invalidate()
                }
                a.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        cells.remove(this@Cell)
                        invalidate()
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                // Cancelling also fires onAnimationEnd, so both listeners remove the cell, and the
                // second remove does nothing.
                a.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {
                        cells.remove(this@Cell)
                        invalidate()
                    }

                    override fun onAnimationRepeat(animation: Animator) {}
                })
                a.start()
            }
        }

        fun cancelFadeOut() {
            fadeOutAnimator?.cancel()
        }

        fun cancelFadeIn() {
            fadeInAnimator?.cancel()
        }

        fun fadeIn() {
            ValueAnimator.ofFloat(0f, 1f).also { a ->
                fadeInAnimator = a

                a.interpolator = LinearInterpolator()
                a.duration = 200
                a.addUpdateListener {
                    val f = it.animatedValue as Float
                    // Scale and alpha grow together from 0 to 1 over 200 ms.
                    scale = f
                    alpha = f
                    invalidate()
                }
                a.start()
            }
        }
    }
}
