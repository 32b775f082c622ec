/*
 * Paints a tilted, translucent white band over its children and sweeps it left to right, repeating
 * without end. An infinitely repeating ValueAnimator writes mProgress from 0 to past 1, the part
 * above 1 standing for the repeat delay, and dispatchDraw draws the band only for values within
 * 0..1. The animator starts when auto start is on and the view is attached, and stops on detach;
 * setRepeatDelay rebuilds a running animator so the new delay applies.
 */
package com.quarera.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that sweeps a light band over its children, repeatedly, to show they are loading.
 * The band is tilted by the given angle and each sweep is followed by a pause (repeat delay).
 */
public class ShimmerFrameLayout extends FrameLayout {

    /**
     * Milliseconds per sweep; the repeat delay is added on top for each cycle.
     */
    private static final int DURATION = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTilt = 20f;
    private int mRepeatDelay = 0;
    private boolean mAutoStart = false;
    private ValueAnimator mAnimator;
    /**
     * -1 when no animator runs, so dispatchDraw draws no band.
     */
    private float mProgress = -1f;

    public ShimmerFrameLayout(Context context) {
        this(context, null);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void setTilt(float tilt) {
        mTilt = tilt;
        invalidate();
    }

    public void setRepeatDelay(int repeatDelay) {
        mRepeatDelay = repeatDelay;
        // A running animator is replaced, since its end value and duration were built from the old
        // delay; a stopped one picks the delay up on its next start.
        if (mAnimator != null) {
            stopShimmerAnimation();
            startShimmerAnimation();
        }
    }

    /**
     * With auto start the sweep begins as soon as the view is attached to a window.
     */
    public void setAutoStart(boolean autoStart) {
        mAutoStart = autoStart;
        if (autoStart && isAttachedToWindow()) {
            startShimmerAnimation();
        }
    }

    private void startShimmerAnimation() {
        // At most one animator runs; further starts are ignored until stop clears the field.
        if (mAnimator != null) {
            return;
        }
        // The animated fraction runs past 1 during the repeat delay, which keeps the band outside.
        float end = 1f + (float) mRepeatDelay / DURATION;
        mAnimator = ValueAnimator.ofFloat(0f, end);
        mAnimator.setDuration(DURATION + mRepeatDelay);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private void stopShimmerAnimation() {
        if (mAnimator != null) {
            // Clearing the field lets the next start build a fresh animator.
            mAnimator.cancel();
            mAnimator = null;
        }
        mProgress = -1f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoStart) {
            startShimmerAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopShimmerAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the band lies on top of them.
        super.dispatchDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (mProgress < 0f || mProgress > 1f || width == 0 || height == 0) {
            return;
        }
        float bandWidth = width / 3f;
        // The band enters from fully left of the view and leaves fully right: width 300 gives a
        // band of 100, with left at −100 for 0, 100 for 0.5 and 300 for 1.
        float left = -bandWidth + (width + bandWidth) * mProgress;
        // CLAMP extends the transparent end colours, so outside the band the paint adds nothing.
        mPaint.setShader(new LinearGradient(left, 0, left + bandWidth, 0,
                new int[]{Color.TRANSPARENT, 0x66FFFFFF, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        canvas.save();
        // The gradient runs along the rotated x axis, so rotating the canvas tilts the band by
        // mTilt degrees about the centre.
        canvas.rotate(mTilt, width / 2f, height / 2f);
        // The rectangle spans three times the view each way so it still covers every corner after
        // rotation.
        canvas.drawRect(-width, -height, 2 * width, 2 * height, mPaint);
        canvas.restore();
    }
}
