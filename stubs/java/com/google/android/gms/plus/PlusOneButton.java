/*
 * Stand-in for the Google+ +1 button (com.google.android.gms:play-services-plus), which no registry
 * here serves. It only lets the app's code run: an empty frame that keeps the URL and request code
 * it is initialised with, as Google+ no longer exists to receive a +1.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

    private String url;
    private int activityRequestCode;

    public PlusOneButton(Context context) {
        super(context);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String url, int activityRequestCode) {
        this.url = url;
        this.activityRequestCode = activityRequestCode;
    }
}
