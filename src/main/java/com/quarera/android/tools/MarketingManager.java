/*
 * Sends purchase-funnel events to analytics. Added-to-cart and purchase go to
 * FacebookEventsLoggerManager, order preview goes to Adjust, and initiated checkout goes to both.
 */
package com.quarera.android.tools;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class MarketingManager {

	public static void trackAddedToCart() {
		FacebookEventsLoggerManager.trackAddedToCart();
	}
	
	public static void trackOrderPreview() {
		adjustTrack("");
	}

	public static void trackInitiatedCheckout() {
		FacebookEventsLoggerManager.trackInitiatedCheckout();
		adjustTrack("ADJUST_CHECKOUT_EVENT_TOKEN");
	}

	public static void trackPurchased(double priceDouble) {
		FacebookEventsLoggerManager.trackPurchased(priceDouble);
	}

	private static void adjustTrack(String event) {
		// Each call builds a new AdjustEvent from the token and passes it to Adjust.trackEvent.
		AdjustEvent adjustEvent = new AdjustEvent(event);
		Adjust.trackEvent(adjustEvent);

	}
}
