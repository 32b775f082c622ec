package com.quarera.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.interfaces.Thumbable;

/**
 * Crop view: the photo can be panned and pinch-zoomed under a fixed selection frame that has the
 * ratio of the print product. The photo always covers the whole selection. The crop is read and
 * written as {left, top, right, bottom}, fractions of the photo, the same form PrintItem keeps.
 */
public class TouchImageView extends ImageView {

    /**
     * Highest zoom, relative to the smallest scale at which the photo covers the selection.
     */
    private static final float MAX_SCALE = 4f;
    private static final float SELECTION_PADDING_DP = 16f;
    private static final int OUTSIDE_SELECTION_COLOR = 0x99000000;

    // gesture detectors
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    private State state;

    /**
     * TouchImageView has some important states, some of which the TouchImageView might be dragging,
     * zooming, etc.
     */
    private enum State {
        NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM
    }

    private Matrix matrix;
    /**
     * Current scale divided by the smallest scale at which the photo covers the selection, so 1
     * is the least zoom allowed.
     */
    private float normalizedScale = 1f;
    private Rect selection = new Rect(0, 0, 0, 0);
    private int containerWidth;
    private int containerHeight;

    /**
     * Product ratio, shorter side and longer side (for example 4 and 6).
     */
    private float cropMin = 1f;
    private float cropMax = 1f;
    private boolean isPortrait = false;

    /**
     * Crop kept as fractions of the photo, so it survives a drawable change (thumbnail then full
     * photo) or a new selection. Null means the centered default.
     */
    private float[] currentCrop;

    private Paint outsidePaint;
    private Paint framePaint;

    /** Listeners **/
    private OnTouchListener userTouchListener = null;
    private OnTouchImageViewListener touchImageViewListener = null;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    /**
     * The private touch listener is installed through super because this class's
     * setOnTouchListener only stores a listener.
     */
    private void sharedConstructing(Context context) {
        super.setClickable(true);
        matrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        setScaleType(ScaleType.MATRIX);
        outsidePaint = new Paint();
        outsidePaint.setColor(OUTSIDE_SELECTION_COLOR);
        outsidePaint.setStyle(Paint.Style.FILL);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        setState(State.NONE);
        super.setOnTouchListener(new PrivateOnTouchListener());
    }

    /**
     * The listener is stored, not installed. PrivateOnTouchListener calls it after the gesture
     * detectors have seen the event and ignores its return value.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        userTouchListener = l;
    }

    /**
     * Called after every pan or zoom step.
     */
    public void setOnTouchImageViewListener(OnTouchImageViewListener l) {
        touchImageViewListener = l;
    }

    public interface OnTouchImageViewListener {
        public void onMove();
    }

    /**
     * Sets the print ratio of the selection, shorter side then longer side.
     */
    public void setCropRatio(float min, float max) {
        cropMin = min;
        cropMax = max;
        computeSelection();
        fitImage();
    }

    /**
     * The selection is upright when the given box (the thumbnail the screen opened from) is
     * taller than wide.
     */
    public void setIsPortrait(int width, int height) {
        isPortrait = height > width;
        computeSelection();
        fitImage();
    }

    /**
     * Computes the selection for a container of the given size (the view fills it) and returns it
     * in the container's coordinates: the largest rect of the print ratio that fits, centered.
     */
    public Rect getSelection(int width, int height) {
        containerWidth = width;
        containerHeight = height;
        computeSelection();
        fitImage();
        return new Rect(selection);
    }

    /**
     * A PrintItem brings its saved crop, which is applied to the photo.
     */
    @Override
    public void setThumbable(Thumbable thumbable) {
        super.setThumbable(thumbable);
        if (thumbable instanceof PrintItem) {
            float[] cropInfo = ((PrintItem) thumbable).getCropInfo();
            currentCrop = cropInfo == null ? null : cropInfo.clone();
        }
        fitImage();
    }

    /**
     * Back to the smallest zoom, centered.
     */
    public void resetZoom() {
        currentCrop = null;
        fitImage();
    }

