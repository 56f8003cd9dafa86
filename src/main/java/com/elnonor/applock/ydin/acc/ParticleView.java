/*
 * Animates four small dots that circle the view's center while moving outward or inward over 1.5
 * seconds, then hides the view. playBurst builds a ValueAnimator whose listener turns each
 * animated value into an angle and four radii, converts them to Point offsets with polarToPoint,
 * and calls invalidate. onDraw then paints those offsets around the center that onMeasure caches.
 * If the view has not been measured before frames arrive, width and center are still zero, so all
 * dots fall on one point.
 */
package com.elnonor.applock.ydin.acc;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ParticleView extends View {

    private Paint solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint translucentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int angle;
    private int radiusOne;
    private int radiusTwo;
    private int radiusThree;
    private int radiusFour;

    private Point particleOne;
    private Point particleTwo;
    private Point particleThree;
    private Point particleFour;

    private ValueAnimator animator;

    private int measuredWidth;
    private int measuredHeight;
    private int centerX;
    private int centerY;

    public ParticleView(Context context) {
        this(context, null);
    }

    public ParticleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        solidPaint.setColor(Color.WHITE);
        translucentPaint.setColor(Color.parseColor("#88FFFFFF"));
    }

    /**
     * With isUnLock true the value runs from 1 down to 0, so the dots start at full radius after a
     * full turn and spiral inward. Otherwise they spiral outward from the center.
     */
    public void playBurst(boolean isUnLock) {
        setVisibility(VISIBLE);
        setAlpha(1.0f);
        if(isUnLock) {
            animator = ValueAnimator.ofFloat(1.0f, .0f);
        } else {
            animator = ValueAnimator.ofFloat(0.0f, 1f);
        }
        animator.setDuration(1500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float animatedValue = (float) animation.getAnimatedValue();
                float animatedFraction = animation.getAnimatedFraction();

                // At fraction 1 the view is hidden and the return skips the position update, so no
                // final-position frame is drawn.
                if (animation.getAnimatedFraction() == 1){
                    setVisibility(GONE);
                    animator.cancel();
                    return;
                }

                // Fades out over the last fifth: at fraction 0.9 alpha is 0.5. Alpha was reset to
                // 1 in playBurst, so a replay starts opaque.
                if (animatedFraction >= 0.8f){
                    setAlpha((1.0f - animatedFraction) * 5f);
                }

                // For example, with a width of 400 and a value of 0.5, the angle is 180, radiusOne
                // 100, radiusTwo 150, radiusThree 80 and radiusFour 120. measuredWidth / 2 is
                // integer division, so an odd width loses half a pixel.
                angle = (int)(360f * animatedValue);
                radiusOne = (int)(measuredWidth / 2 * animatedValue);
                radiusTwo = (int)(measuredWidth / 2 * 1.5f * animatedValue);
                radiusThree = (int)(measuredWidth / 2 * 0.8f * animatedValue);
                radiusFour = (int)(measuredWidth / 2 * 1.2f * animatedValue);
                // particleOne has its x mirrored, so on screen it turns the opposite way to the
                // others. The other three turn at 0.6, 1.2 and 1.5 times the base angle.
                particleOne = polarToPoint(angle, radiusOne, false);
                particleTwo = polarToPoint(angle * 0.6f, radiusTwo, true);
                particleThree = polarToPoint(angle * 1.2f, radiusThree, true);
                particleFour = polarToPoint(angle * 1.5f, radiusFour, true);
                invalidate();
            }
        });

        animator.start();
    }

    /**
     * Converts degrees and a radius to an offset from the center, and the int casts truncate
     * toward zero. Because Android's y axis points down, a growing angle moves clockwise on
     * screen. For example, an angle of 90 and a radius of 100 give (0, 100), directly below the
     * center.
     */
    private Point polarToPoint(float angle, int radius, boolean right) {
        double radians = angle * Math.PI / 180;

        int y = (int) (Math.sin(radians) * radius);
        int x = (int) (Math.cos(radians) * radius);
        if (!right){
            x = - x;
        }
        Point pointF = new Point();
        pointF.y = y;
        pointF.x = x;
        return pointF;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The origin moves to the cached center so the stored offsets draw in place. The points
        // stay null until the first frame, so nothing is drawn before playBurst.
        canvas.translate(centerX, centerY);

        canvas.save();
        if (particleOne != null) {
            canvas.drawCircle(particleOne.x, particleOne.y, 10.0f, translucentPaint);
        }

        if (particleTwo != null) {
            canvas.drawCircle(particleTwo.x, particleTwo.y, 6.0f, solidPaint);
        }

        if (particleThree != null) {
            canvas.drawCircle(particleThree.x, particleThree.y, 8.0f, translucentPaint);
        }

        if (particleFour != null) {
            // Dot sizes are fixed in pixels and do not scale with the view.
            canvas.drawCircle(particleFour.x, particleFour.y, 12.0f, solidPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These values are refreshed on every measure pass and read by both the listener and
        // onDraw.
        measuredHeight = getMeasuredHeight();
        measuredWidth = getMeasuredWidth();
        centerX = measuredWidth / 2;
        centerY = measuredHeight / 2;
    }


}
