package com.quarera.android.ui.matrix;

import android.graphics.ColorMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter with color preset
 */
public class PresetFilter {
    /**
     * Upper end of the strength scale. 0 yields the identity, and MAX_STRENGTH yields the preset
     * as defined.
     */
    public static final int MAX_STRENGTH = 100;

    private String mName;
    private float[] mMat;

    /**
     * The array is kept by reference, so later changes to it alter this filter.
     */
    public PresetFilter(final String name, final float mat[]) {
        this.mName = name;
        this.mMat = mat;
    }

    public String getName() {
        return this.mName;
    }

    /**
     * ColorMatrix copies the array, so changing the result leaves the preset intact.
     */
    public ColorMatrix getColorMatrix() {
        return new ColorMatrix(this.mMat);
    }

    public ColorMatrix getColorMatrix(final int strength) {
        // Cloned so scaling never changes the stored preset.
        float[] mat = this.mMat.clone();
        // The cast comes before the division, because integer division would turn every strength
        // below 100 into 0. Strength 50 gives 0.5.
        float strengthCoef = ((float) strength) / PresetFilter.MAX_STRENGTH;
        for (int i = 0; i < mat.length; i++) {
            // Indices 0, 6, 12 and 18 are the diagonal of the 4x5 layout. They blend toward 1 and
            // everything else blends toward 0. For example, Carolinha at strength 50 has its red
            // gain go from 1.062 to 1.031 and its offset from 51.870 to 25.935.
            if (i % 6 == 0) {
                mat[i] = 1 + (mat[i] - 1) * strengthCoef;
            } else {
                mat[i] *= strengthCoef;
            }
        }
        return new ColorMatrix(mat);
    }

    /**
     * Builds a new list on every call, with the identity "Original" first.
     */
    public static List<PresetFilter> getPresetFilterList() {
        List<PresetFilter> res = new ArrayList<>();

        // Original
        res.add(new PresetFilter("Original",
                new float[]{1f, 0f, 0f, 0f,  0f, // red component
                0f, 1f,  0f, 0f,  0f, // green component
                0f, 0f,  1f, 0f,  0f, // blue component
                0f, 0f,  0f, 1f,  0f, // alpha component
                0f, 0f,  0f, 0f,  1f}));

        res.add(new PresetFilter("Carolinha",
                new float[]{1.062f, 0.18f, 0.018f, 0, 51.870f, // red component
                        0.0540f, 1.188f, 0.018f, 0, 51.870f, // green component
                        0.0540f, 0.18f, 1.026f, 0, 51.870f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        res.add(new PresetFilter("Margarita",
                new float[]{0.820f, -0.015f, -0.001f, 0, 55.230f, // red component
                        -0.005f, 0.718f, -0.001f, 0, 55.230f, // green component
                        -0.005f, -0.015f, 0.457f, 0, 55.230f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        res.add(new PresetFilter("Brooklyn",
                new float[]{1.126f, 0.252f, -0.096f, 0, 42.420f, // red component
                        0.0895f, 1.287f, 0.061f, 0, 3.56f, // green component
                        0.249f, -0.055f, 1.338f, 0, 9.550f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        // These are the common sepia coefficients.
        res.add(new PresetFilter("Andalusia",
                new float[]{0.393f, 0.769f, 0.189f, 0, 0.000f, // red component
                        0.349f, 0.686f, 0.168f, 0, 0.000f, // green component
                        0.272f, 0.534f, 0.131f, 0, 0.000f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        res.add(new PresetFilter("Nixon",
                new float[]{2.169f, -0.680f, -0.0685f, 0, -21.210f, // red component
                        -0.203f, 1.691f, -0.0685f, 0, -21.210f, // green component
                        -0.203f, -0.680f, 2.303f, 0, -21.210f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        // Desaturation mode
        res.add(new PresetFilter("French 75",
                new float[]{0.299f, 0.587f, 0.114f, 0, 0.000f, // red component
                        0.299f, 0.587f, 0.114f, 0, 0.000f, // green component
                        0.299f, 0.587f, 0.114f, 0, 0.000f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        // All three rows are equal, so the output is grey, weighted mostly by blue.
        res.add(new PresetFilter("White Lady",
                new float[]{0.029f, 0.118f, 1.279f, 0, -21.82f, // red component
                        0.029f, 0.118f, 1.279f, 0, -21.82f, // green component
                        0.029f, 0.118f, 1.279f, 0, -21.82f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        // Same grey mapping, but the blue gain of 3.837 and offset of -222.46 give strong
        // contrast.
        res.add(new PresetFilter("Pina Colada",
                new float[]{0.087f, 0.354f, 3.837f, 0, -222.46f, // red component
                        0.087f, 0.354f, 3.837f, 0, -222.46f, // green component
                        0.087f, 0.354f, 3.837f, 0, -222.46f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        // A non-zero fourth column feeds alpha into a colour. For opaque pixels, red gains 0.1 ×
        // 255 ≈ 25.5.
        res.add(new PresetFilter("Mojito",
                new float[]{0.9f, 0f, 0f, 0.1f, 0.000f, // red component
                        0f, 2f, 0f, 0, -20.000f, // green component
                        0f, 0f, 0f, 0.6f, 0.0f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        res.add(new PresetFilter("Curaçao",
                new float[]{0.50f, 0f, 0f, 0.1f, 0.000f, // red component
                        0f, 1.5f, 0f, 0, 0.000f, // green component
                        0f, 0f, 2.5f, 0.0f, -10.0f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        // Opaque pixels get 0.35 × 255 ≈ 89 added to blue.
        res.add(new PresetFilter("Cuba Libre",
                new float[]{1f, 0f, 0f, 0f, 0.000f, // red component
                        0f, 0.7f, 0f, 0, 0.000f, // green component
                        0f, 0f, 0.2f, 0.35f, 0.0f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        res.add(new PresetFilter("Blue Lagoon",
                new float[]{1.344f, -0.814f, -0.082f, 0, 52.580f, // red component
                        0.1820f, 1.287f, -0.082f, 0, 52.5800f, // green component
                        0.1820f, -0.814f, 1.952f, 0, 52.5800f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        res.add(new PresetFilter("Daïquiri",
                new float[]{1.586f, -0.112f, -0.011f, (float) -4e-3, 13.610f, // red component
                        (float) -5.6e-2, 0.873f, -0.011f, (float) -4e-3, 13.610f, // green component
                        (float) -5.6e-2, -0.112f, 0.974f, (float) -4e-3, 13.610f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        res.add(new PresetFilter("Bloody Mary",
                new float[]{2.574f, -0.858f, -0.086f, (float) -2.9e-2, 10f, // red component
                        (float) -4.26e-1, 0.942f, -0.086f, (float) -2.9e-2, 10f, // green component
                        (float) -4.26e-1, -0.858f, 1.714f, (float) 5.71e-1, 10f, // blue component
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f })); // alpha component);

        // The alpha column also applies here: opaque pixels add about 262 to red before the
        // -37.795 offset.
        res.add(new PresetFilter("Sunrise",
                new float[]{1.58f, -0.786f, -0.024f, (float) 1.028, (float) -37.795, // red component
                        -0.187f, 1.423f, -0.024f, (float) 0.144, (float) -37.795, // green component
                        (float) -0.187, -0.786f, 0.639f, (float) -0.298, (float) -37.795, // blue component
                        (float) 0.0, (float) 0.0, (float) 0.0, (float) 1.0, (float) 0.0 })); // alpha component);
        return res;
    }
}
