/*
 * Checks the settings screens under Robolectric by what they write to shared state: the print-day
 * notification flag and its daily alarm, the market intent, the disk and memory caches and the
 * maximum cache size. The click helper finds a preference's row in the list adapter and clicks it,
 * so both tests drive the screens as a tap would. Each test waits for the app's start-up before
 * building a screen.
 */
package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.AppTest;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.card.CardFlow;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.cache.DiskLruCache;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.cardprint.R;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.enums.NOTIFICATION;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, opened from the main screen's menu, writes what the app reads (the notification switch that the daily
 * alarm follows; no country in this US pickup build), and the advanced settings clear the image
 * caches and set the disk cache's maximum size.
 */
// the app keeps state in statics: the test that starts the app runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends AppTest {

	/** Clicks the preference's row in the screen's list, as a tap does. */
	static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		Preference preference = screen.findPreference(key);
		// Rows are matched by identity with the Preference object found by key, since the list's
		// adapter holds Preference objects as items.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				// A null view with position and id i reaches the same item-click handling a tap
				// would.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// A key with no row in the list fails the test.
		throw new AssertionError("no row for " + key);
	}

	@Test
	public void notificationSwitchDrivesTheDailyAlarm() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		// opened from the main screen's menu
		CardSelectionActivity_ main = Robolectric.buildActivity(CardSelectionActivity_.class, Flavor.getMainActivityIntent(Quarera.getAppContext())).setup().get();
		// performIdentifierAction returns true only if a menu item with that id handled the
		// action.
		assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0));
		PreferencesActivity_ settings = CardFlow.next(main, PreferencesActivity_.class);
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		// The country preference is absent; the country stays US.
		assertNull(settings.findPreference("country"));
		assertEquals(COUNTRY.US, Config.getCountry());

		// The first click turns the switch off; the screen also sets a result code on the change.
		click(settings, "printNotification");
		assertFalse(SharedPreferencesManager.isNotificationEnabled(NOTIFICATION.print_day));
		assertEquals(206, shadowOf(settings).getResultCode());
		// The second click turns it back on and schedules a repeating alarm of one day.
		click(settings, "printNotification");
		assertTrue(SharedPreferencesManager.isNotificationEnabled(NOTIFICATION.print_day));
		assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().interval);
		// The third click cancels the alarm, so none is left scheduled.
		click(settings, "printNotification");
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		// the store's page for a rating, and the advanced settings
		click(settings, "rate");
		// getNextStartedActivity takes the market intent, so the next call below returns the
		// advanced screen's.
		assertEquals(Uri.parse(Config.MARKET_URL), shadowOf(settings).getNextStartedActivity().getData());
		click(settings, "advancedPreferences");
		Intent advanced = shadowOf(settings).getNextStartedActivity();
		assertEquals(PreferencesAdvancedActivity_.class.getName(), advanced.getComponent().getClassName());
	}

	@Test
	public void theAdvancedSettingsClearTheCachesAndSetTheirSize() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		// A three-byte temp file goes into the disk cache and a 2 by 2 bitmap into the memory
		// cache, both keyed by URL.
		File picture = File.createTempFile("picture", ".jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		DiskLruCache.get().put("http://pictures/1.jpg", picture);
		assertTrue(DiskLruCache.get().getFile("http://pictures/1.jpg").exists());
		MemoryCache.get().putBitmap("http://pictures/2.jpg", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		PreferencesAdvancedActivity_ advanced = Robolectric.buildActivity(PreferencesAdvancedActivity_.class).setup().get();

		// Clearing asks for confirmation in a dialog; the toast reports the end of the clearing,
		// which is awaited.
		click(advanced, "clear_cache");
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("the cache cleared", () -> "Your cache has been cleared".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(DiskLruCache.get().getFile("http://pictures/1.jpg"));
		assertNull(MemoryCache.get().getBitmap("http://pictures/2.jpg"));

		// the smallest size the bar offers is 2 MiB
		File another = File.createTempFile("picture", ".jpg");
		try (FileOutputStream out = new FileOutputStream(another)) {
			out.write(new byte[] { 4, 5, 6 });
		}
		DiskLruCache.get().put("http://pictures/3.jpg", another);
		assertTrue(DiskLruCache.get().getFile("http://pictures/3.jpg").exists());
		click(advanced, "cache_size");
		MaterialDialog sizes = (MaterialDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) sizes.getCustomView().findViewById(R.id.size_seek_bar);
		// Progress 0 is the bar's lowest step, shown as 2 MiB, that is 2 * 1024 * 1024 = 2097152
		// bytes.
		bar.setProgress(0);
		assertEquals(advanced.getString(R.string.current_size, ToolString.formatFileSize(2 * 1024 * 1024)),
				((TextView) sizes.getCustomView().findViewById(R.id.current_size)).getText().toString());
		// The positive button stores the chosen size in the shared preferences.
		sizes.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(2 * 1024 * 1024, SharedPreferencesManager.getMaxCacheSize());
		// The preference summary shows the new maximum later, so it is awaited.
		waitFor("the summary", () -> advanced.getString(R.string.current_maximum_size, ToolString.formatFileSize(2 * 1024 * 1024))
				.equals(String.valueOf(advanced.findPreference("cache_size").getSummary())));

		// cleared again after the new size closed the cache
		ShadowToast.reset();
		click(advanced, "clear_cache");
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("the cache cleared", () -> "Your cache has been cleared".equals(ShadowToast.getTextOfLatestToast()));
		// The file added after the first clearing is gone as well, so clearing still works with
		// the new size.
		assertNull(DiskLruCache.get().getFile("http://pictures/3.jpg"));
	}
}