    /**
     * Returns the part of the photo under the selection as {left, top, right, bottom} fractions,
     * or null while there is no photo or no selection.
     */
    public float[] getCropInfo() {
        Drawable drawable = getDrawable();
        if (drawable == null || selection.isEmpty()
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return null;
        }
        RectF rect = new RectF(selection);
        inverse.mapRect(rect);
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        return new float[]{
                clamp(rect.left / dw, 0f, 1f),
                clamp(rect.top / dh, 0f, 1f),
                clamp(rect.right / dw, 0f, 1f),
                clamp(rect.bottom / dh, 0f, 1f)};
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // ImageView drops its drawable before installing the bitmap, so the crop is kept first.
        keepCurrentCrop();
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        keepCurrentCrop();
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        keepCurrentCrop();
        // The view fills its container, so its new size is the container's.
        containerWidth = w;
        containerHeight = h;
        computeSelection();
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!selection.isEmpty()) {
            int w = getWidth();
            int h = getHeight();
            canvas.drawRect(0, 0, w, selection.top, outsidePaint);
            canvas.drawRect(0, selection.bottom, w, h, outsidePaint);
            canvas.drawRect(0, selection.top, selection.left, selection.bottom, outsidePaint);
            canvas.drawRect(selection.right, selection.top, w, selection.bottom, outsidePaint);
            canvas.drawRect(selection, framePaint);
        }
    }

    /**
     * Sets the state of the TouchImageView object.
     */
    private void setState(State state) {
        this.state = state;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private void keepCurrentCrop() {
        // Called from the super constructor too, before the fields exist.
        if (matrix == null) {
            return;
        }
        float[] cropInfo = getCropInfo();
        if (cropInfo != null) {
            currentCrop = cropInfo;
        }
    }

    private void computeSelection() {
        if (selection == null) {
            return;
        }
        int width = containerWidth > 0 ? containerWidth : getWidth();
        int height = containerHeight > 0 ? containerHeight : getHeight();
        int padding = (int) (SELECTION_PADDING_DP * getResources().getDisplayMetrics().density);
        int availableWidth = width - 2 * padding;
        int availableHeight = height - 2 * padding;
        if (availableWidth <= 0 || availableHeight <= 0 || cropMin <= 0 || cropMax <= 0) {
            selection.set(0, 0, 0, 0);
            return;
        }
        // Width over height of the selection.
        float ratio = isPortrait ? cropMin / cropMax : cropMax / cropMin;
        int selWidth = availableWidth;
        int selHeight = (int) (selWidth / ratio);
        if (selHeight > availableHeight) {
            selHeight = availableHeight;
            selWidth = (int) (selHeight * ratio);
        }
        int left = (width - selWidth) / 2;
        int top = (height - selHeight) / 2;
        selection.set(left, top, left + selWidth, top + selHeight);
    }

    /**
     * Smallest scale at which the photo covers the whole selection.
     */
    private float getMinScale(Drawable drawable) {
        return Math.max((float) selection.width() / drawable.getIntrinsicWidth(),
                (float) selection.height() / drawable.getIntrinsicHeight());
    }

    /**
     * Places the photo so the kept crop (or the centered default) fills the selection.
     */
    private void fitImage() {
        if (matrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        if (drawable == null || selection.isEmpty()
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float minScale = getMinScale(drawable);
        float scale = minScale;
        float centerX = dw / 2f;
        float centerY = dh / 2f;
        if (currentCrop != null && currentCrop.length >= 4) {
            float cropWidth = (currentCrop[2] - currentCrop[0]) * dw;
            float cropHeight = (currentCrop[3] - currentCrop[1]) * dh;
            if (cropWidth > 0 && cropHeight > 0) {
                scale = Math.min(selection.width() / cropWidth, selection.height() / cropHeight);
                scale = clamp(scale, minScale, minScale * MAX_SCALE);
                centerX = (currentCrop[0] + currentCrop[2]) / 2f * dw;
                centerY = (currentCrop[1] + currentCrop[3]) / 2f * dh;
            }
        }
        normalizedScale = scale / minScale;
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(selection.exactCenterX() - centerX * scale, selection.exactCenterY() - centerY * scale);
        fixTranslation();
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    /**
     * Moves the photo back so it covers the selection on both axes.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        float dx = 0;
        float dy = 0;
        if (bounds.left > selection.left) {
            dx = selection.left - bounds.left;
        } else if (bounds.right < selection.right) {
            dx = selection.right - bounds.right;
        }
        if (bounds.top > selection.top) {
            dy = selection.top - bounds.top;
        } else if (bounds.bottom < selection.bottom) {
            dy = selection.bottom - bounds.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    private void onImageMoved() {
        fixTranslation();
        setImageMatrix(matrix);
        float[] cropInfo = getCropInfo();
        if (cropInfo != null) {
            currentCrop = cropInfo;
        }
        if (touchImageViewListener != null) {
            touchImageViewListener.onMove();
        }
    }

    private void scaleImage(float deltaScale, float focusX, float focusY) {
        float origScale = normalizedScale;
        normalizedScale *= deltaScale;
        if (normalizedScale > MAX_SCALE) {
            normalizedScale = MAX_SCALE;
            deltaScale = MAX_SCALE / origScale;
        } else if (normalizedScale < 1f) {
            normalizedScale = 1f;
            deltaScale = 1f / origScale;
        }
        matrix.postScale(deltaScale, deltaScale, focusX, focusY);
        onImageMoved();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void compatPostOnAnimation(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            postOnAnimation(runnable);
        else
            postDelayed(runnable, 1000/60);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent singleTapEvent) {
            return performClick();
        }

        @Override
        public void onLongPress(MotionEvent event) {
            performLongClick();
        }

        /**
         * A double tap zooms in twice around the tapped point, or back out when already zoomed
         * (a fitted crop can leave the scale a rounding above 1).
         */
        @Override
        public boolean onDoubleTap(final MotionEvent event) {
            if (state == State.NONE && getDrawable() != null) {
                final float targetDelta = normalizedScale > 1.001f ? 1f / normalizedScale : 2f;
                final float focusX = event.getX();
                final float focusY = event.getY();
                setState(State.ANIMATE_ZOOM);
                compatPostOnAnimation(new Runnable() {
                    @Override
                    public void run() {
                        scaleImage(targetDelta, focusX, focusY);
                        setState(State.NONE);
                    }
                });
                return true;
            }
            return false;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(State.ZOOM);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (getDrawable() != null) {
                scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            setState(State.NONE);
        }
    }

    private class PrivateOnTouchListener implements OnTouchListener {

        private PointF last = new PointF();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            PointF curr = new PointF(event.getX(), event.getY());

            if (state == State.NONE || state == State.DRAG || state == State.FLING) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(curr);
                        setState(State.DRAG);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (state == State.DRAG && getDrawable() != null) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            matrix.postTranslate(deltaX, deltaY);
                            onImageMoved();
                            last.set(curr.x, curr.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        setState(State.NONE);
                        break;
                }
            }

            if (userTouchListener != null) {
                userTouchListener.onTouch(v, event);
            }
            invalidate();
            // Always consumes the event, so the rest of the gesture keeps arriving.
            return true;
        }
    }
}
