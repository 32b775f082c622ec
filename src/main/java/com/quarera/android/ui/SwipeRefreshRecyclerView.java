/*
 * Wraps a pull-to-refresh list in a FrameLayout. The constructor inflates a layout that holds a
 * SwipeRefreshLayout, a RecyclerViewEmptySupport with its empty view, a sticky section header and
 * a sticky special-moment header, and it passes scroll states and scroll offsets to ScrollUtils.
 * Callers then run one of three fastInit methods, which set the adapter, refresh listener,
 * colours, empty text and a GridLayoutManager. The photo center and photo list variants also
 * install a scroll listener that finds the section of the first visible row, rebinds the sticky
 * header when that section changes, and slides the header up as the next section's header arrives.
 * mAdapter, mLayoutManager and headerPosition are shared by those listeners and the two update
 * methods.
 */
package com.quarera.android.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarera.android.photocenter.timeline.TimelineAdapter;
import com.quarera.android.photocenter.timeline.TimelineManager;
import com.quarera.android.tools.ScrollUtils;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.ui.adapters.PhotoAbstractAdapter;
import com.quarera.android.ui.fastscroll.FastScroller;
import com.quarera.cardprint.R;

/**
 * Implements StickyHeaderListener so that updateStickyHeader can be called through that interface
 * to redraw the header for the section already stored in headerPosition.
 */
public class SwipeRefreshRecyclerView extends FrameLayout implements PhotoAbstractAdapter.StickyHeaderListener {

    private View mEmptyView;
    private View mHeader;
    private View mSpecialMomentHeader;

