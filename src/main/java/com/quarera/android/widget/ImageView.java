/*
 * Image view built on ForegroundImageView that carries a Thumbable for callers to set and read,
 * and records each color filter after passing it to the superclass.
 */
package com.quarera.android.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import com.quarera.android.widget.foreground.ForegroundImageView;
import com.quarera.common.interfaces.Thumbable;

/**
 * ImageView that can hold a Thumbable and keeps the last color filter set on it.
 */
public class ImageView extends ForegroundImageView {

    /**
     * Protected so subclasses can read it directly.
     */
    protected Thumbable thumbable;
    private ColorFilter mColorFilter;

    public ImageView(Context context, AttributeSet attrs) {
        // A defStyleAttr of 0 applies no default style attribute beyond what attrs gives.
        super(context, attrs, 0);
    }

    public void setThumbable(Thumbable thumbable) {
        this.thumbable = thumbable;
    }

    public Thumbable getThumbable() {
        return thumbable;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        super.setColorFilter(cf);
        mColorFilter = cf;
    }
}
