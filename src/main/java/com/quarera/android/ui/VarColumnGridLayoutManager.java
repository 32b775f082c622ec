/*
 * Lays out a RecyclerView grid whose column count follows the current width, and scrolls so a
 * target item ends up at the top. Before every layout pass the column count is worked out as width
 * divided by the minimum item width, then clamped by the minimum and optional maximum column
 * counts. Extra off-screen layout space comes from an explicit setter, or else from a default
 * chosen by SDK level.
 */
package com.quarera.android.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

import com.quarera.android.tools.SizeManager;

public class VarColumnGridLayoutManager extends GridLayoutManager {

	private static final int EXTRA_LAYOUT_SPACE_FOR_LOW_END = 0;
	/**
	 * Half of the y value from SizeManager.getScreenSize(), computed once when the class loads and
	 * not updated afterwards.
	 */
	private static final int EXTRA_LAYOUT_SPACE_FOR_HIGH_END = SizeManager.getScreenSize().y / 2;

	/**
	 * Any value of 0 or below means no explicit value, so getExtraLayoutSpace falls back to the
	 * SDK-based default.
	 */
	private int extraLayoutSpace = -1; // in pixels
	private int minItemWidth;
	private int minColumns;
	private int maxColumns;

	/**
	 * Without a maximum, maxColumns keeps its default of 0, which updateSpanCount and getSpanCount
	 * read as "no upper limit".
	 */
	public VarColumnGridLayoutManager(Context context, int minItemWidth, int minColumns) {
		super(context, 1);

		/* Initially set spanCount to 1, will be changed automatically later. */
		if (minItemWidth > 0) {
			// The width is kept at 1 or more so that the divisions in updateSpanCount and
			// getSpanCount can never divide by zero.
			this.minItemWidth = minItemWidth;
		} else {
			this.minItemWidth = 1;
		}
		this.minColumns = minColumns;
	}

	public VarColumnGridLayoutManager(Context context, int minItemWidth, int minColumns, int maxColumns) {
		super(context, 1);

		/* Initially set spanCount to 1, will be changed automatically later. */
		if (minItemWidth > 0) {
			this.minItemWidth = minItemWidth;
		} else {
			this.minItemWidth = 1;
		}
		this.minColumns = minColumns;
		this.maxColumns = maxColumns;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// The count is recomputed before each layout so that a width change, such as a rotation,
		// changes the number of columns before any child is placed.
		updateSpanCount();
		super.onLayoutChildren(recycler, state);
	}

	private void updateSpanCount() {
		// Integer division rounds down: a width of 1080 with a minimum item width of 400 gives 2
		// columns. Before the first measure getWidth() is 0, so the count drops to the lower
		// bounds.
		int spanCount = getWidth() / minItemWidth;
		if (spanCount < 1) {
			spanCount = 1;
		}
		if (spanCount < minColumns) {
			spanCount = minColumns;
		}
		// The upper clamp runs last, so with maxColumns 2 and minColumns 3 the result is 2.
		if (maxColumns > 0 && spanCount > maxColumns) {
			spanCount = maxColumns;
		}
		setSpanCount(spanCount);
	}

	/**
	 * Applies the same clamping as updateSpanCount to a given width without changing the manager.
	 * With width 1200, minItemWidth 300, minColumns 2 and maxColumns 0, the result is 4.
	 */
	public int getSpanCount(int width) {
		int spanCount = width / minItemWidth;
		if (spanCount < 1) {
			spanCount = 1;
		}
		if (spanCount < minColumns) {
			spanCount = minColumns;
		}
		if (maxColumns > 0 && spanCount > maxColumns) {
			spanCount = maxColumns;
		}
		return spanCount;
	}

	public void setExtraLayoutSpace(int extraLayoutSpace) {
		this.extraLayoutSpace = extraLayoutSpace;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	private class TopSnappedSmoothScroller extends LinearSmoothScroller {
		public TopSnappedSmoothScroller(Context context) {
			super(context);
		}

		@Override
		public PointF computeScrollVectorForPosition(int targetPosition) {
			// The scroll direction is taken from the enclosing GridLayoutManager, so it matches
			// its orientation and reverse-layout setting.
			return VarColumnGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
		}

		@Override
		protected int getVerticalSnapPreference() {
			// The target item's top edge is aligned with the top of the list, not merely scrolled
			// until it is visible.
			return SNAP_TO_START;
		}
	}

	/**
	 * Extra space laid out beyond the visible area, so that items are created ahead of scrolling.
	 * The drawback is that onCreate() and onBind() may be wasted for items that are never shown.
	 * A value set through setExtraLayoutSpace() takes precedence.
	 */
	@Override
	protected int getExtraLayoutSpace(RecyclerView.State state) {
		if (extraLayoutSpace > 0) {
			return extraLayoutSpace;
		}
		// Below LOLLIPOP_MR1 no extra space is laid out. From that level on, half the screen's y
		// size is used.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
				? EXTRA_LAYOUT_SPACE_FOR_LOW_END
				: EXTRA_LAYOUT_SPACE_FOR_HIGH_END;
	}

}
