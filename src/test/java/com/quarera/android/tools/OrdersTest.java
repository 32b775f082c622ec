/*
 * Tests how Orders.updateCachedOrder reacts when a fresh copy of an order arrives. A notification
 * shows up as a NotificationService start, read from the services Robolectric records as started.
 * The follow-up alarm is read from the shadow AlarmManager. The order detail activity for order-B
 * is built, and later paused, to show that a notification is held back while that order is on
 * screen.
 */
package com.quarera.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.receiver.AlarmBroadcastReceiver;
import com.quarera.android.service.NotificationService;
import com.quarera.android.ui.OrderDetailActivity_;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.enums.ORDER_STATUS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The status changes the app reacts to when a fresh copy of a known order arrives: ready and
 * cancelled are notified unless that order's detail is on screen, paid sets the follow-up alarm,
 * and nothing happens for the same status again or for an order seen the first time.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends AppTest {

	@Test
	public void aChangedStatusIsNotifiedUnlessTheOrderIsOnScreen() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		// The first copy of each order is only cached and starts no service.
		Orders.updateCachedOrder(copy("order-A", ORDER_STATUS.posted));
		Orders.updateCachedOrder(copy("order-B", ORDER_STATUS.received));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Set beforehand so the test can see that ready_for_pickup clears it.
		SharedPreferencesManager.setBooleanProperty("is_order_status_check_alarm_set", true);
		Orders.updateCachedOrder(copy("order-A", ORDER_STATUS.ready_for_pickup));
		assertNotification("order_ready", "order-A");
		assertFalse(SharedPreferencesManager.getBooleanProperty("is_order_status_check_alarm_set"));
		// The same status again starts nothing.
		Orders.updateCachedOrder(copy("order-A", ORDER_STATUS.ready_for_pickup));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// B's detail on screen shows the change itself; once it is in the background, B is notified
		ActivityController<OrderDetailActivity_> detail = Robolectric.buildActivity(OrderDetailActivity_.class,
				OrderDetailActivity_.intent(Quarera.getAppContext()).printOrderMultiId("order-B").get()).setup();
		// While B's detail is resumed, its cancellation starts no service.
		Orders.updateCachedOrder(copy("order-B", ORDER_STATUS.failed_permanently));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		detail.pause();
		// After the pause, failed alone notifies nothing; the failed_permanently that follows
		// gives a single order_canceled.
		Orders.updateCachedOrder(copy("order-B", ORDER_STATUS.failed));
		Orders.updateCachedOrder(copy("order-B", ORDER_STATUS.failed_permanently));
		assertNotification("order_canceled", "order-B");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) Quarera.getAppContext().getSystemService(Context.ALARM_SERVICE));
		int before = alarms.getScheduledAlarms().size();
		Orders.updateCachedOrder(copy("order-A", ORDER_STATUS.paid));
		assertEquals(before + 1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm paid = alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1);
		assertEquals(AlarmBroadcastReceiver.ACTION_ORDER_PAID, shadowOf(paid.operation).getSavedIntent().getAction());
		// The alarm is due about two hours from now, within a one-minute tolerance.
		assertEquals(System.currentTimeMillis() + 2 * AlarmManager.INTERVAL_HOUR, paid.getTriggerAtMs(), 60000);
		// The cached copy, found by an equal copy, now holds paid.
		assertEquals(ORDER_STATUS.paid, Orders.getOrders().get(Orders.getOrders().indexOf(copy("order-A", ORDER_STATUS.paid))).getStatus());
	}

	/**
	 * Takes the next started service and checks that it is NotificationService with this type and
	 * order id, and that no other service was started.
	 */
	private static void assertNotification(String type, String orderId) {
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		assertEquals(type, service.getStringExtra(NotificationService.BUNDLE_TYPE_KEY));
		assertEquals(orderId, service.getStringExtra(NotificationService.BUNDLE_ORDER_ID));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** The server's copy of an order in that status. */
	private static PrintOrderMulti copy(String id, ORDER_STATUS status) {
		// Only the id and status are set, which is all the reactions above look at.
		PrintOrderMulti order = new PrintOrderMulti(COUNTRY.US, "ANDROID", Quarera.getAppPackageName(), id);
		order.setStatus(status);
		return order;
	}
}
