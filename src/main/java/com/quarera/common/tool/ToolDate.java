/*
 * Date helpers built on month arithmetic with the deprecated Date fields, where getYear counts
 * from 1900 and getMonth from zero, so a month index is year*12+month. groupDates walks back month
 * by month with floorMonth, ceilMonth and addMonths. The two comparators order entities newest
 * first, with undated ones ahead, and drive the sort and trim helpers. getPromiseDate formats a
 * delivery time through a per-country SimpleDateFormat cache.
 */
package com.quarera.common.tool;

import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.interfaces.HasDateCreation;
import com.quarera.common.interfaces.HasDateImport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolDate {

	/**
	 * Fixed 86,400,000 ms, so addDays adds whole multiples of it and the wall-clock time shifts by
	 * an hour across a daylight saving change.
	 */
	private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

	public static final CreationDateComparator CREATION_DATE_COMPARATOR_DESC = new CreationDateComparator();
	public static final ImportDateComparator IMPORT_DATE_COMPARATOR = new ImportDateComparator();

	/**
	 * Splits dates into groups, walking back from the month of the latest date, and returns the
	 * first day of the newest month of each group, newest group first. A group closes once it
	 * holds 12 or more dates, or when the walk crosses into an earlier year, where it is dropped
	 * if it is empty. Example: 15 dates in March 2023 and 3 in January 2023 give March 1, then
	 * February 1 2023. An empty collection throws NoSuchElementException from Collections.max.
	 */
	@SuppressWarnings("deprecation")
	public static List<Date> groupDates(Collection<Date> dateList) {

		List<Date> groupDateStart = new ArrayList<Date>();

		// on convertit dateList en List pour la trier
		List<Date> dates = new ArrayList<Date>(dateList);
		Collections.sort(dates);
		Collections.reverse(dates);
		Date maxDate = Collections.max(dates);
		Date minDate = Collections.min(dates);

		// on initialise les bornes inférieure et supérieure.
		Date dateStart2 = floorMonth(maxDate);
		Date dateStart1 = dateStart2;
		Date dateEnd = ceilMonth(maxDate);
		int iDate = 0;
		int countSup = 0;
		int watchdog = 0;

		// boucle qui scan les dates et regroupe par mois
		while (dateEnd.after(minDate) && watchdog <= (maxDate.getYear() - minDate.getYear()) * 12 + maxDate.getMonth() - minDate.getMonth() + 2) {

			// The watchdog bounds the walk by the number of months between the extreme dates, so
			// the loop ends even if the window never passes minDate.
			watchdog++;

			// on compte les dates du mois courant
			while (iDate < dates.size()) {
				Date date = dates.get(iDate);
				// The start bound is inclusive, the end bound exclusive.
				if (date.before(dateEnd) && !date.before(dateStart1)) {
					countSup++;
					iDate++;
				} else {
					break;
				}
			}

			// on recule d'un mois
			dateStart1 = addMonths(dateStart1, -1);
			dateEnd = ceilMonth(dateStart1);

			// si 12 dates ou plus, on garde en mémoire et on continue à chercher à rebours
			if (countSup >= 12) {
				// Records the newest month of the closed group; the next group starts at the month
				// about to be scanned.
				groupDateStart.add(dateStart2);
				dateStart2 = dateStart1;
				countSup = 0;
			}
			// Si on change d'année, on mémorise la date précédente
			else if (dateStart2.getYear() != dateStart1.getYear()) {
				if (countSup > 0) {
					groupDateStart.add(dateStart2);
				}
				dateStart2 = dateStart1;
				countSup = 0;
			}
		}

		// An empty result always gets the open group's start, so any non-empty input yields at
		// least one date.
		Date minDate2 = dates.get(dates.size() - 1);
		if (groupDateStart.isEmpty() || minDate2.before(dateStart2)) {
			groupDateStart.add(dateStart2);
		}

		return groupDateStart;

	}

	/**
	 * Returns the last millisecond of d's month in the default time zone. For December 2023 the
	 * index is 123*12+11+1, which is January 1 2024; minus 1 ms this gives December 31
	 * 23:59:59.999.
	 */
	public static Date ceilMonth(Date d) {
		int newMonth = d.getMonth() + d.getYear() * 12 + 1;
		int newYear = newMonth / 12;
		Date firstDayOfNewMonth = new Date(newYear, newMonth - newYear * 12, 1);
		Date dateEnd = ToolDate.addMillisec(firstDayOfNewMonth, -1);

		return dateEnd;
	}

	/**
	 * Midnight on the first day of d's month; the time of day is dropped.
	 */
	@SuppressWarnings("deprecation")
	private static Date floorMonth(Date d) {
		int newMonth = d.getMonth() + d.getYear() * 12;
		int newYear = newMonth / 12;
		Date dateStart = new Date(newYear, newMonth - newYear * 12, 1);
		return dateStart;
	}

	public static Date addDays(Date d, int days) {
		long time = d.getTime() + days * ONE_DAY_MS;
		return new Date(time);
	}

	public static Date addMillisec(Date d, int millisec) {
		return addMillisec(d, Long.valueOf(millisec));
	}

	public static Date addMillisec(Date d, long millisec) {
		long time = d.getTime() + millisec;
		return new Date(time);
	}

	/**
	 * The clone keeps the day of month and the time, and Date rolls overflow forward, so January
	 * 31 moved one month ahead lands in early March.
	 */
	@SuppressWarnings("deprecation")
	public static Date addMonths(Date d, int count) {
		Date d2 = (Date) d.clone();
		if (count != 0) {
			int newMonth = d.getMonth() + d.getYear() * 12 + count;
			int newYear = newMonth / 12;
			d2.setMonth(newMonth - newYear * 12);
			d2.setYear(newYear);
		}
		return d2;
	}

	public static Date getOneMonthAhead() {
		return addMonths(new Date(), 1);
	}

	public static Date getOneMonthAgo() {
		return addMonths(new Date(), -1);
	}

	public static Date getOneWeekAgo() {
		return addDays(new Date(), -7);
	}

	public static Date getYesterday() {
		return addDays(new Date(), -1);
	}

	public static Date getDaysAgo(int days) {
		return addDays(new Date(), -days);
	}

	public static Date getOneHourAgo() {
		return addMillisec(new Date(), -1000 * 60 * 60);
	}

	/**
	 * Sorts newest import first and keeps the first limit entries, so undated entities, which sort
	 * ahead, are kept before dated ones. limit must not be negative, or subList throws.
	 */
	public static <T extends HasDateImport> void sortAndTrimImportDate(List<T> entities, int limit) {

		Collections.sort(entities, IMPORT_DATE_COMPARATOR);
		if (entities.size() > limit) {
			entities.subList(limit, entities.size()).clear();
		}
	}

	@SuppressWarnings("unused")
	public static <T extends HasDateCreation> void sortAndTrim(List<T> entities, int limit) {

		Collections.sort(entities, CREATION_DATE_COMPARATOR_DESC);
		if (entities.size() > limit) {
			entities.subList(limit, entities.size()).clear();
		}
	}

	/**
	 * Sort a list of entities with the comparator HasDateCreation, desc order
	 *
	 * @param entities
	 *            list of entities
	 */
	public static <T extends HasDateCreation> void sortByDateCreationOrDateImport(List<T> entities) {
		// Locks the list itself, so the sort only excludes other code that synchronizes on the
		// same list.
		synchronized (entities) {
			Collections.sort(entities, CREATION_DATE_COMPARATOR_DESC);
		}
	}

	public static <T extends HasDateImport> void sortByDateImportOrDateCreation(List<T> entities) {
		synchronized (entities) {
			Collections.sort(entities, IMPORT_DATE_COMPARATOR);
		}
	}

	/**
	 * Newest first by creation date, falling back to the import date when the entity also has one.
	 * Null entities or dates sort ahead of dated ones and tie with each other.
	 */
	public static class CreationDateComparator implements Comparator<HasDateCreation> {

		@Override
		public int compare(HasDateCreation a, HasDateCreation b) {
			Date dateA = null;
			Date dateB = null;

			dateA = (a == null) ? null : a.getDateCreation();
			if (dateA == null && a instanceof HasDateImport) {
				dateA = ((HasDateImport) a).getDateImport();
			}

			dateB = (b == null) ? null : b.getDateCreation();
			if (dateB == null && b instanceof HasDateImport) {
				dateB = ((HasDateImport) b).getDateImport();
			}

			if (dateA != null && dateB != null) {
				if (dateA.before(dateB)) {
					return 1;
				} else if (dateA.after(dateB)) {
					return -1;
				} else {
					return 0;
				}
			} else if (dateA == null) {
				return dateB == null ? 0 : -1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Same ordering, but the import date is tried first and the creation date is the fallback.
	 */
	private static class ImportDateComparator implements Comparator<HasDateImport> {

		@Override
		public int compare(HasDateImport a, HasDateImport b) {
			Date dateA = null;
			Date dateB = null;

			dateA = (a == null) ? null : a.getDateImport();
			if (dateA == null && a instanceof HasDateCreation) {
				dateA = ((HasDateCreation) a).getDateCreation();
			}

			dateB = (b == null) ? null : b.getDateImport();
			if (dateB == null && b instanceof HasDateCreation) {
				dateB = ((HasDateCreation) b).getDateCreation();
			}

			if (dateA != null && dateB != null) {
				if (dateA.before(dateB)) {
					return 1;
				} else if (dateA.after(dateB)) {
					return -1;
				} else {
					return 0;
				}
			} else if (dateA == null) {
				return dateB == null ? 0 : -1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Filled lazily per country and used only under its own lock, since a SimpleDateFormat keeps
	 * mutable state while formatting.
	 */
	static Map<COUNTRY, SimpleDateFormat> staticDateFormats = new HashMap<COUNTRY, SimpleDateFormat>();

	public static String getPromiseDate(COUNTRY country) {

		Calendar cal = Calendar.getInstance();

		// afficher la date en fonction de l'heure courante
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Before 9:00 the promise is 10 o'clock today, from 9:00 to 19:59 it is one hour from now,
		// and from 20:00 it is 10 o'clock tomorrow; minutes and seconds keep their current values.
		if (hour >= 0 && hour < 9) {
			cal.set(Calendar.HOUR_OF_DAY, 10);
		} else if (hour >= 9 && hour < 20) {
			Integer afternoonDeliveryDelay = 1;
			cal.add(Calendar.HOUR_OF_DAY, afternoonDeliveryDelay);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 10);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		String toYield;
		synchronized (staticDateFormats) {
			SimpleDateFormat sdf = staticDateFormats.get(country);
			if (sdf == null) {
				sdf = new SimpleDateFormat(PrintStore.getPromiseDateFormat(country), PrintStore.getLocale(country));
				staticDateFormats.put(country, sdf);
			}
			toYield = sdf.format(cal.getTime());
		}

		return toYield;
	}

}
