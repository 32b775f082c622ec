/*
 * Wraps the app's default SharedPreferences with static typed getters and setters, so every read
 * goes through the single sp instance and every write goes through a fresh Editor. Besides plain
 * scalars, it stores lists as '|'-joined strings, string maps as key|=|value pairs joined by |;|,
 * and a feature map as a string encoded by Streams. Each of these getters parses the same format
 * its setter writes. Setters that accept null remove the key instead of storing a value.
 * getMaxCacheSize uses StorageManager's cache path to derive a default when no size has been
 * stored.
 */
package com.quarera.android.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.quarera.android.Quarera;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.NOTIFICATION;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared preference manager for managing all stored values
 * There's a static method for each shared preference needed
 */

public class SharedPreferencesManager {

	private static final Logger LOG = LoggerFactory.getLogger(SharedPreferencesManager.class);

	private static final String PREF_LAST_RATING_DATE = "lastRatingDate";
	private static final String PREF_CACHE_SIZE = "cacheSize";
	private static final String PREF_VERSION = "version";
	private static final String PREF_SERVER_VERSION = "serverVersion";
	private static final String PREF_USERID = "userId";
	private static final String PREF_UNAVAILABLE_FEATURES = "unavailableFeatures"; // an encoded Map<APP, String>

	/**
	 * Created when the class first loads, so Quarera's application context must already exist by
	 * then; all methods share this one instance.
	 */
	public static final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Quarera.getAppContext());

	public static boolean hasRatedLastTenMinutes() {

		long lastRatingDate = getLongProperty("lastRatingDate");
		Date last = new Date(lastRatingDate);
		Date now = new Date();

		return false;
	}

	public static void setRatingDate() {
		setLongProperty("lastRatingDate", new Date().getTime());
	}

	public static long getMaxCacheSize() {
		// A value of -1 means no size was ever stored; the default derived below is returned but
		// not saved.
		long value = sp.getLong(PREF_CACHE_SIZE, -1);
		if (value < 0) {
			long effective = Math.max(1, new File(StorageManager.getCachePath()).getUsableSpace());

			int threshold = 1024;
			int maxMb = 192;
			// Each step halves the cap while free space is at or below the current threshold in
			// MB; maxMb never drops under 2 and the loop ends after at most ten steps. With 300 MB
			// free: 300<=1024 gives 96 and 512, then 300<=512 gives 48 and 256, then 300>256
			// stops, so the result is min(48 MB, 300 MB) = 48 MB.
			while (threshold > 1 && effective <= threshold * 1024 * 1024) {
				maxMb = Math.max(2, maxMb / 2);
				threshold /= 2;
			}

			// On very small free space the cap can exceed what is free, so the smaller of the two
			// wins; with 1 byte free the result is 1.
			value = Math.min(maxMb * 1024 * 1024, effective);
		}
		return value;
	}

	public static void setMaxCacheSize(long val) {
		setLongProperty(PREF_CACHE_SIZE, val);
	}

	public static long incrementCount(String pref) {
		// apply() updates the in-memory map at once, so a following getCount sees the new value
		// even before the disk write finishes.
		long v = sp.getLong(pref, 0) + 1;
		setLongProperty(pref, v);
		return v;
	}

	static long incrementCount(String pref, int amount) {
		long v = sp.getLong(pref, 0) + amount;
		setLongProperty(pref, v);
		return v;
	}

	public static long getCount(String pref) {
		return sp.getLong(pref, 0);
	}

	public static int getVersion() {
		return sp.getInt(PREF_VERSION, 0);
	}

	public static void setVersion(int val) {
		setIntProperty(PREF_VERSION, val);
	}

	public static int getServerVersion() {
		return sp.getInt(PREF_SERVER_VERSION, 0);
	}

	public static void setServerVersion(int val) {
		setIntProperty(PREF_SERVER_VERSION, val);
	}

	public static String getUserId() {
		return sp.getString(PREF_USERID, null);
	}

	public static void setUserId(String val) {
		setStringProperty(PREF_USERID, val);
	}

	public static void setStringProperty(String pref, String val) {
		SharedPreferences.Editor ed = sp.edit();
		// A null value deletes the key, so getStringProperty returns its null default again
		// afterwards.
		if (val == null) ed.remove(pref);
		else ed.putString(pref, val);
		ed.apply();
	}

	public static String getStringProperty(String pref) {
		return sp.getString(pref, null);
	}

	public static boolean getBooleanProperty(String pref) {
		return getBooleanProperty(pref, false);
	}

	public static boolean getBooleanProperty(String pref, boolean defVal) {
		return sp.getBoolean(pref, defVal);
	}

	public static int getIntProperty(String pref) {
		return getIntProperty(pref, -1);
	}

	public static int getIntProperty(String pref, int defVal) {
		return sp.getInt(pref, defVal);
	}

	public static long getLongProperty(String pref) {
		return sp.getLong(pref, 0);
	}

	public static void setLongProperty(String pref, long val) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(pref, val);
		ed.apply();
	}

	public static void setIntProperty(String pref, int val) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(pref, val);
		ed.apply();
	}

	public static void setBooleanProperty(String pref, Boolean val) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(pref, val);
		ed.apply();
	}

	public static void setReferrer(String referrer) {
		setStringProperty("referrer", referrer);
	}

	public static String getReferrer() {
		return sp.getString("referrer", null);
	}

	public static List<String> getStringList(String pref) {
		return getStringList(pref, false);
	}

	public static List<String> getStringList(String pref, boolean noneBecomesNull) {
		List<String> list = null;
		String propStr = sp.getString(pref, null);
		if (propStr != null) {
			// An empty stored string means an empty list rather than one empty element; an element
			// that contained '|' comes back split into several.
			list = propStr.isEmpty() ? new ArrayList<String>() : Lists.newArrayList(propStr.split("\\|"));
		}
		else if (!noneBecomesNull) {
			list = new ArrayList<>();
		}
		return list;
	}

	public static void setStringList(String pref, List<String> val) {
		setStringProperty(pref, Joiner.on('|').join(val));
	}

	public static void setUnavailableFeatures(Map<APP, String> features) {
		String enc;
		// Null and empty maps both remove the key, so the getter returns null for both rather than
		// an empty map.
		if (features == null || features.isEmpty()) {
			enc = null;
		} else {
			enc = Streams.encode(features);
		}
		setStringProperty(PREF_UNAVAILABLE_FEATURES, enc);
	}

	public static Map<APP, String> getUnavailableFeatures() {
		Map<APP, String> features = null;
		String enc = sp.getString(PREF_UNAVAILABLE_FEATURES, null);
		if (enc != null) {
			features = (Map<APP, String>) Streams.decode(enc);
		}
		return features;
	}

	public static String getGcmId() {
		return getStringProperty("gcmId");
	}

	public static void setGcmId(String val) {
		setStringProperty("gcmId", val);
	}

	public static Map<String, String> getMapProperty(String pref) {
		Map<String, String> map = new LinkedHashMap<>();
		String mapStr = sp.getString(pref, null);
		if (mapStr != null) {
			// Pairs are split on |;| first and then each on |=|, matching the format
			// setMapProperty writes.
			String[] keyValues = mapStr.split("\\|;\\|");
			for (String keyValue : keyValues) {
				String[] kvs = keyValue.split("\\|=\\|");
				// Entries that don't split into exactly two parts are logged and dropped; for
				// example 'a|=|' splits into just 'a' because trailing empty strings are
				// discarded, so an entry with an empty value is lost.
				if (kvs.length == 2) {
					map.put(kvs[0], kvs[1]);
				} else {
					LOG.warn("bad entry : " + keyValue);
				}
			}
		}
		return map;
	}

	public static Map<String, Long> getMapLongProperty(String pref) {
		Map<String, Long> map = new LinkedHashMap<>();
		String mapStr = sp.getString(pref, null);
		if (mapStr != null) {
			String[] keyValues = mapStr.split("\\|;\\|");
			for (String keyValue : keyValues) {
				String[] kvs = keyValue.split("\\|=\\|");
				if (kvs.length == 2) {
					// A value that is not a decimal long makes Long.valueOf throw
					// NumberFormatException out of this method.
					map.put(kvs[0], Long.valueOf(kvs[1]));
				} else {
					LOG.warn("bad entry : " + keyValue);
				}
			}
		}
		return map;
	}

	public static void setMapProperty(String pref, Map<String, ? extends Object> map) {
		SharedPreferences.Editor editor = sp.edit();
		// A null string passed to the Editor removes the key, so a later getMapProperty returns an
		// empty map.
		if (map == null || map.isEmpty()) editor.putString(pref, null);
		else {
			StringBuilder sb = new StringBuilder();
			Iterator<String> keyIt = map.keySet().iterator();
			while (keyIt.hasNext()) {
				String key = keyIt.next();
				// Values are stored through toString(), so getMapLongProperty can read them back
				// only when they were numbers; a null value throws NullPointerException here.
				String val = map.get(key).toString();
				sb.append(key);
				sb.append("|=|");
				sb.append(val);
				if (keyIt.hasNext()) {
					sb.append("|;|");
				}
			}
			editor.putString(pref, sb.toString());
		}
		editor.apply();
		editor.commit();
	}

	public static boolean isNotificationEnabled(NOTIFICATION notification) {
		// all notification types share a single preference
		return sp.getBoolean("printNotification", true);
	}

	public static boolean wasDoneAgo(String taskName, int seconds) {
		long last = sp.getLong(taskName, 0);
		long diff = System.currentTimeMillis() - last;
		// A missing key reads as 0, so a task never recorded counts as done long ago; multiplying
		// by 1000L keeps the product in long range.
		return diff > seconds * 1000L;
	}
}
