/*
 * Image view that turns the end of a pinch into a click while still passing on ordinary taps, long
 * presses and double taps. Its private touch listener feeds every event to a scale detector and a
 * gesture detector, and then keeps a small state value: a pinch sets ZOOM, and at its end the view
 * tracks an analytics event, performs a click and returns to NONE, while a plain touch goes
 * between DRAG and NONE. Touch listeners given from outside are stored and called after this
 * handling instead of replacing it, and the view always claims the event.
 */
package com.quarera.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.quarera.android.tools.Analytics;

/**
 * PinchToClickImageView allows the user to either pinch the view or click it normally.
 * The end of a pinch is handled as a click.
 */
public class PinchToClickImageView extends ImageView {

    // gesture detectors
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    private State state;

    /**
     * PinchToClickImageView has some important states, some of which the PinchToClickImageView might be flinging,
     * animating, etc.
     */
    private enum State {
        NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM
    }
    private float normalizedScale;
    private Rect selection = new Rect(0,0,0,0);

    /** Listeners **/
    private GestureDetector.OnDoubleTapListener doubleTapListener = null;
    private OnTouchListener userTouchListener = null;
    private OnTouchImageViewListener touchImageViewListener = null;

    public PinchToClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        // Set through super, because this class's own setOnTouchListener only stores a caller's
        // listener; without this call the detectors would never see any events.
        super.setOnTouchListener(new PrivateOnTouchListener());
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // The caller's listener runs after the internal handling, and its return value is ignored.
        userTouchListener = l;
    }

    /**
     * Sets the state of the PinchToClickImageView object.
     * @param state
     */
    private void setState(State state) {
        this.state = state;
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
            // A confirmed single tap is one that is not part of a double tap; without a double-tap
            // listener it becomes performClick, so a normal tap still clicks.
            return (doubleTapListener != null) ?
                    doubleTapListener.onSingleTapConfirmed(singleTapEvent) : performClick();
        }

        @Override
        public void onLongPress(MotionEvent event) {
            performLongClick();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // With no listener a double tap returns false and does nothing, and it does not click
            // either, because the detector does not confirm a single tap for it.
            return (doubleTapListener != null) ? doubleTapListener.onDoubleTap(event) : false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return (doubleTapListener != null) ? doubleTapListener.onDoubleTapEvent(event) : false;
        }
    }

    public interface OnTouchImageViewListener {
        public void onMove();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // ZOOM takes the touch handler out of its NONE, DRAG and FLING branch, so finger
            // movement during a pinch is not tracked as a drag.
            setState(State.ZOOM);
            // Returning true accepts the gesture, so onScale and onScaleEnd follow.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (touchImageViewListener != null) {
                touchImageViewListener.onMove();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // Every pinch end counts, whatever its scale factor: it is tracked and then clicked,
            // and the state goes back to NONE last so tracking resumes on the next event.
            Analytics.trackPinchToOpenCrop();
            performClick();
            setState(State.NONE);
        }
    }

    private class PrivateOnTouchListener implements OnTouchListener {

        private PointF last = new PointF();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both detectors see each event first, so onScaleBegin or onScaleEnd can change state
            // before the check below reads it.
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            PointF curr = new PointF(event.getX(), event.getY());

            if (state == State.NONE || state == State.DRAG || state == State.FLING) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remembers the down point as the origin for the next move.
                        last.set(curr);
                        setState(State.DRAG);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (state == State.DRAG) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;

                            // last advances on every move, so each step is measured from the
                            // previous event and not from the down point.
                            last.set(curr.x, curr.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // Lifting a second finger also ends the drag and returns to NONE.
                    case MotionEvent.ACTION_POINTER_UP:
                        setState(State.NONE);
                        invalidate();
                        break;
                }
            }

            if (userTouchListener != null) {
                userTouchListener.onTouch(v, event);
            }

            if (touchImageViewListener != null) {
                touchImageViewListener.onMove();
            }
            // Always true, so after a down this view gets the rest of the gesture (moves and ups)
            // whatever the caller's listener returned.
            return true;
        }
    }
}
