/*
 * Checks how TimelineManager.computeDataSet turns a newest-first list of photos into the flat list
 * the timeline adapter shows. Headers, special moments, their end markers, photos and padding
 * cells all sit in one List<Object> and are told apart by their class. Each test builds photos
 * with photos() and at(), runs the computation for three columns and reads the result back with
 * headers() or findMoment().
 */
package com.quarera.android.photocenter.timeline;

import static org.junit.Assert.assertEquals;

import com.quarera.android.AppTest;
import com.quarera.android.photocenter.timeline.TimelineAdapter.HeaderData;
import com.quarera.android.photocenter.timeline.TimelineAdapter.SpecialMoment;
import com.quarera.android.photocenter.timeline.TimelineAdapter.SpecialMomentEnd;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.enums.APP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The timeline's grouping (TimelineManager.computeDataSet, newest photos first): headers by age,
 * only those with photos; special moments for holidays and for a weekend's busiest hours; the
 * last grid row of a moment padded.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineManagerTest extends AppTest {

	/**
	 * Counter behind each photo's LOCAL app id, so no two photos built in one test share an id.
	 */
	private int ids;

	@Test
	public void photosGoUnderTheHeadersOfTheirAgeAndEmptyHeadersAreLeftOut() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		List<Photo> photos = photos(new Date(System.currentTimeMillis() - 1000), yesterday.getTime(),
				at(2016, Calendar.MARCH, 8, 12, 0), at(2009, Calendar.MAY, 3, 12, 0));

		List<Object> timeline = TimelineManager.computeDataSet(photos, 3);
		assertEquals(Arrays.asList("Today", "Yesterday", "2016", "Earlier"), headers(timeline));
		// The computation is expected to empty the list it is given, so that list cannot be reused
		// after the call.
		assertEquals(0, photos.size());
	}

	@Test
	public void holidaysAndTheBusiestWeekendHoursBecomeMomentsWithTheirLastRowPadded() {
		// Each batch is added newest first and the holiday's photos go in at the front, so the
		// whole list stays in descending date order.
		List<Date> dates = new ArrayList<>();
		// i from 0 to 6 gives minutes 50, 45 ... 20, so the seven photos fall between 10:20 and
		// 10:50.
		for (int i = 0; i < 7; i++) {
			// a Saturday morning, 7 photos in 3 hours
			dates.add(at(2016, Calendar.JUNE, 11, 10, 50 - i * 5));
		}
		for (int i = 0; i < 5; i++) {
			// a Sunday morning, 5 photos: too few
			dates.add(at(2016, Calendar.JUNE, 5, 10, 50 - i * 5));
		}
		for (int i = 0; i < 6; i++) {
			// a Saturday before 7:00
			dates.add(at(2016, Calendar.MAY, 28, 6, 50 - i * 5));
		}
		for (int i = 0; i < 6; i++) {
			// New Year's Eve, a Saturday: the holiday wins over the weekend moment
			dates.add(0, at(2016, Calendar.DECEMBER, 31, 12, i * 5));
		}
		List<Object> timeline = TimelineManager.computeDataSet(photos(dates.toArray(new Date[0])), 3);

		List<String> moments = new ArrayList<>();
		for (Object item : timeline) {
			if (item instanceof SpecialMoment) {
				moments.add(((SpecialMoment) item).getName());
			}
		}
		// Two moments in list order: the holiday, which is newest, then the June 11 weekend
		// moment.
		assertEquals(Arrays.asList(CelebrationsManager.NEW_YEARS_EVE_STRING, "\uD83C\uDF3B Saturday morning \uD83C\uDF3B"), moments);
		// 6 photos fill two rows of 3; 7 photos leave 2 empty cells before the moment's end
		int weekend = timeline.indexOf(findMoment(timeline, 1));
		// With 3 columns the weekend moment's 7 photos take rows of 3, 3 and 1: photos at w+1 to
		// w+7, padding at w+8 and w+9, and the end marker at w+10.
		assertEquals(SpecialMomentEnd.class, timeline.get(weekend + 7 + 2 + 1).getClass());
		// The padding cells are plain Date objects, not photos.
		assertEquals(Date.class, timeline.get(weekend + 7 + 1).getClass());
		assertEquals(Date.class, timeline.get(weekend + 7 + 2).getClass());
		// The holiday's 6 photos fill two rows exactly, so its end marker follows at h+7 with no
		// padding.
		int holiday = timeline.indexOf(findMoment(timeline, 0));
		assertEquals(SpecialMomentEnd.class, timeline.get(holiday + 6 + 1).getClass());
	}

	/**
	 * Returns the moment at that zero-based position among SpecialMoment items, or null when there
	 * are fewer; && skips the comparison for other items, so seen counts moments only.
	 */
	private static Object findMoment(List<Object> timeline, int index) {
		int seen = 0;
		for (Object item : timeline) {
			if (item instanceof SpecialMoment && seen++ == index) {
				return item;
			}
		}
		return null;
	}

	private static List<String> headers(List<Object> timeline) {
		List<String> names = new ArrayList<>();
		for (Object item : timeline) {
			if (item instanceof HeaderData) {
				names.add(((HeaderData) item).getName());
			}
		}
		return names;
	}

	private List<Photo> photos(Date... dates) {
		List<Photo> photos = new ArrayList<>();
		for (Date date : dates) {
			Photo photo = new Photo();
			photo.setAppId(APP.LOCAL, String.valueOf(++ids));
			photo.setDateCreation(date);
			photos.add(photo);
		}
		return photos;
	}

	/**
	 * clear() zeroes the seconds and milliseconds that getInstance would take from the current
	 * time, so each date is exact to the minute in the default time zone.
	 */
	private static Date at(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, minute);
		return calendar.getTime();
	}
}
