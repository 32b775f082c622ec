package com.quarera.android.card.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo of the card being created. The user drags and pinch-zooms it inside the template's photo
 * window; the transformation is kept in {@link #matrix}, whose translation and scale are later
 * read to generate the printed card. The photo always covers the window of limitWidth x
 * limitHeight pixels.
 */
public class CardTouchImageView extends ImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    public Matrix matrix = new Matrix();
    public int limitWidth;
    public int limitHeight;

    private final ScaleGestureDetector mScaleDetector;
    private float mSaveScale = 1f;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public CardTouchImageView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    /**
     * Back to no zoom and no offset, for a newly chosen photo.
     */
    public void resetImageTransformation() {
        matrix.reset();
        mSaveScale = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Also called directly with the touches of the card pager laid over this view, so only
     * movement deltas are used, never absolute positions.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mDragging = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch: dragging resumes only on the next down.
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging && !mScaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    fixTranslation();
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }

        setImageMatrix(matrix);
        return true;
    }

    /**
     * Keeps the photo over the whole window: an edge of the photo never moves inside it.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float photoWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float photoHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        int windowWidth = limitWidth > 0 ? limitWidth : getWidth();
        int windowHeight = limitHeight > 0 ? limitHeight : getHeight();

        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float fixX = getFixTranslation(transX, windowWidth, photoWidth);
        float fixY = getFixTranslation(transY, windowHeight, photoHeight);
        if (fixX != 0 || fixY != 0) {
            matrix.postTranslate(fixX, fixY);
        }
    }

    /**
     * The shift that brings a translation back between windowSize - photoSize and 0, or 0 when
     * it already is; a photo smaller than the window stays at 0.
     */
    private static float getFixTranslation(float trans, float windowSize, float photoSize) {
        float minTrans = Math.min(0, windowSize - photoSize);
        float maxTrans = 0;
        if (trans < minTrans) {
            return minTrans - trans;
        }
        if (trans > maxTrans) {
            return maxTrans - trans;
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float origScale = mSaveScale;
            mSaveScale *= scaleFactor;
            // The zoom stays between 1x (the photo just covers the window) and 4x.
            if (mSaveScale > MAX_SCALE) {
                mSaveScale = MAX_SCALE;
                scaleFactor = MAX_SCALE / origScale;
            } else if (mSaveScale < MIN_SCALE) {
                mSaveScale = MIN_SCALE;
                scaleFactor = MIN_SCALE / origScale;
            }
            int windowWidth = limitWidth > 0 ? limitWidth : getWidth();
            int windowHeight = limitHeight > 0 ? limitHeight : getHeight();
            // Zooms around the centre of the window.
            matrix.postScale(scaleFactor, scaleFactor, windowWidth / 2f, windowHeight / 2f);
            fixTranslation();
            setImageMatrix(matrix);
            return true;
        }
    }
}
