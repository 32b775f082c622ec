/*
 * Sends GCM RECEIVE broadcasts built by push() and newPhotos(), then checks what the notification
 * manager shows once Services.runStarted() has run the service work. Each test starts with no
 * record of a displayed notification and no pending wait. The tests then check which notifications
 * are shown, replaced or dropped, and where a tap leads.
 */
package com.quarera.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.service.Services;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.Streams;
import com.quarera.android.tools.Users;
import com.quarera.android.ui.SplashScreen;
import com.quarera.common.datamodel.AndroidNotification;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.NOTIFICATION;
import com.quarera.common.enums.ORDER_STATUS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push (GCM's RECEIVE broadcast with the server's Streams-encoded payload in
 * "SERIALIZED") goes through GcmBroadcastReceiver to GCMService, which shows the notification it
 * carries; its tap opens the screen it names. Then the other payloads and the display rules.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest extends AppTest {

	/**
	 * The application's notification manager, read through its Robolectric shadow.
	 */
	private NotificationManager notifications;

	@Before
	public void appStarted() throws Exception {
		waitFor("the user of this device from the server", () -> Quarera.isApplicationReady() && !Users.getUser().isGuest());
		// Clears the displayed-notification record and the last-notification time left by earlier
		// tests, so the first push of each test is neither delayed nor outranked.
		SharedPreferencesManager.setStringProperty("currentlyDisplayedNotification", null);
		SharedPreferencesManager.setLongProperty("lastNotification", 0L);
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aPushedNotificationIsShownAndItsTapOpensTheScreenItNames() throws Exception {
		push(newPhotos(NOTIFICATION.print_week, SplashScreen.class.getName()));
		waitFor("the pushed notification", () -> Services.runStarted() >= 0 && shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// Title and text are the ones newPhotos puts in every payload.
		assertEquals("Your photos of the week", shadowOf(notification).getContentTitle().toString());
		assertEquals("Print them today", shadowOf(notification).getContentText().toString());

		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), opened.getComponent().getClassName());
		// notificationType comes from the payload's intent URI; the notification extra is added by
		// the app with the same type name.
		assertEquals("print_week", opened.getStringExtra("notificationType"));
		assertEquals("print_week", opened.getStringExtra("notification"));
	}

	@Test
	public void pushedNotificationsAreDroppedWhenTooFrequentLessImportantOrNotOpenable() throws Exception {
		// a screen this app does not have
		push(newPhotos(NOTIFICATION.print_week, "com.quarera.android.ui.NoSuchActivity"));
		Services.runStarted();
		// A push naming an unknown activity shows nothing.
		assertEquals(0, shadowOf(notifications).size());

		push(newPhotos(NOTIFICATION.print_week, SplashScreen.class.getName()));
		Services.runStarted();
		assertEquals(1, shadowOf(notifications).size());
		// print_day waits a day after any shown notification
		push(newPhotos(NOTIFICATION.print_day, SplashScreen.class.getName()));
		Services.runStarted();
		assertEquals(1, shadowOf(notifications).size());
		// print_day (priority 10) does not replace print_week (100) even when the wait is over
		SharedPreferencesManager.setLongProperty("lastNotification", 0L);
		push(newPhotos(NOTIFICATION.print_day, SplashScreen.class.getName()));
		Services.runStarted();
		// Notifications are posted with the hash code of their type's name as id, so the active
		// one is still print_week's.
		assertEquals(NOTIFICATION.print_week.name().hashCode(), shadowOf(notifications).getActiveNotifications()[0].getId());
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void anOrderUpdatePushNotifiesTheCancelledOrderWhichAPhotoNotificationDoesNotClear() throws Exception {
		PrintOrderMulti order = Services.placeOrder(server.getUrl(), 0, "w1001", 1);
		Services.forgetRpcAnswers();
		Robolectric.buildActivity(CardSelectionActivity_.class).setup().pause().stop();
		waitFor("the order fetched", () -> Orders.getOrders().contains(order));
		server.setOrderStatus(order.getId(), ORDER_STATUS.failed_permanently);

		// An order update is a plain string payload: order_update_ followed by the order id.
		push("order_update_" + order.getId());
		Services.runStarted();
		// The local copy of the order now holds the server's new status.
		assertEquals(ORDER_STATUS.failed_permanently, Orders.getOrders().get(Orders.getOrders().indexOf(order)).getStatus());
		// The cancelled order's notification is posted under the id of order_canceled.
		Notification cancelled = shadowOf(notifications).getNotification(NOTIFICATION.order_canceled.name().hashCode());
		assertEquals("Your order has been canceled", shadowOf(cancelled).getContentText().toString());

		// photo notifications come beside it; a more important one replaces the one shown
		push(newPhotos(NOTIFICATION.print_week, SplashScreen.class.getName()));
		Services.runStarted();
		SharedPreferencesManager.setLongProperty("lastNotification", 0L);
		push(newPhotos(NOTIFICATION.print_selection, SplashScreen.class.getName()));
		Services.runStarted();
		// Two are shown: the same cancelled-order notification object and one photo notification,
		// which is no longer print_week's.
		assertEquals(2, shadowOf(notifications).size());
		assertEquals(cancelled, shadowOf(notifications).getNotification(NOTIFICATION.order_canceled.name().hashCode()));
		assertNull(shadowOf(notifications).getNotification(NOTIFICATION.print_week.name().hashCode()));

		// a payload that is not the server's encoding does nothing
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("SERIALIZED", "not a payload"));
		shadowOf(Looper.getMainLooper()).idle();
		Services.runStarted();
		// Still two: nothing was added or removed.
		assertEquals(2, shadowOf(notifications).size());
	}

	/** A new-photos notification as the server sends it, opening that activity of this app. */
	private static AndroidNotification newPhotos(NOTIFICATION type, String activity) {
		// The id is the type plus the nano time, so no two built notifications share one. The
		// intent URI in Intent.toUri form names a component in this package and a string extra
		// notificationType holding the type. Title and text are the same for every type.
		AndroidNotification notification = new AndroidNotification(type + "_" + System.nanoTime(), DeviceManager.getDeviceId(), type,
				"intent:#Intent;component=" + Quarera.getAppContext().getPackageName() + "/" + activity + ";S.notificationType=" + type + ";end",
				"Your photos of the week", "Print them today");
		return notification;
	}

	/** What GCM delivers: the RECEIVE broadcast with the Streams-encoded payload. */
	private static void push(Object payload) {
		// The payload goes into the SERIALIZED extra as Streams encodes it, and the package name
		// is added as the intent's category.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(Quarera.getAppContext().getPackageName()).putExtra("SERIALIZED", Streams.encode(payload)));
		// Idling the main looper delivers the broadcast to the receiver; callers then call
		// Services.runStarted() to run the service work it started.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
