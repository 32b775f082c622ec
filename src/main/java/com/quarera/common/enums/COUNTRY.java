/*
 * Supported countries, each with a display name and a lowercase currency code. get resolves codes
 * case-insensitively and stores each result in a shared concurrent map. It accepts GB as another
 * code for UK, and getIso gives GB back for UK.
 */
package com.quarera.common.enums;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum COUNTRY {

	US("United States", "usd"),
	UK("United Kingdom", "gbp"),
	FR("France", "eur"),
	DE("Deutschland", "eur");

	static Map<String, COUNTRY> cache = new ConcurrentHashMap<String, COUNTRY>();

	private final String name;
	private final String currency;
	
	private COUNTRY(String name, String currency) {
		this.name = name;
		this.currency = currency;
	}

	public String getFullName() {
		return name;
	}

	public String getCurrency() {
		return currency;
	}

	public static COUNTRY get(String value) {
		COUNTRY result;
		// A null code resolves to US and is not put in the cache.
		if (value == null) {
			result = COUNTRY.US;
		} else {
			String key = value.toUpperCase();
			result = cache.get(key);
			if (result == null) {
				if ("GB".equalsIgnoreCase(key)) {
					result = UK;
				} else {
					// An unknown code throws IllegalArgumentException here, so nothing is cached
					// for it.
					result = valueOf(key);
				}
				cache.put(key, result);
			}
		}
		return result;
	}

	public String getIso() {
		return this == UK ? "GB" : toString();
	}
}
