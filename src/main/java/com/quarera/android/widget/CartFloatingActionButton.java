/*
 * Floating action button that forwards each of its own taps to one ActionClickListener. Every
 * constructor installs the click handler, and the listener is read at tap time, so it can be set
 * or replaced before or after the view is shown.
 */
package com.quarera.android.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class CartFloatingActionButton extends FloatingActionButton {

    private ActionClickListener mActionClickedListener;
    private ActionClickListener mCartClickedListener;

    public CartFloatingActionButton(Context context) {
        super(context);
        bindViews(context);
    }

    public CartFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews(context);
    }

    public CartFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews(context);
    }

    public void setPrice(String price) {}

    public void setPrintsCount(String count) {}

    public void setActionTitle(int titleResId) {}

    public void setActionClickedListener(ActionClickListener actionClickedListener) {
        this.mActionClickedListener = actionClickedListener;
    }

    /**
     * The anonymous listener reads mActionClickedListener on every click, so with no listener set
     * a tap does nothing and no error is raised.
     */
    private void bindViews(Context context) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActionClickedListener != null) {
                    mActionClickedListener.onActionClicked();
                }
            }
        });
    }

    /**
     * Called once per tap on the button, with no arguments.
     */
    public interface ActionClickListener {
        void onActionClicked();
    }
}
