package com.quarera.android.card.activities;

import android.app.Activity;
import android.content.Intent;

import com.quarera.android.ui.OrderConfirmedActivity;

/**
 * "Order confirmed" screen shown over the card selection screen once a card order is submitted.
 * It has the layout and animations of the photo-print confirmation screen.
 */
public class CardOrderConfirmedActivity extends OrderConfirmedActivity {

    /**
     * Called from the order-posting background thread, after the main screen was started.
     */
    public static void startActivity(Activity activity) {
        Intent activityIntent = new Intent(activity, CardOrderConfirmedActivity.class);
        activity.startActivity(activityIntent);
    }
}
