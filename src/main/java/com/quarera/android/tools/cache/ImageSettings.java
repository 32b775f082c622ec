/*
 * Builds Android color matrices from optional saturation, brightness and contrast levels. Each
 * level is either null, for unchanged, or an integer compared with its default of 10, 15 or 10,
 * where the default gives no change. The three per-setting matrices are chained with postConcat in
 * a fixed order: saturation first, then brightness, then contrast. getColorMatrixColorFilter puts
 * a print item's own stored matrix ahead of that chain and wraps the result as a filter.
 */
package com.quarera.android.tools.cache;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.quarera.common.datamodel.PrintItem;

public class ImageSettings {
    private static final String TAG = "ImageSettings";
    private Integer sat;
    private Integer brightness;
    private Integer contrast;

    /**
     * Reference levels at which each setting leaves colors unchanged.
     */
    public final static int defaultSat = 10, defaultBrightness = 15, defaultContrast = 10;

    public Integer getSat() {
        return sat;
    }

    public void setSat(Integer sat) {
        this.sat = sat;
    }

    public Integer getBrightness() {
        return brightness;
    }

    public void setBrightness(Integer brightness) {
        this.brightness = brightness;
    }

    public Integer getContrast() {
        return contrast;
    }

    public void setContrast(Integer contrast) {
        this.contrast = contrast;
    }

    public ImageSettings(Integer sat, Integer brightness, Integer contrast) {
        this.sat = sat;
        this.brightness = brightness;
        this.contrast = contrast;
    }

    public ImageSettings() {
        this.sat = null;
        this.brightness = null;
        this.contrast = null;
    }

    /**
     * Null settings give identity matrices, so an instance built with the no-argument constructor
     * yields the identity.
     */
    public ColorMatrix getSettingsMatrix() {
        ColorMatrix activeColorMatrix = new ColorMatrix();

        {
            ColorMatrix leftMatrix = getSatMatrix(sat);
            activeColorMatrix.postConcat(leftMatrix);
        }

        {
            ColorMatrix leftMatrix = getBrightnessMatrix(brightness);
            activeColorMatrix.postConcat(leftMatrix);
        }

        {
            ColorMatrix leftMatrix = getContrastMatrix(contrast);
            activeColorMatrix.postConcat(leftMatrix);
        }

        return activeColorMatrix;
    }

    private static ColorMatrix getSatMatrix(Integer sat) {
        ColorMatrix final_matrix;

        if (sat == null) { // By default normal
            final_matrix = new ColorMatrix();
        } else {
            // The level over the default gives the factor: 10 gives 1 (unchanged), 0 gives 0
            // (grayscale), and 20 gives 2.
            float satVal = (float) sat / defaultSat;
            final_matrix = new ColorMatrix();
            final_matrix.setSaturation(satVal);
        }

        return final_matrix;
    }

    private static ColorMatrix getBrightnessMatrix(Integer brightness) {
        ColorMatrix final_matrix;

        if (brightness == null) { // By default normal
            final_matrix = new ColorMatrix();
        } else {
            // Adds the same offset to red, green and blue, leaving alpha as is: 15 gives 0, 30
            // gives +100, and 0 gives -100.
            float val = 100 * (((float) brightness / defaultBrightness) - 1);

            float[] array = new float[]{
                    1, 0, 0, 0, val,
                    0, 1, 0, 0, val,
                    0, 0, 1, 0, val,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1};

            final_matrix = new ColorMatrix(array);
        }

        return final_matrix;
    }

    private static ColorMatrix getContrastMatrix(Integer contrast) {
        ColorMatrix final_matrix;

        if (contrast == null) { // By default normal
            final_matrix = new ColorMatrix();
        } else {
            // Contrast 0 gives scale 0.5 with translate 63.75. Contrast 20 gives 1.5 with translate
            // -63.75.
            float val = ((float) contrast / defaultContrast + 1.f) / 2.f;
            // Scales around mid-gray: the offset keeps 127.5 fixed, and contrast 10 gives scale 1
            // with offset 0.
            float translateVal = (1.f - val) * 255.f / 2f;

            float[] array = new float[]{
                    val, 0, 0, 0, translateVal,
                    0, val, 0, 0, translateVal,
                    0, 0, val, 0, translateVal,
                    0, 0, 0, 1, 0,
                    0, 0, 0, 0, 1};
            final_matrix = new ColorMatrix(array);
        }

        return final_matrix;
    }

    /**
     * Takes brightness before saturation, unlike the constructor; its only caller passes them in
     * that order.
     */
    private static ColorMatrix getSettingsMatrix(Integer brightness, Integer sat, Integer contrast) {
        ColorMatrix activeColorMatrix = new ColorMatrix();

        {
            ColorMatrix leftMatrix = ImageSettings.getSatMatrix(sat);

            activeColorMatrix.postConcat(leftMatrix);
        }

        {
            ColorMatrix leftMatrix = ImageSettings.getBrightnessMatrix(brightness);

            activeColorMatrix.postConcat(leftMatrix);
        }

        {
            ColorMatrix leftMatrix = ImageSettings.getContrastMatrix(contrast);
            activeColorMatrix.postConcat(leftMatrix);
        }

        return activeColorMatrix;
    }

    public static ColorMatrixColorFilter getColorMatrixColorFilter(PrintItem prod) {

        ColorMatrix activeColorMatrix;

        if (prod.getColorMatrix() != null) {
            // The item's own matrix comes first, and postConcat applies the settings chain after
            // it.
            activeColorMatrix = new ColorMatrix(prod.getColorMatrix().getMatrixTab());
        } else {
            activeColorMatrix = new ColorMatrix();
        }

        {
            ColorMatrix leftMatrix = getSettingsMatrix(prod.getBrightness(),
                    prod.getSaturation(),
                    prod.getContrast());

            activeColorMatrix.postConcat(leftMatrix);
        }

        return new ColorMatrixColorFilter(activeColorMatrix);
    }
}
