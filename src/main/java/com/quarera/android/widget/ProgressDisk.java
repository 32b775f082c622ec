/*
 * Animated disk that covers the image with a white area above a moving sine wave, inside a circle
 * inset by MARGIN, and lowers that cover as progress rises from 0 toward 100. Each onDraw raises
 * the drawn level by one step toward the target, shifts the wave, builds a path of wave points
 * inside the circle closed by an arc over the top, draws it, and posts another invalidate on the
 * app handler after SLEEPING_TIME_MILLIS. The loop stops once the wave is above the whole circle,
 * and setProgress(0) restarts it. Sizes come from a global layout listener, so drawing relies on
 * layout having run first.
 */
package com.quarera.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.quarera.android.Quarera;
import com.quarera.android.tools.SizeManager;

public class ProgressDisk extends ImageView {

    private static final int MARGIN = SizeManager.getScaledSize(4f);
    private static final int SLEEPING_TIME_MILLIS = 16;

    private static final double FREQUENCY = 0.3;
    private static final double AMPLITUDE = 5;
    private static final double SPEED = 0.1;

    private int mProgress;
    private int mUpdatedProgress = 0;
    private int mOffsetX = 0;

    private int mWidth = 0;
    private int mCenterX;
    private int mCenterY;
    private int mRadius;
    private RectF mCircleRect;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath;
    private boolean mIsEnded;

    private final Runnable mInvalidationRunnable;

    public ProgressDisk(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        mPath = new Path();
        mIsEnded = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /*
         * Initialization logic happens once dimensions have been computed
         * and are available.
         */
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass and is never removed, so the center, circle rect and
                // radius follow any resize.
                mWidth = getWidth();

                mCenterX = mWidth / 2;
                mCenterY = getHeight() / 2;

                // Inset by half the margin on each side; with a width of 100 and a margin of 8 the
                // rect spans 4 to 96 and mRadius is (100 - 8) / 2 = 46.
                mCircleRect = new RectF(MARGIN / 2, MARGIN / 2, mWidth - MARGIN / 2, getHeight() - MARGIN / 2);

                mRadius = (mWidth - MARGIN) / 2;
            }
        });

        mInvalidationRunnable = new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int progressToDraw;
        int h = getHeight();
        double coef = h / 100d;

        // The drawn level climbs one unit per frame toward the target, so a jump from 0 to 50
        // takes 50 frames.
        if (mUpdatedProgress > mProgress) {
            mProgress++;
        }

        // Converts percent to a y coordinate measured from the top; with a height of 200 and
        // progress 40, coef is 2 and the wave sits at 200 - 80 = 120.
        progressToDraw = h - (int) (coef * mProgress);

        // The int field takes the truncated double sum, so a width of 200 advances the wave phase
        // by 20 each frame.
        mOffsetX += SPEED * mWidth;

        // draw only in the circle
        buildPath(progressToDraw);
        canvas.drawPath(mPath, mPaint);
        // Cleared after drawing so the next frame builds its path from nothing.
        mPath.reset();

        // Loop by invalidating itself until the disk is filled
        if (!mIsEnded) {
            // Posted on the app handler and not on the view, which is why onDetachedFromWindow
            // removes it from that same handler.
            Quarera.getHandler().postDelayed(mInvalidationRunnable, SLEEPING_TIME_MILLIS);
        }
    }

    /**
     * Scans x from the left for the first wave point inside the circle, follows the wave to the
     * right while it stays inside, and then closes the shape along the circle, so the filled
     * region is the part of the disk above the wave.
     */
    private void buildPath(int height) {
        int x = 0;
        float y = getSin(0, height);
        while(!isInCircle(x,y) && x <= mWidth) {
            x++;
            y = getSin(x, height);
        }

        // No wave point inside the circle means the wave lies wholly below the disk (fully white)
        // or wholly above it (fully uncovered, so the redraw loop stops).
        if (x < mWidth) {
            mPath.moveTo(x, y);
            float firstY = y;
            y = getSin(++x, height);

            // last wave point still inside the circle
            float lastY = y;
            while(isInCircle(x,y) && x <= mWidth) {
                mPath.lineTo(x, y);

                x++;
                lastY = y;
                y = getSin(x, height);
            }

            float sweepStart = getAngle(lastY);
            float sweepEnd = getAngle(firstY);
            // Angles grow clockwise from the right edge; with both ends at the center, start and
            // end are 0 and the sweep is -180, running over the top from the right edge to the
            // left. With both ends at 30, the sweep is -(180 + 30) - 30 = -240, which ends at 150
            // degrees, the matching left point.
            float sweepAngle = - (180 + sweepEnd) - sweepStart;

            // When the arc would go all the way round, the path is first replaced with a full
            // circle.
            if (sweepAngle == -360) {
                fullCircle();
            }

            mPath.arcTo(mCircleRect, sweepStart, sweepAngle);
            mPath.close();
        } else {
            if (height > mCenterY) {
                fullCircle();
            } else {
                mIsEnded = true;
            }
        }

    }

    private void fullCircle() {
        mPath.reset();
        mPath.moveTo(mCenterX, getHeight() - MARGIN / 2);
        mPath.addArc(mCircleRect, 0, 360);
        mPath.close();
    }

    private int getAngle(float y) {
        // Gives the angle of the point on the right side of the circle at height y; with mCenterY
        // 50, mRadius 50 and y 75, acos(0.5) is 60 degrees, so the angle is 30, and it is -30 for
        // y 25 above the center.
        int angle = 90 - (int) (Math.acos(Math.abs((double) (mCenterY - y)) / mRadius) * 180d / Math.PI);
        if (y > mCenterY) {
            return angle;
        } else {
            return -angle;
        }
    }

    private boolean isInCircle(int x, float y) {
        // Inclusive distance test against mRadius, so points exactly on the edge count as inside.
        return Math.sqrt(Math.pow(x - mCenterX, 2) + Math.pow(y - mCenterY, 2)) <= mRadius;
    }

    public void setProgress(int progress) {
        // Zero resets the drawn level at once, and starts the loop again if a full disk ended it.
        // Any other value is a target reached one step per frame, and a lower nonzero value leaves
        // the drawn level unchanged.
        if (progress == 0) {
            mProgress = 0;
            mUpdatedProgress = 0;
            if (mIsEnded) {
                mIsEnded = false;
                invalidate();
            }
        } else {
            mUpdatedProgress = progress;
        }
    }

    private float getSin(int i, int progressToDraw) {
        // Adds a sine of amplitude 5 to the level, with 0.3 cycles across the width; mOffsetX
        // shifts the phase so the wave moves from frame to frame.
        return (float) (Math.sin(2 * Math.PI * ((double) (mOffsetX + i) / mWidth) * FREQUENCY) * AMPLITUDE + progressToDraw);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the redraw loop, which would otherwise keep invalidating the detached view through
        // the handler.
        Quarera.getHandler().removeCallbacks(mInvalidationRunnable);
        super.onDetachedFromWindow();
    }
}
