/*
 * Drives AlarmBroadcastReceiver against the test server through Robolectric's alarm and
 * notification shadows. For the order tests, placedAndKnown() places and fetches an order, then
 * sets the status check. alarm() finds the scheduled PendingIntent by its action, the test fires
 * it, runs the started services with Services.runStarted(), and reads the notifications shown. The
 * daily check is sent as a direct broadcast instead, after fake device photos and a last-check
 * time are stored.
 */
package com.quarera.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.quarera.android.AppTest;
import com.quarera.android.DeviceMediaStore;
import com.quarera.android.Quarera;
import com.quarera.android.card.CardFlow;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.service.Services;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.Users;
import com.quarera.android.ui.OrderDetailActivity_;
import com.quarera.android.ui.SplashScreen;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.ORDER_STATUS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The alarms. The order status check set at checkout reads the server's status and raises
 * the order notification, whose tap opens the main screen on the order's detail; the check repeats while nothing
 * changes; the daily check raises the new-photos notification, whose tap opens the screen its
 * intent names.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmBroadcastReceiverTest extends AppTest {

	/**
	 * The application's notification manager and alarm shadow, looked up again before each test.
	 */
	private NotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void appInTheBackground() throws Exception {
		// Each test starts once the application is ready and the server has given this device a
		// non-guest user.
		waitFor("the user of this device from the server", () -> Quarera.isApplicationReady() && !Users.getUser().isGuest());
		// the notifications of earlier tests are gone with their notification manager
		SharedPreferencesManager.setStringProperty("currentlyDisplayedNotification", null);
		// A 0 last-notification time means no wait left by an earlier notification holds back the
		// next one.
		SharedPreferencesManager.setLongProperty("lastNotification", 0L);
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void theStatusCheckFindsTheOrderReadyAndItsNotificationOpensItsDetail() throws Exception {
		PrintOrderMulti order = placedAndKnown();
		server.setOrderStatus(order.getId(), ORDER_STATUS.ready_for_pickup);

		// The check set by placedAndKnown carries the order id and is due about an hour from now,
		// within a minute.
		ScheduledAlarm check = alarm(AlarmBroadcastReceiver.ACTION_ORDER_STATUS_CHECK);
		assertEquals(order.getId(), shadowOf(check.operation).getSavedIntent().getStringExtra(AlarmBroadcastReceiver.EXTRA_ORDER_ID));
		assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, check.getTriggerAtMs(), 60000);
		alarms.fireAlarm(check);
		// The comparison makes every poll also run the services started so far.
		waitFor("the order notification", () -> Services.runStarted() >= 0 && shadowOf(notifications).size() == 1);

		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Order status update", shadowOf(notification).getContentTitle().toString());
		assertEquals("Your order is ready!", shadowOf(notification).getContentText().toString());
		// The order held by Orders now has the server's status.
		assertEquals(ORDER_STATUS.ready_for_pickup, Orders.getOrders().get(Orders.getOrders().indexOf(order)).getStatus());
		// ready: the checks stop
		assertFalse(SharedPreferencesManager.getBooleanProperty("is_order_status_check_alarm_set"));
		assertNull(alarm(AlarmBroadcastReceiver.ACTION_ORDER_STATUS_CHECK));

		notification.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The tap starts CardSelectionActivity_ with the notification kind and the order id as
		// extras.
		assertEquals(CardSelectionActivity_.class.getName(), opened.getComponent().getClassName());
		assertEquals("order_ready", opened.getStringExtra("notification"));
		assertEquals(order.getId(), opened.getStringExtra("print_order_id"));
		// the main screen opens that order's detail
		CardSelectionActivity_ main = Robolectric.buildActivity(CardSelectionActivity_.class, opened).setup().get();
		// Built from the tap's intent, the main screen goes on to the order detail for that same
		// order id.
		assertEquals(order.getId(), CardFlow.next(main, OrderDetailActivity_.class).getIntent().getStringExtra(OrderDetailActivity_.PRINT_ORDER_MULTI_ID_EXTRA));
	}

	@Test
	public void theStatusCheckRepeatsEveryHalfHourFiveTimesAtMostAndTheCancelledOrderIsNotified() throws Exception {
		PrintOrderMulti order = placedAndKnown();
		// After each of the five firings exactly one service runs; the first four reschedule about
		// half an hour ahead, and the fifth leaves no check set.
		for (int check = 1; check <= 5; check++) {
			alarms.fireAlarm(alarm(AlarmBroadcastReceiver.ACTION_ORDER_STATUS_CHECK));
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(1, Services.runStarted());
			ScheduledAlarm next = alarm(AlarmBroadcastReceiver.ACTION_ORDER_STATUS_CHECK);
			if (check < 5) {
				assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, next.getTriggerAtMs(), 60000);
			} else {
				assertNull(next);
			}
		}
		// The status never changed, so none of the five checks raised a notification.
		assertEquals(0, shadowOf(notifications).size());

		// a status change arriving by push: failed_permanently gives the cancelled notification
		server.setOrderStatus(order.getId(), ORDER_STATUS.failed_permanently);
		Services.forgetRpcAnswers();
		Orders.refreshOrder(order.getId(), true);
		Services.runStarted();
		// failed_permanently is shown with the cancelled-order text.
		assertEquals("Your order has been canceled", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
	}

	@Test
	public void theDailyCheckShowsTheNewPhotosAndItsTapOpensThePhotoHome() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		for (int i = 1; i <= 3; i++) {
			// Three 640x480 camera photos with ids 8001 to 8003, taken one, two and three hours
			// ago, in different colours.
			media.addPhoto(8000 + i, "Camera", "IMG_" + (8000 + i) + ".jpg", 640, 480, Color.rgb(40 * i, 80, 120), System.currentTimeMillis() - i * 3600000L);
		}
		// The last check is stored as twelve hours ago, earlier than all three photos.
		SharedPreferencesManager.setLongProperty("lastNewPhotosCheck", System.currentTimeMillis() - 12 * 3600000L);
		// The daily check is sent straight to the receiver by class rather than fired from an
		// alarm.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AlarmBroadcastReceiver.ACTION_DAILY_CHECK)
				.setClass(RuntimeEnvironment.getApplication(), AlarmBroadcastReceiver.class));
		waitFor("the new photos notification", () -> Services.runStarted() >= 0 && shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(Quarera.getAppContext().getString(com.quarera.cardprint.R.string.notification_new_photos_daily_title),
				shadowOf(notification).getContentTitle().toString());
		// The check stores its own run time as the new last-check time.
		assertTrue(SharedPreferencesManager.getLongProperty("lastNewPhotosCheck") > System.currentTimeMillis() - 60000);

		notification.contentIntent.send();
		// Idling the main looper lets the tap's work finish before the started activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(SplashScreen.class.getName(), opened.getComponent().getClassName());
		assertEquals("print_day", opened.getStringExtra("notificationType"));
		// Opening the notification clears the record of the displayed notification.
		assertNull(SharedPreferencesManager.getStringProperty("currentlyDisplayedNotification"));
	}

	/**
	 * An order placed on the server that the app knows (its main screen fetched it, then went to
	 * the background), with the status check set as the checkout sets it.
	 */
	private PrintOrderMulti placedAndKnown() throws Exception {
		PrintOrderMulti order = Services.placeOrder(server.getUrl(), 0, "w1001", 1);
		Services.forgetRpcAnswers();
		Robolectric.buildActivity(CardSelectionActivity_.class).setup().pause().stop();
		waitFor("the order fetched", () -> Orders.getOrders().contains(order));
		// The value stored under order_status_check_alarm_occ is reset to 0 before the check is
		// set, so nothing left by an earlier test carries over into the five-check limit.
		SharedPreferencesManager.setLongProperty("order_status_check_alarm_occ", 0L);
		AlarmBroadcastReceiver.initNextOrderStatusCheck(true, order.getId());
		return order;
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent wraps an intent with that action, or
	 * null when none is set; the tests use the null to see that a check was cancelled.
	 */
	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}
}
