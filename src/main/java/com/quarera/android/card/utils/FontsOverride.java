package com.quarera.android.card.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of the default typefaces of the platform (Typeface.DEFAULT, MONOSPACE, SERIF or
 * SANS_SERIF) by a font from the assets, so views that use it draw with that font.
 */
public class FontsOverride {
    private static final String TAG = "FontsOverride";

    /**
     * @param staticTypefaceFieldName name of the static Typeface field: "DEFAULT", "MONOSPACE",
     *                                "SERIF" or "SANS_SERIF"
     * @param fontAssetName           path of the font in the assets, e.g. "fonts/X.ttf"
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        replaceFont(staticTypefaceFieldName, regular);
    }

    /**
     * A field that can't be written (platforms where it is final and locked) keeps its typeface;
     * the failure is only logged.
     */
    private static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "Can't replace the typeface " + staticTypefaceFieldName, e);
        }
    }
}
