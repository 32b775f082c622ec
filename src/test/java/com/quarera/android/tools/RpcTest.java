/*
 * Tests the RPC proxy from RPC.getRpcService() against the test server in AppTest's server field.
 * It covers user creation per device, store lists sorted by distance, coupons, and placing an
 * order and reading back its status. It then checks the proxy's own rules for guests, expired
 * sessions, rethrown errors and version offers. Before each test it waits for a non-guest device
 * user, because authenticated calls need that user's session. The server records calls by method
 * name, so the guest and expired-session tests count them to prove whether a request went out.
 * Tests that change the server URL, the current user or the advertised version restore them in
 * finally blocks.
 */
package com.quarera.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.AppTest;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.cardprint.R;
import com.quarera.common.UserInputException;
import com.quarera.common.datamodel.AndroidDevice;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.datamodel.User;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.interfaces.RpcService;
import com.quarera.common.tool.ToolAndroid;
import com.quarera.conf.Config;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's server calls, through the app's own RPC proxy, against the stand-in server; then the
 * rules of the RPC layer: the guest gate, the expired session, the errors that reach the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcTest extends AppTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test fetches the proxy
	 * afresh.
	 */
	private final RpcService rpc = RPC.getRpcService();

	@Before
	public void deviceUser() throws Exception {
		// A guest user would be refused every authenticated call, so the tests wait until the
		// server's user is in place.
		waitFor("the user of this device from the server", () -> Quarera.isApplicationReady() && !Users.getUser().isGuest());
	}

	@Test
	public void aUserIsCreatedForADeviceAndFetchedAgainForIt() {
		// A random device id is new to the server, so the first call must create a user and the
		// second must return that same user. The second call also passes null where the first
		// passed an empty list.
		String deviceId = "rpc-" + UUID.randomUUID();
		User user = rpc.createOrFetchUser(new AndroidDevice(deviceId, Quarera.getAppPackageName(), Collections.<String>emptyList()));

		assertFalse(user.isGuest());
		assertFalse(user.getJSESSIONIDs().isEmpty());
		assertEquals(user.getId(), server.getService().getUserForDevice(deviceId).getId());
		assertEquals(user.getId(), rpc.createOrFetchUser(new AndroidDevice(deviceId, Quarera.getAppPackageName(), null)).getId());
		// A user for another device is not the app's current user.
		assertNotEquals(user.getId(), Users.getUser().getId());
	}

	@Test
	public void storesComeBackNearestFirst() {
		// Brooklyn Heights: the Brooklyn store first, then Wall Street, then midtown, Chicago, San Francisco last
		List<PrintStore> stores = rpc.getPrintStores3(40.6950, -73.9950, Collections.<String>emptyList());

		// Only the first two and the last store are pinned; the loop checks the order of all the
		// rest.
		assertEquals(7, stores.size());
		assertEquals("w1003", stores.get(0).getId());
		assertEquals("d2002", stores.get(1).getId());
		assertEquals("w1005", stores.get(6).getId());
		// Each store is compared with the one before it; the <= lets stores at equal distance pass
		// in either order.
		for (int i = 1; i < stores.size(); i++) {
			assertTrue(stores.get(i - 1).getDistance() <= stores.get(i).getDistance());
		}
	}

	@Test
	public void aValidCouponGivesItsDiscountAndAnUnknownOneIsRefused() {
		// Two of the default US product.
		Map<String, Number> quantities = Collections.<String, Number>singletonMap(product().getId(), 2);

		// Index 0 holds the discount (20), index 1 the server's code for the coupon and index 2 a
		// message. The lowercase input is accepted.
		Object[] valid = rpc.applyPrintCoupon4("welcome20", quantities);
		assertEquals(20, valid[0]);
		assertEquals("WAG-WELCOME20", valid[1]);

		Object[] unknown = rpc.applyPrintCoupon4("NO-SUCH-CODE", quantities);
		assertEquals(0, unknown[0]);
		assertTrue(String.valueOf(unknown[2]).contains("NO-SUCH-CODE"));
	}

	@Test
	public void anOrderPlacedComesBackFromGetOrdersWithItsCurrentStatus() {
		// Appending nanoTime to the device id gives an order id not used by earlier runs.
		PrintOrderMulti order = new PrintOrderMulti(COUNTRY.US, "ANDROID", Quarera.getAppPackageName(),
				DeviceManager.getDeviceId() + "_" + System.nanoTime());
		// The print's URL points at the test server.
		order.addPrintItemNewSize(Photo.createPhoto("file:///card.jpg"), product(), 2).setUrl(server.getUrl() + "/photo/card.jpg?w=1800&h=1200");
		order.setStoreId("w1001");
		order.setRequestedCoupon("WELCOME20");

		PrintOrderMulti posted = rpc.orderPrint2(order);
		assertEquals(ORDER_STATUS.posted, posted.getStatus());
		assertEquals(Users.getUser().getId(), posted.getUserId());
		// WELCOME20 takes 20% off, so a total of 10.00 must come back discounted to 8.00; the 0.01
		// tolerance absorbs rounding.
		assertEquals(posted.getTotal() * 0.8, posted.getDiscountedTotal(), 0.01);

		// The status changes on the server alone, so getOrders has to report the server's current
		// value rather than the one returned at posting.
		server.setOrderStatus(order.getId(), ORDER_STATUS.ready_for_pickup);
		List<PrintOrderMulti> orders = rpc.getOrders(Collections.singletonList(order.getId()));
		assertEquals(1, orders.size());
		assertEquals(ORDER_STATUS.ready_for_pickup, orders.get(0).getStatus());
		assertEquals("w1001", orders.get(0).getStoreId());
	}

	/** getUploadInfo3 is @RethrowException: the server's refusal and a refused connection reach the caller as such. */
	@Test
	public void errorsOfARethrowExceptionMethodReachTheCallerAsTheirOwnTypes() throws Exception {
		String deviceId = DeviceManager.getDeviceId();
		// The server refuses the malformed hash as bad user input, and the proxy must throw
		// UserInputException itself rather than wrap it.
		assertThrows(UserInputException.class, () -> rpc.getUploadInfo3(deviceId, "not-an-md5", 10, "image/jpeg", false));

		int closedPort;
		// Port 0 takes a free port, and closing the socket at the end of the try block leaves
		// nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The test expects the next call to go to the address in this property, where the
		// connection is refused.
		System.setProperty("quarera.url", "http://127.0.0.1:" + closedPort);
		try {
			assertThrows(ConnectException.class, () -> rpc.getUploadInfo3(deviceId, "0123456789abcdef0123456789abcdef", 10, "image/jpeg", false));
		} finally {
			// Restored even after a failed assertion, so later tests reach the server again.
			System.setProperty("quarera.url", server.getUrl());
		}
	}

	@Test
	public void aGuestIsRefusedAuthentifiedCallsWithoutAServerCall() {
		List<String> ids = Collections.singletonList("guest-gate");
		// Baseline of recorded getOrders calls before the guest tries.
		int calls = server.getCalls("getOrders").size();
		User user = Users.getUser();
		User guest = new User(true);
		// A guest user carrying the guest id derived from this device.
		guest.setId(ToolAndroid.getGuestId(DeviceManager.createAndroidDevice()));
		Users.setCurrentUser(guest, false);
		try {
			// A null result with an unchanged call count shows that the proxy answered without
			// contacting the server.
			assertNull(rpc.getOrders(ids));
			assertEquals(calls, server.getCalls("getOrders").size());
		} finally {
			Users.setCurrentUser(user, false);
		}
		// With the real user back, the same call reaches the server exactly once and finds no such
		// order.
		assertTrue(rpc.getOrders(ids).isEmpty());
		assertEquals(calls + 1, server.getCalls("getOrders").size());
	}

	/** A SESSION_EXPIRED refusal fetches the device's user again and the call is retried with its session. */
	@Test
	public void anExpiredSessionFetchesAFreshUserAndRetries() {
		int fetches = server.getCalls("createOrFetchUser").size();
		// Overwrites the first session id in place with one the server does not know.
		Users.getUser().getJSESSIONIDs().set(0, "expired-session");

		// The call still succeeds: the extra createOrFetchUser call and the replaced session id
		// show it was retried under a freshly fetched user.
		assertTrue(rpc.getOrders(Collections.singletonList("no-such-order")).isEmpty());
		assertTrue(server.getCalls("createOrFetchUser").size() > fetches);
		assertNotEquals("expired-session", Users.getUser().getJSESSIONIDs().get(0));
	}

	/** The server's quarera-appCurrentVersionCode above the app's version offers the update on the current screen. */
	@Test
	public void aNewerVersionOnTheServerOffersTheUpdate() throws Exception {
		// An activity must be on screen to host the update dialog.
		Robolectric.buildActivity(CardSelectionActivity_.class, Flavor.getMainActivityIntent(RuntimeEnvironment.getApplication())).setup();
		// One above the app's own version, the smallest value that counts as newer.
		server.setAppCurrentVersionCode(Config.VERSION + 1);
		try {
			// A plain echo is enough to receive the server's version.
			rpc.echo("version check");
		} finally {
			// Reset in finally so that later responses offer no update.
			server.setAppCurrentVersionCode(null);
		}
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_it_now_description),
				((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
	}

	/**
	 * Default product for the US, the ANDROID platform and this app's package.
	 */
	private static PrintProduct product() {
		return PrintProduct.getDefault(COUNTRY.US, "ANDROID", Quarera.getAppPackageName());
	}
}
