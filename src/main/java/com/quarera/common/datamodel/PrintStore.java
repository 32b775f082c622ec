/*
 * Holds a pickup store's identity, address, position and status, plus a pickup time string and an
 * optional distance. Static helpers parse a promise-time string into a Date with a per-country
 * pattern and locale. They then turn that Date into text relative to today. The instance display
 * methods run estimatedPickupTime through the same path, so a missing or unparsable time gives ""
 * everywhere. Products a store cannot print are kept in a set that support consults, and equality
 * and hashing depend on id alone.
 */
package com.quarera.common.datamodel;

import com.quarera.common.enums.COUNTRY;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A retail store where prints are picked up. Pickup ("promise") times travel as strings in the
 * country's promise date format; this class parses them and formats them for display.
 */
public class PrintStore implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String RETAILER_DUANE_READE = "duanereade";

	private String id;
	private String retailerId;
	private String name;
	private String address;
	private String city;
	private String zipCode;
	private String phone;
	private double latitude;
	private double longitude;
	private boolean offline;
	private String estimatedPickupTime;
	/**
	 * Boxed so that null means no distance has been set yet.
	 */
	private Double distance;
	/**
	 * Empty at first, so support returns true for every type until one is added here.
	 */
	private Set<PrintProduct.TYPE> unsupportedProducts = new HashSet<PrintProduct.TYPE>();

	public PrintStore(String id, String retailerId, String name, String address, String city, String zipCode,
			String phone, double latitude, double longitude, boolean offline) {
		this.id = id;
		this.retailerId = retailerId;
		this.name = name;
		this.address = address;
		this.city = city;
		this.zipCode = zipCode;
		this.phone = phone;
		this.latitude = latitude;
		this.longitude = longitude;
		this.offline = offline;
	}

	/**
	 * US strings put the month first and every other country puts the day first, both followed by
	 * a 24-hour time.
	 */
	public static String getPromiseDateFormat(COUNTRY country) {
		return country == COUNTRY.US ? "MM-dd-yyyy HH:mm" : "dd-MM-yyyy HH:mm";
	}

	/**
	 * Any country other than UK, FR and DE falls back to Locale.US; a null country makes the
	 * switch throw NullPointerException.
	 */
	public static Locale getLocale(COUNTRY country) {
		switch (country) {
		case UK:
			return Locale.UK;
		case FR:
			return Locale.FRANCE;
		case DE:
			return Locale.GERMANY;
		default:
			return Locale.US;
		}
	}

	/**
	 * The promise time as a date, or null when it is missing or not in the country's format.
	 */
	public static Date getDisplayDate(COUNTRY country, String promiseTime) {
		if (promiseTime == null) {
			return null;
		}
		try {
			// A new formatter is built on each call, so no formatter state is shared between
			// callers.
			return new SimpleDateFormat(getPromiseDateFormat(country), getLocale(country)).parse(promiseTime);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getDisplayDateString(COUNTRY country, String promiseTime) {
		return formatDisplayDate(getDisplayDate(country, promiseTime), country);
	}

	/**
	 * "Today 3:45 PM", "Tomorrow 10:00 AM", else the day: "Mon, Dec 21 10:00 AM"; "" for no date.
	 */
	public static String formatDisplayDate(Date date, COUNTRY country) {
		if (date == null) {
			return "";
		}
		// 0 means today, 1 means tomorrow and -1 means any other day, past days included.
		int days = daysFromToday(date);
		String time = formatTime(date, country);
		if (days == 0) {
			return "Today " + time;
		} else if (days == 1) {
			return "Tomorrow " + time;
		}
		// Other days get a short weekday, month and day of month before the time.
		return new SimpleDateFormat("EEE, MMM d", getLocale(country)).format(date) + " " + time;
	}

	private static String formatTime(Date date, COUNTRY country) {
		// The US uses a 12-hour clock with a marker, so 15:45 becomes "3:45 PM"; other countries
		// keep "15:45".
		return new SimpleDateFormat(country == COUNTRY.US ? "h:mm a" : "HH:mm", getLocale(country)).format(date);
	}

	/**
	 * 0 for a date today, 1 for tomorrow, -1 for any other day.
	 */
	private static int daysFromToday(Date date) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar today = Calendar.getInstance();
		// At most two passes. For a date tomorrow, the first pass fails, today moves forward one
		// day and the second pass returns 1. Comparing year and day of year ignores the time of
		// day, and Calendar.add carries a year-end rollover into the next year.
		for (int days = 0; days <= 1; days++) {
			if (today.get(Calendar.YEAR) == day.get(Calendar.YEAR)
					&& today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
				return days;
			}
			today.add(Calendar.DAY_OF_MONTH, 1);
		}
		return -1;
	}

	/**
	 * The time of day of the pickup time, for "Anytime after ...".
	 */
	public String getPickupTimeDisplay(COUNTRY country) {
		Date date = getDisplayDate(country, estimatedPickupTime);
		return date == null ? "" : formatTime(date, country);
	}

	public String getPickupDateTimeDisplay(COUNTRY country) {
		return getDisplayDateString(country, estimatedPickupTime);
	}

	/**
	 * The short text of a map marker: the time alone when it is today, else the day and time.
	 */
	public String getMarkerPickupTimeDisplay(COUNTRY country) {
		Date date = getDisplayDate(country, estimatedPickupTime);
		// A pickup today shows only the time, such as "3:45 PM"; tomorrow shows "Tomorrow 10:00
		// AM", later days show the date, and no date gives "".
		if (date != null && daysFromToday(date) == 0) {
			return formatTime(date, country);
		}
		return formatDisplayDate(date, country);
	}

	public boolean support(PrintProduct.TYPE type) {
		return !unsupportedProducts.contains(type);
	}

	public void addUnsupportedProduct(PrintProduct.TYPE type) {
		unsupportedProducts.add(type);
	}

	public boolean isDuane() {
		return RETAILER_DUANE_READE.equals(retailerId);
	}

	public boolean isOffline() {
		return offline;
	}

	public String getId() {
		return id;
	}

	public String getRetailerId() {
		return retailerId;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getPhone() {
		return phone;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getEstimatedPickupTime() {
		return estimatedPickupTime;
	}

	public void setEstimatedPickupTime(String estimatedPickupTime) {
		this.estimatedPickupTime = estimatedPickupTime;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	@Override
	public boolean equals(Object o) {
		// A store with a null id equals nothing, not even itself.
		return o instanceof PrintStore && id != null && id.equals(((PrintStore) o).id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0; a non-null id hashes like its string, matching equals.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "PrintStore " + id + " " + name;
	}
}
