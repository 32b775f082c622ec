/*
 * Static helpers for Android views: window coordinates of a view, clamping a float, a sideways
 * shake animation, setting a background across API levels and handing out view ids. The id counter
 * is the only shared state, and it is used only below API 17.
 */
package com.quarera.android.tools;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {
    /**
     * The parent must be a View or the cast fails; the window location call overwrites both array
     * entries, and fractional positions are truncated to whole pixels.
     */
    public static float getViewRawY(View v) {
        int[] viewInWindow = {0, (int) v.getY()};
        ((View)v.getParent()).getLocationInWindow(viewInWindow);

        // parent's position in the window plus the view's offset inside the parent
        return viewInWindow[1] + (int) v.getY();
    }

    public static float getViewRawX(View v) {
        int[] viewInWindow = {(int) v.getX(), 0};
        ((View) v.getParent()).getLocationInWindow(viewInWindow);

        // parent's position in the window plus the view's offset inside the parent
        return viewInWindow[0] + (int) v.getX();
    }

    /**
     * Max comes before min: with val 5, max 3, min 0 the result is min(max(5, 0), 3) = 3.
     */
    public static float getValueInRange(float val, float max, float min) {
        return Math.min(Math.max(val, min), max);
    }

    public static void shakeView(View view) {
        int shakeSpan = SizeManager.getScaledSize(20.0f);
        Keyframe start = Keyframe.ofFloat(0, 0);
        // Keyframes alternate between minus and plus the scaled span in 0.16 steps, and start and
        // end at 0 so the view settles back in place after the 500 ms run.
        Keyframe one = Keyframe.ofFloat(0.1f, -shakeSpan);
        Keyframe two = Keyframe.ofFloat(0.26f, shakeSpan);
        Keyframe three = Keyframe.ofFloat(0.42f, -shakeSpan);
        Keyframe four = Keyframe.ofFloat(0.58f, shakeSpan);
        Keyframe five = Keyframe.ofFloat(0.74f, -shakeSpan);
        Keyframe six = Keyframe.ofFloat(0.90f, shakeSpan);
        Keyframe seven = Keyframe.ofFloat(1, 0);

        PropertyValuesHolder translation = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X, start, one, two, three, four, five, six, seven);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, translation);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    @TargetApi(16)
    public static void setViewBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Atomic, so concurrent callers get distinct ids.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * A fresh view id that aapt never assigns, as View.generateViewId gives from API 17 on.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        // Returns the current value and then increments it, so successive calls give 1, 2, 3.
        return sNextGeneratedId.getAndIncrement();
    }
}
