package com.quarera.android.ui;

/**
 * The AndroidAnnotations subclass of AccountsMeActivity, the one the manifest and the
 * notification's nextActivity name; the screen binds no views.
 */
public final class AccountsMeActivity_ extends AccountsMeActivity {
}
