/*
 * Checks the tool package's static helpers and PrintStore's date display against fixed expected
 * outputs: month grouping of dates, duration and currency text, app id building and parsing, email
 * and phone cleanup, GCS image URLs, size scaling and MD5. Dates are built with Calendar in the
 * default time zone, so the expectations do not depend on the zone the tests run in.
 */
package com.quarera.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.datamodel.Size;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.COUNTRY;
import com.quarera.conf.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Dates, strings, URLs, sizes and MD5. */
public class ToolsTest {

	private static Date date(int year, int month, int day) {
		return date(year, month, day, 12);
	}

	private static Date date(int year, int month, int day, int hour) {
		Calendar cal = Calendar.getInstance();
		// clear() drops the current time's minutes, seconds and milliseconds, so equal fields
		// always give equal Dates; months are 0-based, 11 being December.
		cal.clear();
		cal.set(year, month, day, hour, 0);
		return cal.getTime();
	}

	@Test
	public void toolsComputeDatesStringsUrlsSizesAndDigests() {
		List<Date> dates = new ArrayList<Date>();
		// The 3rd of each month of 2016, with January and February added twice through month % 12,
		// then 1 June 2015: fifteen dates in all.
		for (int month = 0; month < 14; month++) {
			dates.add(date(2016, month % 12, 3));
		}
		dates.add(date(2015, 5, 1));
		// Newest first: a group closes at 12 dates, and at a change of year.
		assertEquals(Arrays.asList(date(2016, 11, 1, 0), date(2016, 0, 1, 0), date(2015, 11, 1, 0)), ToolDate.groupDates(dates));

		// 25 hours and 10 seconds in milliseconds; the seconds do not show in the result.
		assertEquals("1d 1h", ToolString.formatDuration((25 * 3600 + 10) * 1000L));
		assertEquals("$1.50", ToolString.getCurrencyPrice(COUNTRY.US, 1.5));
		assertEquals("APPID-FACEBOOK-12", ToolString.getFullAppId(APP.FACEBOOK, "12"));
		// Parsing strips the prefix yet keeps a dash inside the id, so element 1 is "a-b".
		assertEquals("a-b", ToolString.parseFullAppId("APPID-FACEBOOK-a-b")[1]);
		// Expected cleanup trims, lowercases, removes inner spaces and collapses the double dot.
		assertEquals("jane.doe@mail.example", ToolString.cleanEmail(" Jane..Doe @Mail.example"));

		assertEquals(Config.getUrl() + "/image.jpg?gs_bucket=b&gs_filename=f&size=512",
				ToolURL.createGCSUrl("b", "f", 512));
		// A size of 0 gives no URL at all.
		assertNull(ToolURL.createGCSUrl("b", "f", 0));

		// Scaling to width 800 keeps the 4:3 ratio: 3000 * 800 / 4000 = 600.
		Size size = ToolSize.interpolate(new Size(4000, 3000), 800);
		assertEquals(800, size.getWidth());
		assertEquals(600, size.getHeight());

		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.MD5Hex("abc"));
	}

	@Test
	public void promiseDateIsWrittenInTheStoresFormatAndReadBack() {
		// For every country the promise string must parse back through PrintStore and lie no
		// earlier than one minute ago.
		for (COUNTRY country : COUNTRY.values()) {
			String promise = ToolDate.getPromiseDate(country);
			Date date = PrintStore.getDisplayDate(country, promise);
			assertNotNull(promise, date);
			assertTrue(date.after(new Date(System.currentTimeMillis() - 60000)));
		}
		// Unparseable text gives null, and a null date displays as an empty string.
		assertNull(PrintStore.getDisplayDate(COUNTRY.US, "soon"));
		assertEquals("", PrintStore.getDisplayDateString(COUNTRY.US, null));
	}

	@Test
	public void pickupTimeDisplaySaysTodayOrTomorrow() {
		// The calendar keeps today's date, so adding one day gives tomorrow; US shows a 12-hour
		// clock, UK a 24-hour one.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 30);
		assertEquals("Today 11:30 PM", PrintStore.formatDisplayDate(cal.getTime(), COUNTRY.US));
		cal.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals("Tomorrow 23:30", PrintStore.formatDisplayDate(cal.getTime(), COUNTRY.UK));
	}

	@Test
	public void phoneNumbersAreCheckedPerCountry() {
		assertEquals("5551234567", ToolString.cleanPhoneNumber(COUNTRY.US, "5551234567"));
		// Six digits are refused for US, and UK refuses the ten-digit number that US accepts.
		assertNull(ToolString.cleanPhoneNumber(COUNTRY.US, "555123"));
		assertNull(ToolString.cleanPhoneNumber(COUNTRY.UK, "5551234567"));
	}
}
