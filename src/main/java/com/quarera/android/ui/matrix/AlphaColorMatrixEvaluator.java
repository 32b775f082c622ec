/*
 * Animates a fade-in as a ColorMatrix with colors left unchanged. Each evaluate call rewrites one
 * shared 20-element array and one ColorMatrix, so every frame returns the same instance, and
 * startValue and endValue are ignored.
 */
package com.quarera.android.ui.matrix;

import android.animation.TypeEvaluator;
import android.graphics.ColorMatrix;

/**
 * Alpha ColorMatrix animation
 */
public class AlphaColorMatrixEvaluator implements TypeEvaluator {

    float[] elements = new float[20];
    private ColorMatrix colorMatrix = new ColorMatrix();

    public ColorMatrix getColorMatrix() {
        return this.colorMatrix;
    }

    @Override
    public Object evaluate(final float fraction, final Object startValue, final Object endValue) {

        // fraction 0 gives 0, fraction 0.5 gives 0.75, and alpha reaches 1 at fraction 2/3 and
        // stays there.
        final float alpha = Math.min(3f*fraction, 2f)/2f;

        this.elements[18] = alpha;

        // Reset the color offsets
         this.elements[4] = this.elements[9] = this.elements[14] = 0;

        // Set all base elements
        this.elements[0] = 1;
        // Red, green and blue rows become identity; elements 3, 8, 13, 15 to 17 and 19 are never
        // written and keep the array's initial 0.
        this.elements[1] = 0;
        this.elements[2] = 0;


        this.elements[5] = 0;
        this.elements[6] = 1;
        this.elements[7] = 0;

        this.elements[10] = 0;
        this.elements[11] = 0;
        this.elements[12] = 1;

        this.colorMatrix.set(this.elements);
        return this.colorMatrix;
    }

}
