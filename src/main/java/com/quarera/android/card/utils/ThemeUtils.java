package com.quarera.android.card.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.cardprint.R;

/**
 * Colour theme of the card screens. The theme last saved under "last_theme" (a style resource id)
 * is applied to each screen as it is created; without one, the manifest theme stays.
 */
public class ThemeUtils {

    private static final String LAST_THEME_KEY = "last_theme";

    /**
     * Must run before the activity's super.onCreate, since a theme only applies to views inflated
     * after it is set.
     */
    public static void applyLastTheme(Activity activity) {
        int theme = SharedPreferencesManager.getIntProperty(LAST_THEME_KEY, 0);
        if (theme != 0) {
            activity.setTheme(theme);
        }
    }

    /**
     * The colorPrimary of the context's theme, or R.color.colorPrimary when the theme has none.
     */
    public static int getCurrentPrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true)
                && typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }
}
