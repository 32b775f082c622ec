/*
 * Draws the drawable from android:foreground, such as a selector or a ripple, on top of the image
 * when the framework does not already draw one. The constructor reads the attribute and keeps the
 * drawable only if the framework has no foreground. It makes the view the drawable's callback and
 * turns drawing on. The overrides then keep that drawable's state, hotspot, bounds and animation
 * in step with the view. Each one does nothing while the field is null.
 */
package com.quarera.android.widget.foreground;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws the android:foreground drawable (a selector or a ripple) over its content.
 * From API 23 the framework draws a view's foreground itself; then nothing is drawn here twice.
 */
public class ForegroundImageView extends ImageView {

    /**
     * Null when no foreground attribute was given or when the framework already holds one; every
     * override checks for null before using it.
     */
    private Drawable mForeground;

    public ForegroundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing defStyleAttr lets a theme or style supply the foreground as well as the layout
        // attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.foreground}, defStyleAttr, 0);
        Drawable foreground = a.getDrawable(0);
        a.recycle();
        // On API 23 and up, super.getForeground() returns the foreground the framework read from
        // the same attribute, so keeping a copy here would draw it twice.
        if (foreground != null && !hasFrameworkForeground()) {
            mForeground = foreground;
            // With the view as callback, the drawable's invalidation requests, such as ripple
            // animation frames, reach this view, which accepts them only because verifyDrawable
            // recognises this drawable.
            mForeground.setCallback(this);
            if (mForeground.isStateful()) {
                mForeground.setState(getDrawableState());
            }
            // Clears the will-not-draw flag so the view's draw pass runs and paints the
            // foreground.
            setWillNotDraw(false);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasFrameworkForeground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && super.getForeground() != null;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without matching mForeground, invalidations coming from the foreground would be refused
        // and a ripple would not animate.
        return super.verifyDrawable(who) || who == mForeground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mForeground != null) {
            mForeground.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mForeground != null && mForeground.isStateful()) {
            mForeground.setState(getDrawableState());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (mForeground != null) {
            mForeground.setHotspot(x, y);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mForeground != null) {
            // Bounds are set only here, so the foreground always covers the whole view from (0,0)
            // to (w,h) after each resize.
            mForeground.setBounds(0, 0, w, h);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw so it lies above the image and every other layer of the view.
        super.draw(canvas);
        if (mForeground != null) {
            mForeground.draw(canvas);
        }
    }
}
