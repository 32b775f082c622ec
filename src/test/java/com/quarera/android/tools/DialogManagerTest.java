/*
 * Tests the app's dialogs. The first test, whose name sorts first, places an order through RPC,
 * backdates it on the server's copy, refreshes the app's orders and starts the main activity,
 * whose start offers the rating. It then goes through help, the FAQ and the contact form, and
 * sends a report, checking each arrives at the server with its fields. The second test hands
 * RatingDialogManager orders that each miss one condition. latestAfter waits for each newly shown
 * MaterialDialog.
 */
package com.quarera.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.AppTest;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.service.Services;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.COUNTRY;
import com.quarera.conf.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the main screen: the rating dialog for a paid order of a week ago records the stars
 * on the server; the help menu's contact form sends the message, a screenshot and the log tail to
 * the server's help; a report goes to notifyAdmin.
 */
// the app keeps state in statics: the test that starts the app runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest extends AppTest {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Waits until the latest dialog is a different object from before, is a MaterialDialog and is
	 * showing. Passing the previous dialog keeps it from being returned again; pass null for the
	 * first.
	 */
	private static MaterialDialog latestAfter(String what, Object before) throws Exception {
		waitFor(what, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MaterialDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void theRatingHelpAndReportReachTheServer() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		waitFor("the user of this device from the server", () -> !Users.getUser().isGuest());
		// an order of this app's version paid eight days ago, known from the server
		String id = Services.placeOrder(server.getUrl(), 9 * 24, "w1001", 1).getId();
		// The server's own stored order. The edits below change what it answers with, and the
		// rating lands on it.
		PrintOrderMulti kept = server.getOrders().stream().filter(order -> order.getId().equals(id)).findFirst().get();
		// Paid eight days ago: six days is too recent, as the second test shows.
		kept.setDatePaid(new Date(System.currentTimeMillis() - 8 * DAY));
		kept.setAppVersionCode(Config.VERSION);
		// Without forgetting the cached answers, the refresh could get the order as it was before
		// the edits.
		Services.forgetRpcAnswers();
		Orders.getFreshOrders();

		// Starting the main activity is what offers the rating dialog.
		CardSelectionActivity_ main = Robolectric.buildActivity(CardSelectionActivity_.class,
				Flavor.getMainActivityIntent(RuntimeEnvironment.getApplication())).setup().get();
		MaterialDialog rating = latestAfter("the rating dialog", null);
		// The fourth star and a comment, then the positive button submits them and closes the
		// dialog.
		rating.findViewById(R.id.rating_star_4).performClick();
		((EditText) rating.findViewById(R.id.rating_comments)).setText("Sharp prints");
		rating.getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("the stars on the server", () -> Integer.valueOf(4).equals(kept.getRating()));
		assertEquals("Sharp prints", kept.getRatingComment());
		assertFalse(rating.isShowing());

		// the build date comes from the installed APK's classes.dex, which this host's package lacks
		File apk = File.createTempFile("app", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
		}
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo.sourceDir = apk.getPath();

		// Help, then "contact us" in the FAQ
		int helps = server.getCalls("help").size();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		MaterialDialog faq = latestAfter("the FAQ", rating);
		// The FAQ's neutral button opens the contact form.
		faq.getActionButton(DialogAction.NEUTRAL).performClick();
		MaterialDialog contact = latestAfter("the contact form", faq);
		((EditText) contact.getCustomView().findViewById(R.id.email)).setText("sam@example.com");
		((EditText) contact.getCustomView().findViewById(R.id.edit_text)).setText("My prints are not at the store yet.");
		contact.getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("the help request", () -> server.getCalls("help").size() > helps);
		@SuppressWarnings("unchecked")
		Map<String, String> help = (Map<String, String>) server.getCalls("help").get(helps)[0];
		assertEquals("My prints are not at the store yet.", help.get("message"));
		assertEquals("sam@example.com", help.get("requested email"));
		assertEquals(Config.FULL_VERSION_NAME, help.get("app version"));
		// The log tail is expected to contain "androidRpcCard", and the screenshot is expected as
		// a URL of an image uploaded to the server.
		assertTrue(help.get("logs"), help.get("logs").contains("androidRpcCard"));
		assertTrue(help.containsKey("date build"));
		assertTrue(help.get("screenshotScreen"), help.get("screenshotScreen").startsWith(server.getUrl() + "/image.jpg"));

		int reports = server.getCalls("notifyAdmin").size();
		// The subject arrives unchanged, and the body ends with the text and contains the device
		// id.
		RPC.sendReport("Order stuck", "order " + id + " waits");
		waitFor("the report", () -> server.getCalls("notifyAdmin").size() > reports);
		Object[] report = server.getCalls("notifyAdmin").get(reports);
		assertEquals("Order stuck", report[0]);
		assertTrue(((String) report[1]).endsWith("order " + id + " waits"));
		assertTrue(((String) report[1]).contains(DeviceManager.getDeviceId()));
	}

	@Test
	public void theRatingIsOfferedOnlyForAnUnratedOrderOfThisVersionPaidAWeekAgo() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each order misses one condition: paid only six days ago, made by the previous version,
		// already rated 5, or never paid. So no dialog is shown.
		assertFalse(RatingDialogManager.computeAndShowDialog(activity, Arrays.asList(
				order(6 * DAY, Config.VERSION, null), order(8 * DAY, Config.VERSION - 1, null),
				order(8 * DAY, Config.VERSION, 5), order(-1, Config.VERSION, null))));
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** An order paid that long ago (never when negative), of that app version, with that rating. */
	private static PrintOrderMulti order(long paidAgo, int version, Integer rating) {
		// Ids differ by their arguments. For example, six days, the current version and no rating
		// give "order518400000", then the version, then "null".
		PrintOrderMulti order = new PrintOrderMulti(COUNTRY.US, "ANDROID", Quarera.getAppPackageName(), "order" + paidAgo + version + rating);
		// A negative age leaves the order unpaid.
		order.setDatePaid(paidAgo < 0 ? null : new Date(System.currentTimeMillis() - paidAgo));
		order.setAppVersionCode(version);
		order.setRating(rating);
		return order;
	}
}
