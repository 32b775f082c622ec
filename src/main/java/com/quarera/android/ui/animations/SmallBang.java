/*
 * Draws a one-off burst over a target view from a transparent overlay that attach2Window lays
 * across the activity's content. bang converts the target's centre into this overlay's
 * coordinates, pops the target in with a delayed scale animation and runs a 0-to-1 animator whose
 * value it keeps in mProgress. onDraw turns mProgress into a growing circle for the first
 * CIRCLE_PART, then into a ring of fading dots; -1 means idle and draws nothing. The listener
 * hears the animator's start and end.
 */
package com.quarera.android.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Burst animation over a view: a coloured circle grows from the view's centre and bursts into dots
 * that fly outwards and fade, while the view itself pops in. The burst is drawn on a transparent
 * view laid over the whole window content.
 */
public class SmallBang extends View {

    public interface SmallBangListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    /**
     * Milliseconds for the whole burst; the pop-in waits 300 ms of it and lasts 500 ms.
     */
    private static final long DURATION = 1000;
    /**
     * Share of the animation spent growing the circle before it bursts.
     */
    private static final float CIRCLE_PART = 0.3f;
    /**
     * Dots spaced evenly round the circle; each also gets a trailing dot, so 28 circles are drawn
     * per frame.
     */
    private static final int DOT_COUNT = 14;

    /**
     * Dot i takes colour i % length and its trail the next colour; the growing circle always uses
     * the first.
     */
    private int[] mColors = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mCenterX;
    private float mCenterY;
    private int mRadius;
    /**
     * -1 while no burst runs, otherwise the animator's latest value between 0 and 1.
     */
    private float mProgress = -1;

    public SmallBang(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Lays a new burst view over the activity's content.
     */
    public static SmallBang attach2Window(Activity activity) {
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        SmallBang smallBang = new SmallBang(activity);
        rootView.addView(smallBang, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return smallBang;
    }

    public void setColors(int[] colors) {
        // Null or empty arrays are ignored so mColors never becomes empty, which keeps i %
        // mColors.length in onDraw from dividing by zero.
        if (colors != null && colors.length > 0) {
            mColors = colors;
        }
    }

    /**
     * Bursts around the centre of view, the dots reaching radius pixels from it.
     */
    public void bang(final View view, int radius, final SmallBangListener listener) {
        int[] viewLocation = new int[2];
        int[] ownLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        getLocationOnScreen(ownLocation);
        // Subtracting the overlay's own screen position turns the target's screen position into
        // overlay coordinates; a 200 px wide target at screen x 100 over an overlay at x 0 gives
        // mCenterX = 100 + 100 = 200.
        mCenterX = viewLocation[0] - ownLocation[0] + view.getWidth() / 2f;
        mCenterY = viewLocation[1] - ownLocation[1] + view.getHeight() / 2f;
        // A radius below 1 is raised to 1 so the circle and the dot distances stay positive.
        mRadius = Math.max(radius, 1);

        // the view pops in once the circle bursts
        view.setScaleX(0.1f);
        view.setScaleY(0.1f);
        // The delay is 1000 × 0.3 = 300 ms and the overshoot pop lasts 500 ms, so the target
        // settles at 800 ms.
        view.animate().scaleX(1f).scaleY(1f).setStartDelay((long) (DURATION * CIRCLE_PART))
                .setDuration(DURATION / 2).setInterpolator(new OvershootInterpolator()).start();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the value and invalidates, and onDraw reads it back; onDraw
                // has no other input for the burst's stage.
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to -1 and redrawn so the final frame is cleared rather than left showing
                // the last dots.
                mProgress = -1;
                invalidate();
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgress < 0) {
            return;
        }
        // Example with mRadius 100: progress 0.15 gives part 0.5 and a circle of radius 15; the
        // circle ends at 0.3 × mRadius, where the dots start.
        if (mProgress < CIRCLE_PART) {
            // growing circle
            float part = mProgress / CIRCLE_PART;
            mPaint.setColor(mColors[0]);
            // setColor also replaces the alpha with the colour's own, so alpha is set after it.
            mPaint.setAlpha(255);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * 0.3f * part, mPaint);
        } else {
            // dots flying outwards, fading as they go
            float part = (mProgress - CIRCLE_PART) / (1 - CIRCLE_PART);
            // part maps progress 0.3..1 onto 0..1; with mRadius 100 and progress 0.65, part is
            // 0.5, distance 65, dot radius max(1, 4 × 0.5) = 2 and alpha 127.
            float distance = mRadius * (0.3f + 0.7f * part);
            float dotRadius = Math.max(1f, mRadius / 25f * (1 - part));
            int alpha = (int) (255 * (1 - part));
            for (int i = 0; i < DOT_COUNT; i++) {
                double angle = 2 * Math.PI * i / DOT_COUNT;
                mPaint.setColor(mColors[i % mColors.length]);
                mPaint.setAlpha(alpha);
                canvas.drawCircle(mCenterX + (float) (distance * Math.cos(angle)), mCenterY + (float) (distance * Math.sin(angle)), dotRadius, mPaint);
                // a smaller dot trails each one
                mPaint.setColor(mColors[(i + 1) % mColors.length]);
                mPaint.setAlpha(alpha);
                // π/28 is a quarter of the 2π/14 gap between dots; the trail sits there at 80% of
                // the distance and 60% of the size.
                double trailAngle = angle + Math.PI / DOT_COUNT / 2;
                float trailDistance = distance * 0.8f;
                canvas.drawCircle(mCenterX + (float) (trailDistance * Math.cos(trailAngle)), mCenterY + (float) (trailDistance * Math.sin(trailAngle)), dotRadius * 0.6f, mPaint);
            }
        }
    }
}
