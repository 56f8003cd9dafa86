/*
 * Plays an unlock transition by snapshotting the layout into a bitmap, hiding the real children,
 * and redrawing the snapshot as a grid of cells that each move, scale, rotate in 3D and fade on
 * their own schedule. startAnimation loads a random AnimationSpec, takes the snapshot and starts a
 * ValueAnimator whose progress lands in percent. Each update invalidates, and dispatchDraw paints
 * the cells from percent and the spec's layers. When the animator ends or is cancelled,
 * doOnAnimationEnd runs first, then resetAnimation drops the listeners, the cached cell size and
 * the bitmap.
 */
package com.elnonor.applock.kernel.lo.anim

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.android.extensions.toBitmap
import kotlin.math.ceil

class AnimationLayout : ConstraintLayout {

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context)
    }

    private val mHandler = Handler(MessageCallback(this))
    private var bitmap: Bitmap? = null
    private var animator: ValueAnimator? = null
    /**
     * Animator progress from 0 to 1, already shaped by the spec's interpolator.
     */
    private var percent: Float = 0F
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Zero means the cell sizes must be recomputed on the next draw; resetAnimation sets it back
     * to zero.
     */
    private var cellWidth = 0F
    private var cellHeight = 0F
    /**
     * Source cell size in bitmap pixels, kept apart from the view cell size because the snapshot's
     * pixel size need not match the view's.
     */
    private var scaleX = 0F
    private var scaleY = 0F
    private val srcRect = Rect()
    private val dstRect = RectF()
    private var configure = AnimationSpec()
    private val matrix = Matrix()
    private val camera = Camera()
    var doOnAnimationEnd: ((AnimationLayout) -> Unit)? = null

    // Any message sent to the handler releases the snapshot bitmap
    private class MessageCallback(private val layout: AnimationLayout) : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            layout.recycleBitmapOf()
            return true
        }
    }

    private fun initialize(context: Context) {
    }

    private fun recycleBitmapOf() {
        try {
            bitmap?.recycle()
            bitmap = null
        } catch (ex: Throwable) {
            // do nothing
        }
    }

    /**
     * Listeners are removed so this animator can no longer change percent or repeat the end
     * callback; the bitmap is freed because dispatchDraw stops drawing cells without it.
     */
    private fun resetAnimation() {
        animator?.removeAllUpdateListeners()
        animator?.removeAllListeners()
        cellWidth = 0F
        recycleBitmapOf()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Any failure while drawing is swallowed, so that frame simply stops drawing instead of
        // crashing.
        try {
            super.dispatchDraw(canvas)

            // A null animator passes this check, since null is not false, but then the null bitmap
            // below ends the draw.
            if (animator?.isRunning == false) {
                return
            }

            val bitmap = this.bitmap
            if (bitmap == null || bitmap.isRecycled) {
                return
            }

            // Computed once per animation. Example: a 1080 by 1920 view with 4 columns and 6 rows
            // gives cells of 270 by 320; ceil keeps the grid from falling short of the right or
            // bottom edge.
            if (cellWidth == 0F) {
                cellWidth = ceil(width.toDouble() / configure.columns).toFloat()
                cellHeight = ceil(height.toDouble() / configure.rows).toFloat()
                scaleX = bitmap.width.toFloat() / configure.columns
                scaleY = bitmap.height.toFloat() / configure.rows
            }

            configure.layers.forEach {

                // Layer index is row-major: with 4 columns, index 6 is row 1, column 2.
                val i = it.index / configure.columns
                val j = it.index % configure.columns

                srcRect.left = (scaleX * j).toInt()
                srcRect.top = (scaleY * i).toInt()
                srcRect.right = (scaleX * (j + 1)).toInt()
                srcRect.bottom = (scaleY * (i + 1)).toInt()

                dstRect.left = cellWidth * j
                dstRect.top = cellHeight * i
                dstRect.right = cellWidth * (j + 1)
                dstRect.bottom = cellHeight * (i + 1)

                // A layer waits until percent passes position divided by frames; until then its
                // cell is drawn unchanged and opaque.
                val frameStart = it.position.toFloat() / configure.frames

                if (percent <= frameStart) {
                    paint.alpha = 255
                    canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
                    return@forEach
                }

                // Rescales the rest of the run to 0..1 for this layer. Example: position 3 of 10
                // frames starts at 0.3, so percent 0.65 gives (0.65 - 0.3) / 0.7 = 0.5.
                val currentPercent = (percent - frameStart) / (1F - frameStart)

                // Movement is stored in units of the layer's width and height and turned into view
                // pixels through the cell size.
                val moveX = (it.endX - it.startX) / it.width * cellWidth * currentPercent
                val moveY = (it.endY - it.startY) / it.height * cellHeight * currentPercent
                // These shadow the bitmap scale fields and hold the cell's size factor instead.
                val scaleX = it.startScaleX + (it.endScaleX - it.startScaleX) * currentPercent
                val scaleY = it.startScaleY + (it.endScaleY - it.startScaleY) * currentPercent
                val rotateX = it.startRotX + (it.endRotX - it.startRotX) * currentPercent
                val rotateY = it.startRotY + (it.endRotY - it.startRotY) * currentPercent
                val rotateZ = it.startRotZ + (it.endRotZ - it.startRotZ) * currentPercent
                val alpha = it.startAlpha + (it.endAlpha - it.startAlpha) * currentPercent

                // r is the same object as dstRect, so the center must be read before dstRect is
                // overwritten below.
                val r = dstRect
                val centerX = r.centerX() + moveX
                val centerY = r.centerY() + moveY
                // The rectangle is rebuilt around the moved center, so scaling grows or shrinks
                // the cell about its middle.
                val deltaX = cellWidth * scaleX
                val deltaY = cellHeight * scaleY
                val deltaW = deltaX * 0.5F
                val deltaH = deltaY * 0.5F
                dstRect.left = centerX - deltaW
                dstRect.top = centerY - deltaH
                dstRect.right = centerX + deltaW
                dstRect.bottom = centerY + deltaH

                paint.alpha = (alpha * 255).toInt()
                // save and restore keep each cell's matrix from carrying over into the next cell
                // or later drawing.
                canvas.save()
                camera.save()
                // Camera turns the three angles into a perspective matrix that rotates around the
                // origin.
                camera.rotate(rotateX, rotateY, rotateZ)
                matrix.reset()
                camera.getMatrix(matrix)
                camera.restore()
                // These two translations move the rotation pivot from the origin to the cell
                // center.
                matrix.preTranslate(-centerX, -centerY)
                matrix.postTranslate(centerX, centerY)

                canvas.concat(matrix)
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
                canvas.restore()
            }
        } catch (ignored: Throwable) {
            // do nothing
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showChildren()
    }

    /**
     * Also restores the layout's own alpha to 1; running on every attach means a reattached layout
     * shows its real children.
     */
    fun showChildren() {
        var index = 0
        val count = childCount
        while (index < count) {
            getChildAt(index)?.visibility = VISIBLE
            ++index
        }
        alpha = 1F
    }

    /**
     * GONE children are skipped by super.dispatchDraw, so during the animation only the snapshot
     * cells appear; they stay hidden until showChildren is called.
     */
    fun hideChildren() {
        var index = 0
        val count = childCount
        while (index < count) {
            getChildAt(index)?.visibility = GONE
            ++index
        }
    }

    fun startAnimation(landscape: Boolean) {
        val context = this.context
        // A second call while running is ignored and keeps the current spec.
        if (animator?.isRunning == true) {
            return
        }

        configure = if (landscape) AnimationLoader.loadRandomSpec(
            context,
            true
        ) else (AnimationLoader.loadRandomSpec(context, false))

        val duration = when {
            // A spec with no duration, including the default one returned when loading fails, runs
            // for 600 ms.
            configure.duration == 0L -> 600L
            else -> configure.duration
        }

        val animator = ValueAnimator.ofFloat(0F, 1F)
        this.animator = animator
        animator.duration = duration
        animator.setInterpolator(configure.createInterpolator())
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // The callback runs before resetAnimation, so it still sees the bitmap and listeners
            // in place.
            override fun onAnimationEnd(animation: Animator) {
                doOnAnimationEnd?.invoke(this@AnimationLayout)
                resetAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {
                doOnAnimationEnd?.invoke(this@AnimationLayout)
                resetAnimation()
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animator.addUpdateListener {
            percent = it.animatedValue as Float
            invalidate()
        }

        bitmap = this.toBitmap()
        when {
            // Without a snapshot there is nothing to animate: the end callback still runs, so
            // callers are notified as if it had finished.
            bitmap == null -> {
                doOnAnimationEnd?.invoke(this)
                resetAnimation()
                return
            }
        }

        hideChildren()
        // A transparent background keeps the old background from showing behind cells as they move
        // away.
        setBackgroundColor(0)
        animator.start()
    }
}
