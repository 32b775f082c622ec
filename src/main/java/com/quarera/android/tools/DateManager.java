package com.quarera.android.tools;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar comparisons in the device's time zone.
 */
public class DateManager {

	private static final long SEVEN_DAYS_MILLIS = 7L * 24 * 60 * 60 * 1000;

	/**
	 * True when both calendars fall on the same day of the same year.
	 */
	public static boolean isSameDayOfYear(Calendar cal1, Calendar cal2) {
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * True when the date is more than seven days ago.
	 */
	public static boolean isPastSevenDays(Date date) {
		return System.currentTimeMillis() - date.getTime() > SEVEN_DAYS_MILLIS;
	}

	public static boolean isDifferentYear(Date date1, Date date2) {
		return toCalendar(date1).get(Calendar.YEAR) != toCalendar(date2).get(Calendar.YEAR);
	}

	public static boolean isDifferentDay(Date date1, Date date2) {
		return !isSameDayOfYear(toCalendar(date1), toCalendar(date2));
	}

	private static Calendar toCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
}
