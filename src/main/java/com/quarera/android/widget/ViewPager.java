/*
 * Support ViewPager whose swiping can be switched off with setPagingEnabled. When it is off, the
 * pager neither intercepts nor handles touches, so the events go to its children and the page
 * stays put. When it is on, it defers to the support pager but catches exceptions from its touch
 * handling and reports the event as unhandled instead of crashing.
 */
package com.quarera.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewPager extends android.support.v4.view.ViewPager {

    static private final Logger LOG = LoggerFactory.getLogger(ViewPager.class);

    /**
     * Paging starts enabled.
     */
    private boolean paggingEnabled = true;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPager (Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean touchEventConsumed = false;
        if(this.paggingEnabled){
            try {
                touchEventConsumed = super.onTouchEvent(ev);
            } catch (ArrayIndexOutOfBoundsException e) {
                // ignored, the event is reported as not consumed
            }
        }
        return touchEventConsumed;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.paggingEnabled) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                // Any exception while intercepting is logged and the event is left to the
                // children, just as when paging is off.
                LOG.warn(e.getMessage());
            }
        }

        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.paggingEnabled = enabled;
    }

}
