package com.quarera.android.tools;

import java.lang.reflect.Field;

/**
 * Works around framework caches that keep views alive after their activity is gone.
 */
public class MemoryLeakFixManager {

	/**
	 * Empties android.text.TextLine's static cache, whose recycled lines keep references to the
	 * spans (and through them the views) of the last measured texts.
	 */
	public static void clearTextLineCache() {
		try {
			Field field = Class.forName("android.text.TextLine").getDeclaredField("sCached");
			field.setAccessible(true);
			Object cached = field.get(null);
			if (cached instanceof Object[]) {
				Object[] array = (Object[]) cached;
				synchronized (array) {
					for (int i = 0; i < array.length; i++) {
						array[i] = null;
					}
				}
			}
		} catch (Throwable ignored) {
			// not available on this platform version
		}
	}
}
