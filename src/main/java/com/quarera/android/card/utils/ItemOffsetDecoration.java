package com.quarera.android.card.utils;

import android.content.Context;
import android.support.annotation.DimenRes;

/**
 * The card screens' name for the same even spacing as com.quarera.android.ui.ItemOffsetDecoration.
 */
public class ItemOffsetDecoration extends com.quarera.android.ui.ItemOffsetDecoration {

    public ItemOffsetDecoration(Context context, @DimenRes int itemOffsetId) {
        super(context, itemOffsetId);
    }
}
