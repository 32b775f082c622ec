/*
 * Overlays a RecyclerView with a thin handle and a title bubble, both pinned top-right and moved
 * vertically with setY. setRecyclerView hooks a scroll listener so ordinary scrolling places the
 * handle by the list's scroll fraction. A down touch in the right-hand strip starts a drag: each
 * touch's share of this view's height both places the handle and picks the adapter position to
 * jump to, and the adapter may supply a title for the bubble. mDragging is shared by the touch
 * path and the scroll listener so the jumps a drag causes do not pull the handle away from the
 * finger.
 */
package com.quarera.android.ui.fastscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Drag handle along the right edge of a RecyclerView. Dragging it jumps through the list and, when
 * the adapter is a SectionTitleProvider, shows the title of the reached position in a bubble
 * beside the handle. The view is meant to lie over the list with the same size; touches away from
 * the handle go through to the list.
 */
public class FastScroller extends FrameLayout {

    /**
     * A screen that holds a FastScroller for the lists it shows.
     */
    public interface FastScrollActivity {
        FastScroller getFastScroller();
    }

    /**
     * An adapter that names the section of a position, shown while dragging.
     */
    public interface SectionTitleProvider {
        /**
         * Called with the position just jumped to; null or an empty string hides the bubble.
         */
        String getSectionTitle(int position);
    }

    private static final int HANDLE_WIDTH_DP = 6;
    private static final int HANDLE_HEIGHT_DP = 48;
    /**
     * Width of the grabbable strip measured from the right edge, much wider than the 6 dp handle.
     */
    private static final int TOUCH_WIDTH_DP = 32;

    private View mHandle;
    private TextView mBubble;
    private RecyclerView mRecyclerView;
    /**
     * True from a down inside the strip until up or cancel; read by the scroll listener and by
     * every touch branch.
     */
    private boolean mDragging = false;
    private int mTouchWidth;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // During a drag the handle follows the finger; the scroll events caused by
            // scrollListTo would otherwise move it to the list's own offset.
            if (!mDragging) {
                updateHandlePosition();
            }
        }
    };

    public FastScroller(Context context) {
        super(context);
        init(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setClipChildren(false);
        mTouchWidth = dp(TOUCH_WIDTH_DP);
        // at least the strip that can be grabbed, even when laid out with wrap_content
        setMinimumWidth(mTouchWidth);

        mHandle = new View(context);
        GradientDrawable handleBackground = new GradientDrawable();
        handleBackground.setColor(Color.GRAY);
        handleBackground.setCornerRadius(dp(HANDLE_WIDTH_DP) / 2f);
        mHandle.setBackgroundDrawable(handleBackground);
        LayoutParams handleParams = new LayoutParams(dp(HANDLE_WIDTH_DP), dp(HANDLE_HEIGHT_DP), Gravity.TOP | Gravity.RIGHT);
        handleParams.rightMargin = dp(2);
        addView(mHandle, handleParams);

        mBubble = new TextView(context);
        mBubble.setTextColor(Color.WHITE);
        mBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mBubble.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable bubbleBackground = new GradientDrawable();
        bubbleBackground.setColor(Color.DKGRAY);
        bubbleBackground.setCornerRadius(dp(4));
        mBubble.setBackgroundDrawable(bubbleBackground);
        // INVISIBLE rather than GONE keeps the bubble laid out, so its height is known when
        // setHandlePosition centres it on the handle.
        mBubble.setVisibility(View.INVISIBLE);
        LayoutParams bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // The handle ends 2 dp from the edge and is 6 dp wide, so the bubble's right edge at 18 dp
        // leaves a 10 dp gap beside it.
        bubbleParams.rightMargin = dp(HANDLE_WIDTH_DP + 12);
        addView(mBubble, bubbleParams);
    }

    /**
     * Follows this list from now on; a list followed before is let go.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) {
            // Only one list drives the handle at a time; the old list would otherwise keep moving
            // it.
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView = recyclerView;
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(mScrollListener);
            // Deferred to a later turn of the UI thread instead of running during this call, when
            // the sizes it reads may still be zero.
            post(new Runnable() {
                @Override
                public void run() {
                    updateHandlePosition();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a list or adapter the touch is refused and goes to whatever lies below.
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // only the strip along the handle is grabbed, the rest reaches the list
                if (event.getX() < getWidth() - mTouchWidth) {
                    return false;
                }
                mDragging = true;
                mHandle.setSelected(true);
                // fall through: the list jumps at once
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    // Not clamped here: a finger dragged above or below the view gives values
                    // outside 0..1, which setHandlePosition and scrollListTo clamp. Example: y 300
                    // in a 600 px view gives 0.5.
                    float proportion = event.getY() / getHeight();
                    setHandlePosition(proportion);
                    scrollListTo(proportion);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mHandle.setSelected(false);
                    mBubble.setVisibility(View.INVISIBLE);
                    return true;
                }
                return false;
            default:
                // Other actions, such as a second pointer, are consumed only while dragging.
                return mDragging;
        }
    }

    private void scrollListTo(float proportion) {
        int itemCount = mRecyclerView.getAdapter().getItemCount();
        if (itemCount <= 0) {
            return;
        }
        // Scales onto the last index and truncates: with 101 items, 0.5 gives position 50 and 1
        // gives 100.
        int position = (int) (clamp(proportion, 0f, 1f) * (itemCount - 1));
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            mRecyclerView.scrollToPosition(position);
        }

        if (mRecyclerView.getAdapter() instanceof SectionTitleProvider) {
            String title = ((SectionTitleProvider) mRecyclerView.getAdapter()).getSectionTitle(position);
            if (title != null && title.length() > 0) {
                mBubble.setText(title);
                mBubble.setVisibility(View.VISIBLE);
            } else {
                mBubble.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateHandlePosition() {
        if (mRecyclerView == null) {
            return;
        }
        // range − extent is how far the list can scroll; range 5000, extent 1000 and offset 2000
        // give a handle fraction of 0.5.
        int offset = mRecyclerView.computeVerticalScrollOffset();
        int extent = mRecyclerView.computeVerticalScrollExtent();
        int range = mRecyclerView.computeVerticalScrollRange();
        // nothing to scroll: no handle
        mHandle.setVisibility(range > extent ? View.VISIBLE : View.INVISIBLE);
        if (range > extent) {
            // Only computed when range > extent, which keeps the divisor positive.
            setHandlePosition((float) offset / (range - extent));
        }
    }

    private void setHandlePosition(float proportion) {
        int height = getHeight();
        // The handle travels the height minus its own height: a 600 px view, a 96 px handle and
        // 0.5 put its top at 252.
        float handleY = clamp(proportion, 0f, 1f) * (height - mHandle.getHeight());
        mHandle.setY(handleY);
        float bubbleY = handleY + mHandle.getHeight() / 2f - mBubble.getHeight() / 2f;
        // The bubble is centred on the handle, then kept inside the view; Math.max keeps the upper
        // bound at least 0 when the bubble is taller than the view.
        mBubble.setY(clamp(bubbleY, 0f, Math.max(0f, height - mBubble.getHeight())));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private int dp(int dp) {
        // Truncates to whole pixels: 6 dp at density 1.5 gives 9 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
