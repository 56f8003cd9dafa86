/*
 * Sets the pressed state and ripple hotspot of a clickable or long-clickable view from its touch
 * events. Down presses the view at once, or after the tap timeout through TapRunnable when tap
 * delay is on. Move updates the hotspot and unpresses the view once the finger leaves its bounds
 * widened by the slop. Up posts pendingClick unless a long press fired or focus was taken, then
 * unpresses; cancel clears the press and pending runnables. The runnables are created on first
 * need, reused afterwards, and each keeps the view it was built with.
 */
package org.nortatec.special.base.sipuli.view.ripple;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

public class TouchFeedbackListener implements View.OnTouchListener {

    /**
     * -1 marks the slop as not read yet; the first move fills it from ViewConfiguration, scaled
     * for display density.
     */
    int touchSlop;

    //长按处理
    LongPressRunnable longPressRunnable;
    private final class LongPressRunnable implements Runnable {
        View view;

        @Override
        public void run() {
            // Only sets the flag, and only if the view is still pressed and attached when the
            // timeout elapses. Up then skips the click.
            if (view.isPressed() && view.getParent() != null) {
                longPressed = true;
            }
        }

        private LongPressRunnable(View v) {
            this.view = v;
        }
    }
    boolean longPressed;//手指是否长按了

    void cancelLongPress(View v) {
        if (longPressRunnable != null) {
            v.removeCallbacks(longPressRunnable);
        }
    }


    //弹起后的Runnable
    UnpressRunnable unpressRunnable;
    private final class UnpressRunnable implements Runnable {
        View view;

        @Override
        public void run() {
            view.setPressed(false);
        }

        private UnpressRunnable(View v) {
            this.view = v;
        }
    }





    WeakClickRunnable pendingClick;
    private static final class WeakClickRunnable implements Runnable {
        WeakReference<View> viewRef;

        @Override
        public void run() {
            viewRef.get();
        }

        private WeakClickRunnable(View v) {
            viewRef=new WeakReference<>(v);
        }
    }



    TapRunnable tapRunnable;
    /**
     * With tap delay on, this is set already at down, before TapRunnable runs, so up still treats
     * the touch as a press while the delayed press is pending.
     */
    boolean tapped;
    final class TapRunnable implements Runnable {
        View view;
        float downX;
        float downY;

        TapRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            tapped = true;
            setPressedWithHotspot(view, true, downX, downY);
            // Passing the tap timeout keeps the long press measured from the down. With a 100 ms
            // tap timeout and a 500 ms long-press timeout, it is posted 400 ms after this press.
            postLongPress(view,ViewConfiguration.getTapTimeout());
        }
    }
    void cancelTap(View v) {
        if (tapRunnable != null) {
            v.removeCallbacks(tapRunnable);
        }
    }
    boolean tapDelayed;




    RippleHotspot hotspot;
    public TouchFeedbackListener(RippleHotspot hotspot){
        this.hotspot = hotspot;
        this.touchSlop=-1;
    }




    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Views that are neither clickable nor long-clickable get no feedback.
        boolean clickable = v.isClickable() || v.isLongClickable();
        if (clickable) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN://手指按下
                    longPressed=false;
                    tapped=false;
                    if (tapDelayed) {
                        tapped = true;
                        if (tapRunnable==null) tapRunnable=new TapRunnable(v);
                        tapRunnable.downX=event.getX();
                        tapRunnable.downY=event.getY();
                        //延迟设置按下
                        v.postDelayed(tapRunnable,ViewConfiguration.getTapTimeout());
                    }else {
                        setPressedWithHotspot(v,true,x,y);
                        postLongPress(v,0);
                    }
                    break;
                case MotionEvent.ACTION_MOVE://手指移动
                    // The hotspot follows every move, even one outside the slop.
                    hotspot.setHotspot(x,y);//手指移动了，设置热点
                    if (touchSlop==-1){
                        touchSlop=
                                ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    }
                    boolean isInSlop = isWithinSlop(v, x, y, touchSlop);
                    if (!isInSlop){
                        //手指已经点击到了实际Button控件之外了，把按下取消
                        //即使设置的delay状态为按下也取消
                        cancelTap(v);
                        tapped=false;
                        if (v.isPressed()){
                            //取消长按，设置为不按下
                            cancelLongPress(v);
                            v.setPressed(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP://手指松开
                    if (tapped||v.isPressed()) {
                        boolean focusTaken = false;
                        if (v.isFocusable() && v.isFocusableInTouchMode() && !v.isFocused()) {
                            focusTaken = v.requestFocus();
                        }
                        if (tapped) {
                            // On the tap-delay path, pressed is set here in case TapRunnable has
                            // not run yet, so the pressed look shows before the unpress.
                            setPressedWithHotspot(v, true, x, y);
                        }
                        if (!longPressed) {
                            cancelLongPress(v);
                            // A touch that gives the view focus posts no click.
                            if (!focusTaken) {
                                if (pendingClick==null) {
                                    pendingClick = new WeakClickRunnable(v);
                                }
                                // If posting fails, the click is performed right here.
                                if (!v.post(pendingClick)) {
                                    v.performClick();
                                }
                            }
                        }
                        if (unpressRunnable==null) unpressRunnable = new UnpressRunnable(v);
                        // On the tap-delay path the unpress waits for the pressed-state duration,
                        // so a press just set at up stays visible. Otherwise the unpress is
                        // posted, or run at once if posting fails.
                        if (tapped) {
                            v.postDelayed(unpressRunnable,ViewConfiguration.getPressedStateDuration());
                        }else if (!v.post(unpressRunnable)) {
                            unpressRunnable.run();
                        }
                        // Removes a delayed press that is still waiting, since this up has already
                        // handled it.
                        cancelTap(v);//按下已经完毕了，取消
                    }
                    break;
                case MotionEvent.ACTION_CANCEL://触摸被取消
                    v.setPressed(false);
                    cancelTap(v);
                    cancelLongPress(v);

            }
        }
        // Always returns false, so the view's own onTouchEvent still gets the event.
        return false;
    }


    public TouchFeedbackListener setTapDelayed(boolean delay) {
        tapDelayed=delay;
        return this;
    }



    private void postLongPress(View view,int delay){
        if (view.isLongClickable()){
            longPressed=false;
            if (longPressRunnable==null) longPressRunnable=new LongPressRunnable(view);
            // Subtracts the delay already spent before the press. This method also resets
            // longPressed and does nothing for views that are not long-clickable.
            view.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout()-delay);
        }
    }

    void setPressedWithHotspot(View view, boolean pressed, float x, float y) {
        view.setPressed(pressed);
        hotspot.setHotspot(x, y);
    }

    //手指还在控件里
    public boolean isWithinSlop(View view,float x,float y,float slop){

        // Coordinates are local to the view. For a view 100 wide with slop 8, x counts as inside
        // from -8 up to but not including 108.
        return	x >= -slop && y >= -slop &&
                x < ((view.getRight() - view.getLeft()) + slop) &&
                y < ((view.getBottom() - view.getTop()) + slop);
    }
}
