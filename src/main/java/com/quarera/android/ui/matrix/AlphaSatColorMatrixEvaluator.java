/*
 * Animates a fade-in that also brings the picture from dark grayscale to its own colors. It shares
 * the alpha ramp of the alpha evaluator and reuses one array and one ColorMatrix per call; at
 * fraction 1 the matrix is identity.
 */
package com.quarera.android.ui.matrix;

import android.animation.TypeEvaluator;
import android.graphics.ColorMatrix;

/**
 * TypeEvaluator for alpha + sat animation
 */
public class AlphaSatColorMatrixEvaluator implements TypeEvaluator {

    float[] elements = new float[20];
    private ColorMatrix colorMatrix = new ColorMatrix();

    public ColorMatrix getColorMatrix() {
        return this.colorMatrix;
    }


    @Override
    public Object evaluate(final float fraction, final Object startValue, final Object endValue) {

        final float alpha = Math.min(3f*fraction, 2f)/2f;
        this.elements[18] = alpha;

        // Darken through the color offsets
        float sat = 100f*(1f-Math.min(3f*fraction, 2.5f)/2.5f);
        sat = Math.round(sat);
        this.elements[4] = this.elements[9] = this.elements[14] = -sat;

        // Set all base elements, desaturated by the luminance weights
        float fractioned = 1f - Math.max(0.2f, fraction);
        final float v1 = 0.213f*fractioned;
        final float v2 = 0.715f*fractioned;
        final float v3 = 0.072f*fractioned;
        // Each row is fraction times identity plus the luminance mix times fractioned, so at
        // fraction 0.5 red's own weight is 0.5 + 0.1065 = 0.6065.
        this.elements[0] = fraction+v1;
        this.elements[1] = v2;
        this.elements[2] = v3;
        this.elements[5] = v1;
        this.elements[6] = fraction+v2;
        this.elements[7] = v3;
        this.elements[10] = v1;
        this.elements[11] = v2;
        this.elements[12] = fraction+v3;

        this.colorMatrix.set(this.elements);
        return this.colorMatrix;
    }
}
