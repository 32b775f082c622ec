/*
 * Seeds the simulated gallery with photos in two albums at chosen times, then opens the home
 * screen and checks each pager page in turn. The photos must exist before startHome, so that the
 * first load sees them. Pages are found by scanning the ViewPager's children: list picks the
 * recycler whose adapter type matches a tab, and page returns the first child of an exact view
 * class. waitFor covers the pages that the pager creates only when it reaches them.
 */
package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarera.android.photocenter.timeline.TimelineAdapter;
import com.quarera.android.ui.adapters.AlbumArrayAdapter;
import com.quarera.android.ui.adapters.PhotoArrayRatioAdapter;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home of the photo-print screens (SplashScreen, started by its manifest entry) shows
 * the device photos, the device albums, the timeline, the accounts and the cross-promo page.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends PhotoAppTest {

	@Test
	public void homeTabsShowTheDevicePhotosAlbumsTimelineAccountsAndCrossPromo() throws Exception {
		// Taken first: today.jpg is stamped one second before this time, so it is the newest
		// photo.
		long now = System.currentTimeMillis();
		Calendar saturday = Calendar.getInstance();
		// This goes back three weeks, then moves to that week's Saturday at 10 a.m.; minutes and
		// seconds keep their current values.
		saturday.add(Calendar.WEEK_OF_YEAR, -3);
		saturday.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		saturday.set(Calendar.HOUR_OF_DAY, 10);
		for (int i = 0; i < 6; i++) {
			// Six photos one minute apart fall inside the same Saturday morning hour.
			photo("Camera", "party" + i + ".jpg", 800, 600, saturday.getTimeInMillis() + i * 60000L);
		}
		Calendar christmas = Calendar.getInstance();
		christmas.set(2019, Calendar.DECEMBER, 25, 12, 0);
		// This is the oldest photo and sits in its own album, so it ends both the photo list and
		// the timeline.
		photo("Holidays", "tree.jpg", 800, 600, christmas.getTimeInMillis());
		Calendar yesterday = Calendar.getInstance();
		yesterday.set(Calendar.HOUR_OF_DAY, 0);
		// Setting the hour to 0 keeps the minutes, and subtracting 12 hours gives yesterday around
		// noon: at 15:40 today, the result is 12:40 yesterday.
		yesterday.add(Calendar.HOUR_OF_DAY, -12);
		photo("Camera", "yesterday.jpg", 600, 800, yesterday.getTimeInMillis());
		photo("Camera", "today.jpg", 800, 600, now - 1000);

		SplashScreen home = startHome();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
		// photos, albums, timeline, orders, the account list (no account connected), cross-promo
		assertEquals(6, tabs.getTabCount());

		// Tab 0 is matched by the adapter type PhotoArrayRatioAdapter, not by child order.
		PhotoArrayRatioAdapter photos = (PhotoArrayRatioAdapter) list(pager, 0).getAdapter();
		List<String> titles = new ArrayList<>();
		for (Photo photo : photos.getPhotoList(0, photos.getItemCount())) {
			titles.add(photo.getTitle());
		}
		assertEquals("today.jpg", titles.get(0));
		assertEquals("yesterday.jpg", titles.get(1));
		assertEquals("tree.jpg", titles.get(titles.size() - 1));
		// The list holds 9 photos, newest first: 6 from the party, plus tree, yesterday and today.
		assertEquals(9, titles.size());

		AlbumArrayAdapter albums = (AlbumArrayAdapter) list(pager, 1).getAdapter();
		// The two albums are Camera and Holidays.
		assertEquals(2, albums.getItemCount());

		pager.setCurrentItem(2);
		// The timeline page is built only once the pager reaches it, so it is polled until list
		// finds it.
		waitFor("the timeline", () -> list(pager, 2) != null);
		TimelineAdapter timeline = (TimelineAdapter) list(pager, 2).getAdapter();
		List<String> headers = new ArrayList<>();
		// Only header rows and special-moment rows carry names; photo rows add nothing to headers.
		for (int i = 0; i < timeline.getItemCount(); i++) {
			if (timeline.getItemViewType(i) == TimelineAdapter.VIEW_HEADER) {
				headers.add(timeline.getHeaderDataWithShortCuts(i).getName());
			} else if (timeline.getItemViewType(i) == TimelineAdapter.VIEW_SPECIAL) {
				headers.add(timeline.getSpecialMomentAtPosition(i).getName());
			}
		}
		assertEquals("Today", headers.get(0));
		assertEquals("Yesterday", headers.get(1));
		// the busiest weekend hours make a moment, and so does a holiday
		assertTrue(headers.toString(), headers.contains("\uD83C\uDF3B Saturday morning \uD83C\uDF3B"));
		// The year header and the holiday moment that follows it are the last two entries.
		assertEquals("2019", headers.get(headers.size() - 2));
		assertEquals("\uD83C\uDF84 Christmas \uD83C\uDF84", headers.get(headers.size() - 1));

		pager.setCurrentItem(4);
		waitFor("the account list", () -> page(pager, RecyclerView.class) != null);
		RecyclerView accounts = page(pager, RecyclerView.class);
		// device photos, device albums, then one row to add each service
		assertEquals(6, accounts.getAdapter().getItemCount());
		assertEquals(home.getString(R.string.my_device_photos), ((TextView) accounts.getChildAt(0).findViewById(R.id.username)).getText().toString());

		pager.setCurrentItem(5);
		waitFor("the cross-promo page", () -> page(pager, WebView.class) != null);
		// The cross-promo page is loaded from the test server with the country as a query
		// parameter.
		assertEquals(server.getUrl() + "/crosspromo?country=US", shadowOf(page(pager, WebView.class)).getLastLoadedUrl());
		screenshot(home, "home");
	}

	private static <T extends View> T page(ViewPager pager, Class<T> type) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The class is compared exactly, so a subclass of the type is never returned.
			if (pager.getChildAt(i).getClass() == type) {
				return type.cast(pager.getChildAt(i));
			}
		}
		// Returning null lets the waitFor callers poll until the page exists.
		return null;
	}

	private static RecyclerView list(ViewPager pager, int tab) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page instanceof SwipeRefreshRecyclerView) {
				RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler_view);
				// A page whose adapter is still null is skipped, since its type cannot be matched
				// yet.
				if (recycler.getAdapter() != null && matches(recycler.getAdapter(), tab)) {
					return recycler;
				}
			}
		}
		return null;
	}

	private static boolean matches(RecyclerView.Adapter adapter, int tab) {
		// Any tab other than 0 or 1 matches the timeline adapter.
		return tab == 0 ? adapter instanceof PhotoArrayRatioAdapter
				: tab == 1 ? adapter instanceof AlbumArrayAdapter : adapter instanceof TimelineAdapter;
	}
}
