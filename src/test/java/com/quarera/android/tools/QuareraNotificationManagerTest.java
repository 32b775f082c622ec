/*
 * Tests the app's order notifications under Robolectric and reads each one back from the shadowed
 * NotificationManager, using the hash code of its type's name as the id. Setup waits until the
 * application is ready, then caches the system NotificationManager. The first test posts status
 * notifications through the notification service and checks their texts, the auto-cancel bit and
 * the activity and order each tap opens. It then steps the unpaid-order reminder through several
 * days and turns the print notification preference off. The second test runs NotificationService
 * directly with an order_paid intent, first before and then after the order is rated.
 */
package com.quarera.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.service.NotificationService;
import com.quarera.android.service.Services;
import com.quarera.common.enums.NOTIFICATION;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The order notifications: the text each type gets, the reminder of each day an order waits,
 * and every notification's tap still opening the main screen once others came after it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuareraNotificationManagerTest extends AppTest {

	/**
	 * The system notification service; its shadow returns what was last posted under a given id.
	 */
	private NotificationManager notifications;

	@Before
	public void appStarted() throws Exception {
		// Each test starts only once Quarera reports the application ready.
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void eachOrderNotificationHasItsTextAndEachTapOpensTheMainScreen() throws Exception {
		// Two different types give two different ids, so both notifications stay posted side by
		// side.
		Orders.launchNotificationService(Quarera.getAppContext(), NOTIFICATION.order_ready.name(), "order-A");
		Orders.launchNotificationService(Quarera.getAppContext(), NOTIFICATION.order_canceled.name(), "order-B");
		// One started service per launch above, so two in all.
		assertEquals(2, Services.runStarted());
		Notification ready = shadowOf(notifications).getNotification(NOTIFICATION.order_ready.name().hashCode());
		Notification canceled = shadowOf(notifications).getNotification(NOTIFICATION.order_canceled.name().hashCode());
		assertEquals("Your order is ready!", shadowOf(ready).getContentText().toString());
		assertEquals("Your order has been canceled", shadowOf(canceled).getContentText().toString());
		// The mask keeps only the auto-cancel bit, so the result equals the flag only when that
		// bit is set.
		assertEquals(Notification.FLAG_AUTO_CANCEL, ready.flags & Notification.FLAG_AUTO_CANCEL);

		// the first one's tap still works after the second came, and opens its own order
		Notification[] shown = { ready, canceled };
		String[] orderIds = { "order-A", "order-B" };
		// The intents are sent in posting order: if the second post had overwritten the first
		// one's intent, the first send would open order-B instead of order-A.
		for (int i = 0; i < shown.length; i++) {
			shown[i].contentIntent.send();
			// Each call takes the next recorded activity start, which pairs every send with one
			// started intent.
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(CardSelectionActivity_.class.getName(), opened.getComponent().getClassName());
			assertEquals(orderIds[i], opened.getStringExtra(QuareraNotificationManager.INTENT_KEY_PRINT_ORDER_ID));
		}

		// Arguments are order id, day index and print count: day 1 with 3 prints gives the plural
		// title, day 1 with 1 print the singular, day 5 the "2 days left" title and day 8 the
		// "didn't collect" one.
		QuareraNotificationManager.createOrderNotPaidNotification("order-C", 1, 3);
		assertEquals("Your 3 prints are still warm", title(NOTIFICATION.order_not_paid));
		QuareraNotificationManager.createOrderNotPaidNotification("order-C", 1, 1);
		assertEquals("Your print is still warm", title(NOTIFICATION.order_not_paid));
		QuareraNotificationManager.createOrderNotPaidNotification("order-C", 5, 3);
		assertEquals("2 days left to get your prints", title(NOTIFICATION.order_not_paid));
		QuareraNotificationManager.createOrderNotPaidNotification("order-C", 8, 3);
		assertEquals("You didn't collect prints", title(NOTIFICATION.order_not_paid));
		// Reads the intent inside the reminder's PendingIntent from the last post, day 8. The
		// default of 0 given to getIntExtra would show if the day extra were missing.
		Intent reminder = shadowOf(shadowOf(notifications).getNotification(NOTIFICATION.order_not_paid.name().hashCode()).contentIntent).getSavedIntent();
		assertEquals("order-C", reminder.getStringExtra(QuareraNotificationManager.INTENT_KEY_PRINT_ORDER_ID));
		assertEquals(8, reminder.getIntExtra(QuareraNotificationManager.INTENT_KEY_DAY_INDEX, 0));

		// nothing when the user turned notifications off
		SharedPreferencesManager.setBooleanProperty("printNotification", false);
		// The finally block turns notifications back on even when an assertion fails.
		try {
			// Clearing first removes the order_ready notification posted earlier, so a null result
			// below can only mean that this call posted nothing.
			QuareraNotificationManager.clear();
			QuareraNotificationManager.createStatusOrderNotification(NOTIFICATION.order_ready, "order-D");
			assertNull(shadowOf(notifications).getNotification(NOTIFICATION.order_ready.name().hashCode()));
		} finally {
			SharedPreferencesManager.setBooleanProperty("printNotification", true);
		}
	}

	@Test
	public void theCollectedNotificationAsksForARatingOnlyWhileTheLastOrderHasNone() throws Exception {
		// One intent is reused for both runs; its type extra "order_paid" selects the
		// notification.
		Intent paid = new Intent(Quarera.getAppContext(), NotificationService.class).putExtra(NotificationService.BUNDLE_TYPE_KEY, "order_paid");
		// The order is placed on the test server and put in the app's order cache, so the service
		// has an order to check for a rating.
		com.quarera.common.datamodel.PrintOrderMulti order = Services.placeOrder(server.getUrl(), 0, "w1001", 1);
		Orders.updateCachedOrder(order);
		org.robolectric.Robolectric.buildIntentService(NotificationService.class, paid).create().handleIntent();
		assertEquals("Yay! You collected your prints!", title(NOTIFICATION.order_paid));

		// Clearing makes the null check below depend on the second run alone.
		QuareraNotificationManager.clear();
		// With a rating of 5 set, the same intent must now post nothing.
		order.setRating(5);
		org.robolectric.Robolectric.buildIntentService(NotificationService.class, paid).create().handleIntent();
		assertNull(shadowOf(notifications).getNotification(NOTIFICATION.order_paid.name().hashCode()));
	}

	/**
	 * Content title of the notification last posted under the type's id.
	 */
	private String title(NOTIFICATION type) {
		return shadowOf(shadowOf(notifications).getNotification(type.name().hashCode())).getContentTitle().toString();
	}
}
