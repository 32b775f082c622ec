package com.quarera.android.tools;

import com.adjust.sdk.e_2;
import com.adjust.sdk.h;

public class MarketingManager {

	/**
	 * Only the Facebook logger receives this event.
	 */
	public static void trackAddedToCart() {
		FacebookEventsLoggerManager.trackAddedToCart();
	}
	
	public static void trackOrderPreview() {
		adjustTrack("");
	}

	public static void trackInitiatedCheckout() {
		FacebookEventsLoggerManager.trackInitiatedCheckout();
		// Checkout is the only event sent to both trackers.
		adjustTrack("ADJUST_CHECKOUT_EVENT_TOKEN");
	}

	public static void trackPurchased(double priceDouble) {
		FacebookEventsLoggerManager.trackPurchased(priceDouble);
	}

	private static void adjustTrack(String event) {
		h adjustEvent = new h(event);
		e_2.a(adjustEvent);
	}
}