    private Context mContext;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerViewEmptySupport mRecyclerView;
    /**
     * Only fastInitPhotoCenter and fastInitPhotoList set this. setAdapter and fastInit give the
     * adapter straight to the list and leave this field as it was. The sticky-header code casts it
     * to TimelineAdapter or PhotoAbstractAdapter.
     */
    private RecyclerView.Adapter mAdapter;
    private ViewGroup mRecyclerViewGroup;
    /**
     * Null until a fastInit method runs. setLayoutManager does not update it, so getLayoutManager
     * and the scroll listeners only see managers installed by the fastInit methods.
     */
    private GridLayoutManager mLayoutManager;
    private GestureDetector gestureDetector;
    /**
     * Its onScroll override returns false, so scrolls seen by gestureDetector are not consumed.
     */
    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }
    };
    /**
     * Adapter position of the header currently shown in the sticky header. The value -1 means none
     * yet, and both update methods do nothing until a scroll listener has stored a position of 0
     * or more.
     */
    private int headerPosition = -1;
    /**
     * Listener installed by the latest fastInitPhotoCenter or fastInitPhotoList call, kept so the
     * next such call can remove it first. The constructor's ScrollUtils listener is separate and
     * is never removed.
     */
    private RecyclerView.OnScrollListener mOnScrollListener;

    public SwipeRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRefreshRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRefreshRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;


        // Inflated with a null root and attached below through addView, so the layout's root
        // becomes this FrameLayout's only child.
        mRecyclerViewGroup = (ViewGroup) inflate(mContext, R.layout.view_swiperefreshrecyclerview, null);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mRecyclerViewGroup.findViewById(R.id.swipe_refresh);
        mRecyclerView = (RecyclerViewEmptySupport) mSwipeRefreshLayout.findViewById(R.id.recycler_view);
        mEmptyView = mSwipeRefreshLayout.findViewById(R.id.no_data);
        // Every id looked up in this constructor must exist in the layout, because each result is
        // used without a null check.
        mRecyclerView.setEmptyView(mEmptyView);

        mHeader = mSwipeRefreshLayout.findViewById(R.id.grid_header);
        mHeader.setVisibility(GONE);
        // Starts hidden until a section is known. Marking it clickable lets it take touches over
        // the rows beneath it.
        mHeader.setClickable(true);

        mSpecialMomentHeader = mSwipeRefreshLayout.findViewById(R.id.special_moment_header);
        // Uses INVISIBLE rather than GONE, so the special-moment header keeps its size in layout
        // while it is hidden and takes no clicks.
        hideSpecialStickyHeader();
        addView(mRecyclerViewGroup);

        gestureDetector = new GestureDetector(mContext, simpleOnGestureListener);


        // Stays attached for the view's whole lifetime. SETTLING and IDLE transitions and every
        // scroll change are passed to ScrollUtils with this wrapper, and DRAGGING is ignored.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ScrollUtils.settling(SwipeRefreshRecyclerView.this);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ScrollUtils.idle(SwipeRefreshRecyclerView.this);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ScrollUtils.scroll(SwipeRefreshRecyclerView.this);
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector's result is ignored, and the value returned is always the FrameLayout's own
        // handling of the event.
        gestureDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }

    public void smoothScrollToPosition(int position) {
        // Goes through the layout manager with a null RecyclerView.State, so a layout manager must
        // already be set.
        mRecyclerView.getLayoutManager().smoothScrollToPosition(mRecyclerView, null, position);
    }

    public void scrollToPosition(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    /**
     * Requires the empty view to contain a TextView with the id no_data_text.
     */
    public void setEmptyViewText(String text) {
        ((TextView) mEmptyView.findViewById(R.id.no_data_text)).setText(text);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setColorSchemeResources(int... colorResIds) {
        mSwipeRefreshLayout.setColorSchemeResources(colorResIds);
    }

    public void setColorSchemeColors(int... colors) {
        mSwipeRefreshLayout.setColorSchemeColors(colors);
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        mRecyclerView.setLayoutManager(layout);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        mRecyclerView.setItemAnimator(animator);
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        mRecyclerView.addOnScrollListener(listener);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decor) {
        mRecyclerView.addItemDecoration(decor);
    }

    public void setFastScroller(FastScroller fastScroller) {
        // The scroller attaches to the inner list, not to this wrapper.
        fastScroller.setRecyclerView(mRecyclerView);
    }

    @Override
    public void updateStickyHeader() {
        // Does nothing until a scroll listener has set headerPosition. mAdapter must be a
        // PhotoAbstractAdapter here, or the cast throws ClassCastException.
        if (headerPosition >= 0) {
            PhotoAbstractAdapter.HeaderData headerData = ((PhotoAbstractAdapter) mAdapter).getHeaderData(headerPosition);
            ((TextView) mHeader.findViewById(R.id.title)).setText(headerData.getDayDateString());
            mHeader.setVisibility(VISIBLE);
        }
    }

    public void updateTimelineStickyHeader() {
        if (headerPosition >= 0) {
            // Uses the same guard as updateStickyHeader but reads timeline data, so mAdapter must
            // be a TimelineAdapter. The shortcuts are bound into the two jump layouts, using
            // mLayoutManager, before the title is set.
            TimelineAdapter.HeaderDataWithShortCuts headerDataWithShortCuts = ((TimelineAdapter) mAdapter).getHeaderDataWithShortCuts(headerPosition);
            LinearLayout shortCutLeft = (LinearLayout) mHeader.findViewById(R.id.linearlayout_header_jump_1);
            LinearLayout shortCutRight = (LinearLayout) mHeader.findViewById(R.id.linearlayout_header_jump_2);
            TimelineManager.setShortCuts(headerDataWithShortCuts.getShortCuts(), mHeader, shortCutLeft, shortCutRight, null, null, mLayoutManager);
            ((TextView) mHeader.findViewById(R.id.title)).setText(headerDataWithShortCuts.getName());
            mHeader.setVisibility(VISIBLE);
        }
    }


    private void hideSpecialStickyHeader() {
        mSpecialMomentHeader.setVisibility(INVISIBLE);
        mSpecialMomentHeader.setClickable(false);
    }

    private void showSpecialStickyHeader() {
        mSpecialMomentHeader.setVisibility(VISIBLE);
        mSpecialMomentHeader.setClickable(true);
    }


    public void fastInitPhotoCenter(SwipeRefreshLayout.OnRefreshListener listener,
                                    RecyclerView.Adapter adapter, String emptyText,
                                    GridLayoutManager layoutManager) {
        // Kept in mAdapter, and the caller's manager in mLayoutManager, so the scroll listener and
        // updateTimelineStickyHeader can read section data and positions from them.
        mAdapter = adapter;
        mRecyclerView.setAdapter(mAdapter);
        setOnRefreshListener(listener);
        setColorSchemeResources(R.color.purple500, R.color.white,
                R.color.purple500, R.color.white);
        setEmptyViewText(emptyText);
        mLayoutManager = layoutManager;
        setLayoutManager(mLayoutManager);
        setItemAnimator(new DefaultItemAnimator());


        // Removing the previous sticky-header listener keeps repeated init calls from stacking
        // listeners that would each move the headers.
        if (mOnScrollListener != null)
            mRecyclerView.removeOnScrollListener(mOnScrollListener);

        mOnScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The first fully visible row is used only to test for an incoming header and a
                // special moment. The section title further down comes from the first partly
                // visible row.
                int firstPos = mLayoutManager.findFirstCompletelyVisibleItemPosition();

                int headerToShowPosition = ((TimelineAdapter) mAdapter).getNextHeaderPosition(firstPos);
                int positionOfLastItemHeaderBase = ((TimelineAdapter) mAdapter).getHeaderPosition(mLayoutManager.findFirstVisibleItemPosition());
                int stickyHeaderHeight = mHeader.getHeight();
                int stickyHeaderBottom = mHeader.getBottom();
                // The bottom edge that the special-moment header sits under. It defaults to where
                // the sticky header now ends, and it becomes the incoming header's top while the
                // sticky header is being pushed up.
                int topPosStickyHeader = stickyHeaderBottom;
                // Push-up case: the next section's header is the first fully visible row, and its
                // top has moved within the sticky header's height. For example, a height of 48 and
                // an incoming top of 30 give a top margin of 30 - 48 = -18, so the sticky header's
                // bottom sits flush at 30. A header at position 0 is excluded.
                if (headerToShowPosition > 0 && firstPos == headerToShowPosition) {
                    int topPos = mLayoutManager.findViewByPosition(headerToShowPosition).getTop();
                    if (topPos <= stickyHeaderHeight) {
                        // The next header pushes the sticky header up
                        topPosStickyHeader = topPos;
                        topPos -= stickyHeaderHeight;
                        setStickyHeaderPosition(topPos);
                    }
                } else {
                    // Resets the margin only when the header has actually moved, so no new layout
                    // params are set on every scroll.
                    if (mHeader.getTop() != 0) {
                        setStickyHeaderPosition(0);
                    }
                }

                // Rebinds the shortcuts and the title only when the section of the first visible
                // row changes. A negative result leaves the current header untouched.
                if (headerPosition != positionOfLastItemHeaderBase && positionOfLastItemHeaderBase >= 0) {
                    headerPosition = positionOfLastItemHeaderBase;
                    TimelineAdapter.HeaderDataWithShortCuts headerDataWithShortCuts = ((TimelineAdapter) mAdapter).getHeaderDataWithShortCuts(headerPosition);
                    LinearLayout shortCutLeft = (LinearLayout) mHeader.findViewById(R.id.linearlayout_header_jump_1);
                    LinearLayout shortCutRight = (LinearLayout) mHeader.findViewById(R.id.linearlayout_header_jump_2);
                    TimelineManager.setShortCuts(headerDataWithShortCuts.getShortCuts(), mHeader, shortCutLeft, shortCutRight, null, null, mLayoutManager);
                    ((TextView) mHeader.findViewById(R.id.title)).setText(headerDataWithShortCuts.getName());
                    mHeader.setVisibility(VISIBLE);
                }

                int marginTopPx = SizeManager.getScaledSize(4);

                //Now we manage Special Moment Header depending on the current top position.
                int specialMomentStartPos = ((TimelineAdapter) mAdapter).getSpecialMomentPosition(firstPos);
                // A negative start means the first fully visible row is in no special moment, so
                // its header is hidden.
                if (specialMomentStartPos < 0) {
                    hideSpecialStickyHeader();
                } else {
                    View specialMomentStart = mLayoutManager.findViewByPosition(specialMomentStartPos);
                    // A start row that is not laid out gives -1, which the next check treats as
                    // having begun above the sticky header unless topPosStickyHeader is below -1.
                    int startSpeialMomentPosition = specialMomentStart != null ? specialMomentStart.getTop() : -1;
                    // A start row still below the sticky header's bottom means the moment has not
                    // reached the top yet.
                    if (startSpeialMomentPosition > topPosStickyHeader) {
                        hideSpecialStickyHeader();
                    } else {
                        TextView specialMomentTitle = (TextView) mSpecialMomentHeader.findViewById(R.id.title);
                        TimelineAdapter.SpecialMoment spMoment = ((TimelineAdapter) mAdapter).getSpecialMomentAtPosition(specialMomentStartPos);
                        specialMomentTitle.setText(spMoment.getName());
                        specialMomentTitle.setBackgroundColor(spMoment.getBackgroundColor());

                        int specialMomentEndsPos = ((TimelineAdapter) mAdapter).getSpecialMomentEndPosition(specialMomentStartPos);
                        // An end position of 0 or less hides the header; a positive one decides
                        // how far the header is pushed.
                        if (specialMomentEndsPos > 0) {
                            View specialMomentEnds = mLayoutManager.findViewByPosition(specialMomentEndsPos);
                            // An end row that is not laid out means the moment runs past the
                            // screen, so the header is pinned directly under the sticky header.
                            if (specialMomentEnds == null) {
                                setSpecialMomentHeaderPosition(topPosStickyHeader);
                                showSpecialStickyHeader();
                            } else {
                                // For example, with a sticky bottom of 48, a header height of 40,
                                // a 4 px gap and an end-row bottom of 80, positionSSME is 76. That
                                // is not below 52 but is below 88, so the margin becomes 36 and
                                // the header rides up with the moment's end. An end bottom of 55
                                // gives 51, which hides it.
                                int positionSSME = specialMomentEnds.getBottom() - marginTopPx;
                                int maHeight = mSpecialMomentHeader.getHeight();
                                if (positionSSME < (topPosStickyHeader + marginTopPx)) {
                                    hideSpecialStickyHeader();
                                } else {
                                    if (positionSSME < (topPosStickyHeader + maHeight)) {
                                        setSpecialMomentHeaderPosition(positionSSME - maHeight);
                                    } else {
                                        setSpecialMomentHeaderPosition(topPosStickyHeader);
                                    }
                                    showSpecialStickyHeader();
                                }
                            }
                        } else {
                            hideSpecialStickyHeader();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        };

        addOnScrollListener(mOnScrollListener);
    }

    /**
     * Replaces the header's layout params on each call, keeping only MATCH_PARENT width,
     * WRAP_CONTENT height and this top margin. A negative top slides the header above its
     * container's top.
     */
    private void setStickyHeaderPosition(int top) {
        RelativeLayout.LayoutParams newHeaderLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        newHeaderLayoutParams.setMargins(0, top, 0, 0);
        mHeader.setLayoutParams(newHeaderLayoutParams);
    }

    /**
     * Places the special-moment header the same way setStickyHeaderPosition places the sticky
     * header.
     */
    private void setSpecialMomentHeaderPosition(int top) {
        RelativeLayout.LayoutParams newHeaderLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        newHeaderLayoutParams.setMargins(0, top, 0, 0);
        mSpecialMomentHeader.setLayoutParams(newHeaderLayoutParams);
    }

    public void fastInitPhotoList(SwipeRefreshLayout.OnRefreshListener listener,
                                  RecyclerView.Adapter adapter, String emptyText) {
        mAdapter = adapter;
        mRecyclerView.setAdapter(mAdapter);
        setOnRefreshListener(listener);
        setColorSchemeResources(R.color.colorPrimary, R.color.white,
                R.color.colorPrimary, R.color.white);
        setEmptyViewText(emptyText);

        // Unlike fastInitPhotoCenter, this builds its own VarColumnGridLayoutManager instead of
        // taking one from the caller.
        mLayoutManager = new VarColumnGridLayoutManager(mContext, 0, 1, 1);
        setLayoutManager(mLayoutManager);
        setItemAnimator(new DefaultItemAnimator());


        if (mOnScrollListener != null)
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mOnScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Applies the same push-up rule as the photo center listener, but moves the header
                // by setting its top and bottom directly, and has no special-moment handling.
                int firstPos = mLayoutManager.findFirstCompletelyVisibleItemPosition();


                int headerToShowPosition = ((PhotoAbstractAdapter) mAdapter).getNextHeaderPosition(firstPos);
                int stickyHeaderHeight = mHeader.getHeight();
                if (headerToShowPosition > 0 && firstPos == headerToShowPosition) {
                    int topPos = mLayoutManager.findViewByPosition(headerToShowPosition).getTop();
                    if (topPos <= stickyHeaderHeight) {
                        // The next header pushes the sticky header up
                        mHeader.setBottom(topPos);
                        mHeader.setTop(topPos - stickyHeaderHeight);

                    }
                } else {
                    if (mHeader.getTop() != 0) {
                        mHeader.setTop(0);
                        mHeader.setBottom(stickyHeaderHeight);
                    }
                }

                int positionOfLastItemHeaderBase = ((PhotoAbstractAdapter) mAdapter).getHeaderPosition(mLayoutManager.findFirstVisibleItemPosition());
                // mAdapter must be a PhotoAbstractAdapter here, and the title is the section's
                // day-date string.
                if (headerPosition != positionOfLastItemHeaderBase && positionOfLastItemHeaderBase >= 0) {
                    headerPosition = positionOfLastItemHeaderBase;
                    PhotoAbstractAdapter.HeaderData headerData = ((PhotoAbstractAdapter) mAdapter).getHeaderData(headerPosition);
                    ((TextView) mHeader.findViewById(R.id.title)).setText(headerData.getDayDateString());
                    mHeader.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }


        };
        addOnScrollListener(mOnScrollListener);
    }

    public void fastInit(final int itemWidthDimenRes,
                         final int itemHeightDimenRes,
                         SwipeRefreshLayout.OnRefreshListener listener,
                         RecyclerView.Adapter adapter, String emptyText) {
        // getDimension returns pixels as a float, which is truncated here. The height is passed on
        // as a resource id and is not converted.
        int width = (int) getResources().getDimension(itemWidthDimenRes);
        mLayoutManager = new VarColumnGridLayoutManager(mContext, width, itemHeightDimenRes);
        // Unlike the other init methods, this sets neither mAdapter nor a sticky-header listener,
        // so headerPosition and mAdapter keep whatever earlier calls left in them.
        mRecyclerView.setAdapter(adapter);
        setOnRefreshListener(listener);
        setColorSchemeResources(R.color.colorPrimary, R.color.white,
                R.color.colorPrimary, R.color.white);
        setEmptyViewText(emptyText);

        setLayoutManager(mLayoutManager);
        setItemAnimator(new DefaultItemAnimator());


    }


    /**
     * Returns the manager set by the most recent fastInit call, or null before any has run.
     */
    public GridLayoutManager getLayoutManager() {
        return mLayoutManager;
    }


}
