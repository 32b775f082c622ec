/*
 * Turns vertical touch moves into nested pre-scroll and scroll calls through a
 * NestedScrollingChildHelper, letting a parent scroll before and after the WebView. A parent that
 * scrolls can move this view in the window during a gesture, which shifts event coordinates.
 * onTouchEvent therefore tracks the last y and the total shift, and it feeds the WebView an
 * adjusted copy of each event. Each NestedScrollingChild method delegates to the helper.
 */
package com.quarera.android.ui;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that takes part in nested scrolling, so it can sit in a CoordinatorLayout or a
 * NestedScrollView and hand the scroll it does not use to its parent.
 */
public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Filled by the helper with how far the view moved in its window; index 1 is the y shift.
     */
    private final int[] mScrollOffset = new int[2];
    /**
     * Filled by dispatchNestedPreScroll with how much of the delta the parent consumed.
     */
    private final int[] mScrollConsumed = new int[2];
    /**
     * Y of the previous event, corrected for how far the view moved meanwhile.
     */
    private int mLastY;
    /**
     * Total y shift of the view during the current gesture, added to each event copy so the
     * WebView sees steady coordinates.
     */
    private int mNestedOffsetY;
    private NestedScrollingChildHelper mChildHelper;

    public NestedWebView(Context context) {
        super(context);
        init();
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The helper must exist before setNestedScrollingEnabled, which delegates to it; each
     * constructor calls this.
     */
    private void init() {
        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;

        // A copy, so the offsets below do not change the caller's event; it is recycled before
        // returning.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        // Read before any offset, so it is in the view's own coordinates.
        int eventY = (int) event.getY();
        event.offsetLocation(0, mNestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: last 500 and now 470 give 30.
                int deltaY = mLastY - eventY;
                // the parent scrolls first
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    // If the parent takes 20 of those 30, for instance by collapsing a header, 10
                    // are left for the WebView.
                    deltaY -= mScrollConsumed[1];
                    // The view moved by the parent's scroll, so the next delta is measured from
                    // the shifted position.
                    mLastY = eventY - mScrollOffset[1];
                    event.offsetLocation(0, -mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                }
                returnValue = super.onTouchEvent(event);

                // then the parent gets what this view did not use
                if (dispatchNestedScroll(0, mScrollOffset[1], 0, deltaY, mScrollOffset)) {
                    // If the parent scrolled again, the view moved once more, and the copy, total
                    // shift and last y are corrected the same way.
                    event.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_DOWN:
                returnValue = super.onTouchEvent(event);
                mLastY = eventY;
                // Starting here finds a parent willing to take vertical nested scrolls for this
                // gesture.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            default:
                returnValue = super.onTouchEvent(event);
                // Any action other than down and move, including up and cancel, ends the nested
                // scroll.
                stopNestedScroll();
                break;
        }
        event.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
