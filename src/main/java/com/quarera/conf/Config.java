package com.quarera.conf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarera.android.Quarera;
import com.quarera.common.enums.COUNTRY;

/**
 * Build and environment settings of the app.
 */
public class Config {

	/** The app's versionCode, sent to the server and compared with its version headers. */
	public static final int VERSION = 181;

	/** The app's versionName. */
	public static final String VERSION_NAME = "1.8.1";

	/** The version as shown to the user. */
	public static final String FULL_VERSION_NAME = VERSION_NAME + " (" + VERSION + ")";

	public static final String MARKET_URL = "market://details?id=com.quarera.cardprint";

	/** Preference holding the country the user chose. */
	private static final String PREF_COUNTRY = "selectedCountry";

	private static volatile COUNTRY country;

	/**
	 * Production product ids are used unless the system property quarera.prodData is "false".
	 */
	public static boolean isProdData() {
		return !"false".equals(System.getProperty("quarera.prodData"));
	}

	/**
	 * The server's base address, without a trailing slash, from the system property quarera.url.
	 */
	public static String getUrl() {
		return System.getProperty("quarera.url", "http://127.0.0.1:8080");
	}

	/**
	 * The address used for the secure calls, from the system property quarera.secureUrl; the main
	 * address when it is not set.
	 */
	public static String getSecureUrl() {
		return System.getProperty("quarera.secureUrl", getUrl());
	}

	/**
	 * The geocoding address of the store search, from the system property quarera.geocodingUrl;
	 * Google's when it is not set.
	 */
	public static String getGeocodingUrl() {
		return System.getProperty("quarera.geocodingUrl", "http://maps.googleapis.com/maps/api/geocode/json");
	}

	/**
	 * Debug build switch: true when the system property quarera.debug is "true".
	 */
	public static boolean isDebug() {
		return "true".equals(System.getProperty("quarera.debug"));
	}

	/**
	 * This is the US card-print build, not the Kodak one.
	 */
	public static boolean isKodak() {
		return false;
	}

	/**
	 * Adjust attribution is on unless the system property quarera.adjust is "false".
	 */
	public static boolean isAdjust() {
		return !"false".equals(System.getProperty("quarera.adjust"));
	}

	/**
	 * The country the user chose, kept in the preferences; US until one is chosen.
	 */
	public static COUNTRY getCountry() {
		COUNTRY c = country;
		if (c == null) {
			c = COUNTRY.US;
			SharedPreferences sp = getPreferences();
			if (sp != null) {
				String saved = sp.getString(PREF_COUNTRY, null);
				if (saved != null) {
					try {
						c = COUNTRY.valueOf(saved);
					} catch (IllegalArgumentException e) {
						c = COUNTRY.US;
					}
				}
				country = c;
			}
		}
		return c;
	}

	public static void setCountry(COUNTRY newCountry) {
		country = newCountry;
		SharedPreferences sp = getPreferences();
		if (sp != null) {
			sp.edit().putString(PREF_COUNTRY, newCountry == null ? null : newCountry.name()).apply();
		}
	}

	private static SharedPreferences getPreferences() {
		Context context = Quarera.getAppContext();
		return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
	}
}
