package com.quarera.android.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.quarera.android.tools.SizeManager;

/**
 * Linear layout manager that also lays out items past the visible area, so they are ready before
 * they scroll in. Twin of PreCachingGridLayoutManager.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {

    private static final int EXTRA_LAYOUT_SPACE_FOR_LOW_END = 0;
    /**
     * Half the screen height, read once when the class loads.
     */
    private static final int EXTRA_LAYOUT_SPACE_FOR_HIGH_END = SizeManager.getScreenSize().y / 2;

    public PreCachingLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // From SDK 22 (LOLLIPOP_MR1) half a screen of extra layout is used; older devices get
        // none.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? EXTRA_LAYOUT_SPACE_FOR_HIGH_END : EXTRA_LAYOUT_SPACE_FOR_LOW_END;
    }
}
