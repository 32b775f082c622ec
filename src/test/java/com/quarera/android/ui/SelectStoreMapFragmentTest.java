/*
 * Drives one card order from a photo on the simulated device through the store map to checkout,
 * under Robolectric. installPlayServices runs first, so the package checks of the Play services
 * library find both packages installed. The test then waits for the cart and the seven store
 * markers and searches a place. It finds the marker of store w1001 among the displayed markers,
 * taps it through tap, and follows the panel's address and the bottom bar into checkout. Cart's
 * selected store is the state that the map tap and the checkout screen share.
 */
package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quarera.android.AppTest;
import com.quarera.android.card.CardFlow;
import com.quarera.android.card.activities.CardCheckoutActivity_;
import com.quarera.android.card.activities.CardCreationActivity_;
import com.quarera.android.tools.Cart;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * On a device with Play services: the store screen opens on the map page, whose markers
 * are the stand-in's stores; a tapped marker is the store chosen, shown in the panel below.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectStoreMapFragmentTest extends AppTest {

	@Test
	public void theStoreTappedOnTheMapIsShownAndGoesToCheckout() throws Exception {
		// This must come before the store activity is built, because the map page looks for Play
		// services while it is being set up.
		installPlayServices();
		CardFlow flow = new CardFlow();
		// Gives the simulated device one 1000 by 750 photo, which pickPhoto then puts in the
		// card's first photo slot.
		flow.takePhoto("IMG_0003.jpg", 1000, 750, 0xff339966);
		CardCreationActivity_ creation = flow.tapCard(flow.launch(), 0);
		flow.pickPhoto(creation, 0);
		CardFlow.type(creation.mTextCard, "Hi");
		shadowOf(creation).clickMenuItem(R.id.next);
		// The store screen is built from the intent that the Next menu item started, so it
		// receives the card flow's extras.
		ActivityController<SelectStoreActivity_> controller = Robolectric.buildActivity(SelectStoreActivity_.class, shadowOf(creation).getNextStartedActivity());
		useAppClassLoader(controller.get());
		SelectStoreActivity_ stores = controller.setup().get();
		// FragmentPagerAdapter tags each fragment as android:switcher:<pager id>:<position>, so
		// position 0 finds the map page.
		SelectStoreMapFragment page = (SelectStoreMapFragment) stores.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// The page is the annotation-generated subclass, so its injected views and methods are in
		// place.
		assertTrue(page instanceof SelectStoreMapFragment_);
		// Both conditions arrive asynchronously, so the wait ends only when the cart holds the
		// card and the map holds all seven markers.
		flow.waitFor("the card in the cart, the stores on the map", () -> Cart.getNbSelected() == 1 && page.getMap() != null && page.getMap().getMarkers().size() == 7);

		flow.search(stores, "times sq");
		// The last getPrintStores3 call recorded by the server is the one the search made; its
		// first argument, the latitude, is checked to within 1e-6.
		Object[] call = server.getCalls("getPrintStores3").get(server.getCalls("getPrintStores3").size() - 1);
		assertEquals(40.7580, (Double) call[0], 1e-6);
		GoogleMap map = page.getMap();
		Marker timesSquare = null;
		// Cluster markers are skipped before the cast to PrintStore. If w1001 is not displayed on
		// its own, timesSquare stays null and the next assertion throws.
		for (Marker marker : map.getDisplayedMarkers()) {
			if (!marker.isCluster() && ((PrintStore) marker.getData()).getId().equals("w1001")) {
				timesSquare = marker;
			}
		}
		// the camera on the place found: a few streets around it
		LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
		// The visible span must be under 0.05 degrees of latitude, which is about 5.5 km.
		assertTrue(shown.contains(timesSquare.getPosition()) && shown.northeast.latitude - shown.southwest.latitude < 0.05);

		// The screen point comes from the map's own projection, so the tap lands on the marker
		// wherever the camera settled.
		tap(page.getView().findViewById(R.id.map_fragment_container), map.getProjection().toScreenLocation(timesSquare.getPosition()));
		View panel = page.getView().findViewById(R.id.store_view);
		TextView address = (TextView) panel.findViewById(R.id.store_detail_address);
		// The panel is filled after the tap is handled, hence the wait for the address instead of
		// an immediate check.
		flow.waitFor("the store in the panel", () -> address.getText().toString().equals("1471 Broadway"));
		assertTrue(panel.isShown());

		stores.findViewById(R.id.bottom_bar_view).performClick();
		CardCheckoutActivity_ checkout = CardFlow.next(stores, CardCheckoutActivity_.class);
		// Cart.selectedStore is static, so the store chosen on the map is still there for the
		// checkout activity.
		assertEquals("w1001", Cart.selectedStore.getId());
		assertEquals("Walgreens Times Square", ((TextView) checkout.findViewById(R.id.store_name)).getText().toString());
	}

	/** A tap just above the point, where the marker's pin is drawn. */
	private static void tap(View map, Point at) {
		// Both events share the same down time, and the up event is stamped 50 ms later, so the
		// pair reads as one short tap.
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 4, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 4, 0));
	}

	/**
	 * Play services and the Play Store installed as play-services-basement checks them: signed
	 * with the first Google certificate it lists, at the version the app's manifest asks for.
	 */
	private static void installPlayServices() throws Exception {
		// Reads the first entry of the Play services library's static certificate list by
		// reflection, so the installed packages carry exactly the bytes that the library compares
		// signatures against.
		Field genuine = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
		genuine.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		Signature google = new Signature((byte[]) bytes.invoke(((Object[]) genuine.get(null))[0]));
		Application app = RuntimeEnvironment.getApplication();
		for (String name : new String[] { "com.google.android.gms", "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			// The version code is read from the google_play_services_version resource, so the
			// minimum-version check passes.
			info.versionCode = app.getResources().getInteger(R.integer.google_play_services_version);
			info.signatures = new Signature[] { google };
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			// Both packages get the same signature and version, because the library checks each of
			// them.
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}
}
