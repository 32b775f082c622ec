/*
 * Grid layout manager that asks RecyclerView to lay out extra space beyond the screen, so items
 * are prepared before they scroll into view. A positive value given through a constructor or the
 * setter takes precedence. Otherwise the space is half the screen height on API 22 and above, and
 * nothing below that.
 */
package com.quarera.android.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.quarera.android.tools.SizeManager;

public class PreCachingGridLayoutManager extends GridLayoutManager {

    private static final int EXTRA_LAYOUT_SPACE_FOR_LOW_END = 0;
    /**
     * Computed once when the class loads; a screen 1920 pixels tall gives 960.
     */
    private static final int EXTRA_LAYOUT_SPACE_FOR_HIGH_END = SizeManager.getScreenSize().y / 2;

    /**
     * -1 marks "not set"; zero or any negative value also falls back to the API-based default.
     */
    private int extraLayoutSpace = -1;

    public PreCachingGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    public PreCachingGridLayoutManager(Context context, int columns,
                                       int extraLayoutSpace) {
        super(context, columns);
        this.extraLayoutSpace = extraLayoutSpace;
    }

    public PreCachingGridLayoutManager(Context context, int columns,
                                       int orientation, boolean reverseLayout) {
        super(context, columns, orientation, reverseLayout);
    }

    public PreCachingGridLayoutManager(Context context, int columns,
                                       int orientation, boolean reverseLayout, int extraLayoutSpace) {
        super(context, columns, orientation, reverseLayout);
        this.extraLayoutSpace = extraLayoutSpace;
    }

    public void setExtraLayoutSpace(int extraLayoutSpace) {
        this.extraLayoutSpace = extraLayoutSpace;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        if (extraLayoutSpace > 0) {
            return extraLayoutSpace;
        }
        // Default used when no positive space was set: LOLLIPOP_MR1 and later get half the screen
        // height, earlier versions get 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? EXTRA_LAYOUT_SPACE_FOR_HIGH_END : EXTRA_LAYOUT_SPACE_FOR_LOW_END;
    }
}
