/*
 * Starts ObjectAnimators and records them in one static list of weak references that every caller
 * shares. startUnique walks the list and cancels each tracked animator that drives the same target
 * object with the same property names in the same order. It then hands the new animator to
 * startTracked, which prunes the list, appends the new reference and starts the animator.
 */
package org.nortatec.special.base.sipuli.view.ripple;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds weak references so tracked animators can still be garbage collected. Cleared and finished
 * entries are removed from the list before a new animator is tracked.
 */
class AnimatorTracker {
    static List<WeakReference<ObjectAnimator>> runningAnimators = new ArrayList<>();

    public static void startTracked(ObjectAnimator valueAnimator){//开始动画
        if (valueAnimator==null) return;
        // Pruning first stops the list from filling up with animators that have already finished.
        pruneFinished();
        try {
            runningAnimators.add(new WeakReference<>(valueAnimator));
            // A failure from start is printed and swallowed, and its reference stays in the list.
            valueAnimator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void startUnique(ObjectAnimator objectAnimator){
        try {
            for (WeakReference<ObjectAnimator> weakReference : runningAnimators) {
                ObjectAnimator animator = weakReference.get();
                if (animator==null) continue;
                if (isSameAnimation(objectAnimator,animator)) {
                    // A cancelled animator is no longer started, so the prune inside startTracked
                    // removes it before the new one is added.
                    animator.cancel();
                }
            }
            startTracked(objectAnimator);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void pruneFinished() {
        Iterator<WeakReference<ObjectAnimator>> iterator = runningAnimators.iterator();
        while (iterator.hasNext()) {
            ObjectAnimator animator = iterator.next().get();
            // isStarted turns false after either end or cancel, and a collected animator reads as
            // null.
            if (animator == null || !animator.isStarted()) iterator.remove();
        }
    }

    /**
     * Compares target identity first, then the holder count, then property names position by
     * position. For example, holders [scaleX, scaleY] and [scaleY, scaleX] on one view do not
     * match. A null property name in the new animator's holder counts as a mismatch.
     */
    private static boolean isSameAnimation(ObjectAnimator source, @Nullable Animator target) {
        if (target instanceof ObjectAnimator) {
            ObjectAnimator objectAnimator = (ObjectAnimator) target;
            PropertyValuesHolder[] sourcePropertyValues = objectAnimator.getValues();
            PropertyValuesHolder[] targetPropertyValues = source.getValues();

            boolean isSameTarget = objectAnimator.getTarget() == source.getTarget();
            boolean isSameValuesLength = targetPropertyValues.length == sourcePropertyValues.length;
            if (!isSameTarget || !isSameValuesLength) return false;

            for (int i = 0,count=targetPropertyValues.length;i<count;i++) {
                PropertyValuesHolder target2 = targetPropertyValues[i];
                PropertyValuesHolder source2 = sourcePropertyValues[i];
                boolean isSameProperty=target2.getPropertyName()!=null&&target2.getPropertyName().equals(source2.getPropertyName());
                if (!isSameProperty) return false;
            }
            return true;
        }
        return false;
    }
}
