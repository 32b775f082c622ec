/*
 * Tests the A/B feature thresholds and the analytics and attribution calls. The first test, whose
 * name sorts first, fetches the thresholds from the test server and checks the copy serialized to
 * the "abfeatures" file. It recomputes the device's place to predict AbTestManager.isA, then
 * checks an order's revenue in Adjust, Answers and the Analytics tracker, and a deep link's
 * attribution sent to the server. The second test sets thresholds directly and shows that a
 * variant, once decided, is kept. The checks read the lists of events that those SDK classes
 * record.
 */
package com.quarera.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.analytics.Tracker;
import com.quarera.android.AppTest;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.service.Services;
import com.quarera.common.datamodel.PrintOrderMulti;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The A/B thresholds come from the stand-in and decide AbTestManager.isA; analytics,
 * revenue and attribution calls reach the SDK stand-ins and the server.
 */
// the app keeps state in statics: the test that starts the app runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class AbTestManagerTest extends AppTest {

	/**
	 * True when any recorded hit carries both key/value pairs. The list is read under its own lock
	 * so it is not walked while hits are added.
	 */
	private static boolean hit(String key, String value, String key2, String value2) {
		synchronized (Tracker.sentHits) {
			return Tracker.sentHits.stream().anyMatch(hit -> value.equals(hit.get(key)) && value2.equals(hit.get(key2)));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void thresholdsAnalyticsAndAttributionReachTheirStandIns() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		waitFor("the user of this device from the server", () -> !Users.getUser().isGuest());

		// the first screen asks for the thresholds once a day; they are kept for the next start
		SharedPreferencesManager.setLongProperty("lastABFeaturesUpdate", 0);
		// Zeroing the last update date forces a fetch. Forgetting the cached RPC answers makes
		// that fetch reach the server, where it is counted.
		Services.forgetRpcAnswers();
		// The count before, so only a new call satisfies the wait.
		int asked = server.getCalls("getABFeatures").size();
		Flavor.updateAbTests();
		waitFor("the thresholds kept", () -> server.getCalls("getABFeatures").size() > asked
				&& SharedPreferencesManager.getLongProperty("lastABFeaturesUpdate") > 0);
		Map<String, Double> kept;
		// The thresholds kept for the next start: a Java-serialized map from feature key to
		// threshold, which must equal the server's.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "abfeatures")))) {
			kept = (Map<String, Double>) in.readObject();
		}
		assertEquals(server.getService().getABFeatures(), kept);
		// Zero lets isA decide the variant again from the threshold, as the second test shows.
		SharedPreferencesManager.setLongProperty(AbTestManager.AB_UPDATE_KEY, 0);
		// The device's place in [0, 1]: the absolute hash of device id plus key, over
		// Integer.MAX_VALUE. A hash of -1073741823 gives about 0.5, which is A when the threshold
		// is at least 0.5.
		double place = Math.abs((DeviceManager.getDeviceId() + AbTestManager.AB_UPDATE_KEY).hashCode()) / (double) Integer.MAX_VALUE;
		boolean a = AbTestManager.isA(AbTestManager.AB_UPDATE_KEY);
		assertEquals(place <= kept.get(AbTestManager.AB_UPDATE_KEY), a);
		// The variant is sent as an analytics event with the test key's category and "A" or "B" as
		// action.
		waitFor("the variant in analytics", () -> hit("&ec", "ABTest_android_update_app_", "&ea", a ? "A" : "B"));

		// a placed order's revenue: Adjust, Answers and Google Analytics' purchase
		PrintOrderMulti order = Services.placeOrder(server.getUrl(), 1, "w1001", 2);
		int events = Adjust.trackedEvents.size(), purchases = Answers.loggedEvents.size();
		Analytics.trackOrderPosted(order);
		waitFor("the purchase hit", () -> hit("&pa", "purchase", "&ti", order.getId()));
		waitFor("the order event", () -> hit("&ec", "order_placed", "store_id", "w1001"));
		assertEquals(events + 1, Adjust.trackedEvents.size());
		assertEquals(purchases + 1, Answers.loggedEvents.size());
		// The Adjust event shows the event token, the order total computed by Flavor, and the
		// currency.
		assertEquals("YOUR_ADJUST_EVENT_TOKEN " + Flavor.getOrderTotal(order) + " USD", Adjust.trackedEvents.get(events).toString());

		// a link carrying Adjust's tracker: its attribution is reported to the server
		int reports = server.getCalls("reportAdjustTracking").size();
		// A tracker unique to this run, so an older report cannot match.
		String tracker = "tr" + System.nanoTime();
		AdjustManager.handleDeepLinking(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open?adjust_tracker=" + tracker + "&adjust_campaign=spring")));
		waitFor("the attribution reported", () -> server.getCalls("reportAdjustTracking").size() > reports);
		Map<String, String> attribution = (Map<String, String>) server.getCalls("reportAdjustTracking").get(reports)[0];
		assertEquals(tracker, attribution.get("trackerToken"));
		assertEquals("spring", attribution.get("campaign"));
		// The tracker is also kept in preferences.
		waitFor("the tracker kept", () -> tracker.equals(SharedPreferencesManager.getStringProperty("adjust_tracker")));
	}

	@Test
	public void variantIsDecidedOnceByTheThreshold() throws Exception {
		// Threshold 1.0 puts every place at or below it, so the first key is A. Threshold 0.0
		// gives B for the second.
		Map<String, Double> thresholds = new HashMap<String, Double>();
		thresholds.put(AbTestManager.AB_GAME_CHANGING_GALLERY, 1.0);
		thresholds.put(AbTestManager.AB_5x7_DEFAULT, 0.0);
		AbTestManager.setABFeaturesMap(thresholds);
		SharedPreferencesManager.setLongProperty(AbTestManager.AB_GAME_CHANGING_GALLERY, 0);
		SharedPreferencesManager.setLongProperty(AbTestManager.AB_5x7_DEFAULT, 0);
		assertTrue(AbTestManager.isA(AbTestManager.AB_GAME_CHANGING_GALLERY));
		assertFalse(AbTestManager.isA(AbTestManager.AB_5x7_DEFAULT));

		// Swapping the thresholds changes neither result, because each key's first decision is
		// stored and reused. B is stored as -1.
		thresholds.put(AbTestManager.AB_GAME_CHANGING_GALLERY, 0.0);
		thresholds.put(AbTestManager.AB_5x7_DEFAULT, 1.0);
		AbTestManager.setABFeaturesMap(thresholds);
		assertTrue(AbTestManager.isA(AbTestManager.AB_GAME_CHANGING_GALLERY));
		assertFalse(AbTestManager.isA(AbTestManager.AB_5x7_DEFAULT));
		assertEquals(-1, SharedPreferencesManager.getLongProperty(AbTestManager.AB_5x7_DEFAULT));
	}
}
