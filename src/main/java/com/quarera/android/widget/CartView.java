/*
 * Horizontal bar that inflates the cart layout into itself and shows a prints count and a total
 * price as plain text. Each constructor inflates the layout and looks up both text views, so
 * setPrice and setPrintsCount can be called right after construction; the layout must contain both
 * ids.
 */
package com.quarera.android.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarera.cardprint.R;

public class CartView extends LinearLayout {

    private TextView mPrintsCount;
    private TextView mTotalPrice;

    public CartView(Context context) {
        super(context);
        bindViews(context);
    }

    public CartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews(context);
    }

    public CartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindViews(context);
    }

    private void bindViews(Context context) {
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this LinearLayout, which is what
        // lets findViewById below find them.
        inflater.inflate(R.layout.view_cart, this, true);

        mPrintsCount = (TextView) findViewById(R.id.bottom_bar_prints_count);

        mTotalPrice = (TextView) findViewById(R.id.bottom_bar_total_price);

        // Multiplies the count's background by the graymid color, so the count view in the layout
        // needs a background drawable.
        mPrintsCount.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.graymid), PorterDuff.Mode.MULTIPLY);

    }

    public void setPrice(String totalPrice) {
        mTotalPrice.setText(totalPrice);
    }

    public void setPrintsCount(String printsCount) {
        mPrintsCount.setText(printsCount);
    }
}
