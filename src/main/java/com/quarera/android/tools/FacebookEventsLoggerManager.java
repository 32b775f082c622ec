package com.quarera.android.tools;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.quarera.android.Quarera;
import com.quarera.common.tool.ToolException;
import com.quarera.conf.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Facebook app events (standard events) for the marketing funnel. The SDK is initialised by
 * Quarera.onCreate; a failure here is only logged.
 */
public class FacebookEventsLoggerManager {
	private static final Logger LOG = LoggerFactory.getLogger(FacebookEventsLoggerManager.class);

	private static AppEventsLogger logger;

	private static synchronized AppEventsLogger getLogger() {
		if (logger == null) {
			logger = AppEventsLogger.newLogger(Quarera.getAppContext());
		}
		return logger;
	}

	public static void trackAddedToCart() {
		logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART);
	}

	public static void trackInitiatedCheckout() {
		logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);
	}

	/**
	 * Logs the purchase (AppEventsConstants.EVENT_NAME_PURCHASED) in the current country's
	 * currency.
	 */
	public static void trackPurchased(double price) {
		try {
			getLogger().logPurchase(BigDecimal.valueOf(price), Currency.getInstance(Config.getCountry().getCurrency().toUpperCase(java.util.Locale.US)));
		} catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
		}
	}

	private static void logEvent(String eventName) {
		try {
			getLogger().logEvent(eventName);
		} catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
		}
	}
}
