package com.quarera.android.widget;

import android.graphics.Bitmap;

/**
 * BitmapDrawable that also records the size of the source image before it was sampled down, and
 * the sample size used to decode it.
 */
public class BitmapDrawable extends android.graphics.drawable.BitmapDrawable {

    private int originalWidth;
    private int originalHeight;
    private int inSampleSize = 1;

    @SuppressWarnings("deprecation")
    public BitmapDrawable(Bitmap bitmap) {
        super(bitmap);
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public void setInSampleSize(int inSampleSize) {
        this.inSampleSize = inSampleSize;
    }
}
