/*
 * Holds one string constant, the key of an A/B test.
 */
package com.quarera.android.card.utils;

public class AbTests {
    public final static String AB_CARDPRINT_APPBAR_KEY = "android_cardprint_appbar";
}
