/*
 * Shimmer placeholder shown while a store list loads. It inflates the loading layout into itself,
 * adds one mocked store item to the layout's root_layout, and sets up the shimmer with no tilt, a
 * repeat delay of 600 and automatic start. All of this happens in every constructor, so the
 * placeholder is ready as soon as the view exists.
 */
package com.quarera.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.quarera.android.tools.SizeManager;
import com.quarera.cardprint.R;

public class LoadingStoreListView extends ShimmerFrameLayout {

    private int itemViewHeight = 0;

    private LinearLayout rootLayout;

    public LoadingStoreListView(Context context) {
        super(context);
        bindViews(context);
    }

    public LoadingStoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews(context);
    }

    public LoadingStoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindViews(context);
    }

    private void bindViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this view, so root_layout can be found as a descendant on the next line.
        inflater.inflate(R.layout.view_loadingstorelist, this, true);

        rootLayout = (LinearLayout) findViewById(R.id.root_layout);

        itemViewHeight = SizeManager.getScaledSize(88f);
        // attachToRoot false returns the item itself, not yet attached, so it can go into
        // rootLayout instead of this view; this parent still supplies its layout params.
        View itemView = inflater.inflate(R.layout.item_mocked_store, this, false);
        rootLayout.addView(itemView);

        setTilt(0f);
        setRepeatDelay(600);
        setAutoStart(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
