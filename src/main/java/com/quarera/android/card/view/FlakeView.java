package com.quarera.android.card.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.quarera.android.card.model.Flake;

import java.util.ArrayList;

/**
 * Flakes falling over the card creation screen. Each {@link Flake} falls at its own speed and
 * spin, and starts again above the top edge once it has left the bottom. The animation runs
 * between {@link #resume()} and {@link #pause()}.
 */
public class FlakeView extends View {
    private static final int NUM_FLAKES = 12;
    private static final int FLAKE_BITMAP_SIZE = 64;

    private final ArrayList<Flake> mFlakes = new ArrayList<>();
    private final Bitmap mFlakeBitmap;
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0, 1);
    private final Matrix mMatrix = new Matrix();
    private long mPrevTime;

    public FlakeView(Context context) {
        super(context);
        mFlakeBitmap = createFlakeBitmap();

        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long now = System.currentTimeMillis();
                // Speeds are per second, so each frame moves by the time since the last one.
                float secs = (now - mPrevTime) / 1000f;
                mPrevTime = now;
                for (Flake flake : mFlakes) {
                    flake.y += flake.speed * secs;
                    if (flake.y > getHeight()) {
                        // Gone past the bottom: back above the top edge.
                        flake.y = 0 - flake.height;
                    }
                    flake.rotation = flake.rotation + flake.rotationSpeed * secs;
                }
                invalidate();
            }
        });
    }

    /**
     * A new set of flakes is made for each width, since their start positions depend on it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mFlakes.clear();
        for (int i = 0; i < NUM_FLAKES; i++) {
            mFlakes.add(Flake.createFlake(w, mFlakeBitmap));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Flake flake : mFlakes) {
            // Spins each flake around its own centre, then moves it to its place.
            mMatrix.setTranslate(-flake.width / 2f, -flake.height / 2f);
            mMatrix.postRotate(flake.rotation);
            mMatrix.postTranslate(flake.width / 2f + flake.x, flake.height / 2f + flake.y);
            canvas.drawBitmap(flake.bitmap, mMatrix, null);
        }
    }

    public void pause() {
        mAnimator.cancel();
    }

    public void resume() {
        mPrevTime = System.currentTimeMillis();
        mAnimator.start();
    }

    /**
     * A soft white dot, scaled per flake by {@link Flake#createFlake(float, Bitmap)}.
     */
    private static Bitmap createFlakeBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(FLAKE_BITMAP_SIZE, FLAKE_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(200, 255, 255, 255));
        canvas.drawCircle(FLAKE_BITMAP_SIZE / 2f, FLAKE_BITMAP_SIZE / 2f, FLAKE_BITMAP_SIZE / 2f, paint);
        return bitmap;
    }
}
