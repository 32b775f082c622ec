package com.quarera.android.card.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View helpers for platforms older than the framework methods they stand in for.
 */
public class ViewUtils {

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Same contract as View.generateViewId (API 17): a fresh id that aapt never assigns, since
     * generated resource ids have a non-zero package byte (0x7f......).
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            // Wraps at 0x00FFFFFF: ids above it may clash with aapt ids (0x7f......).
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
