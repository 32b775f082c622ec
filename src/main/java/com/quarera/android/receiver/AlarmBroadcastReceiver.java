package com.quarera.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarera.android.Quarera;
import com.quarera.android.service.NotificationService;
import com.quarera.android.service.OrderStatusCheckService;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.common.enums.NOTIFICATION;
import com.quarera.common.tool.ToolString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Calendar;

/**
 * The app's alarms. Each alarm is a broadcast to this receiver, which starts the matching service:
 * <ul>
 * <li>the daily check (not-paid reminders, new photos): NotificationService without type, kept set
 * while notifications are enabled (pref "printNotification"), remembered in pref "alarmSet";</li>
 * <li>the order-paid follow-up: NotificationService with type order_paid, once, a while after the
 * order was paid;</li>
 * <li>the order status check: OrderStatusCheckService with the order id, while pref
 * "is_order_status_check_alarm_set" is on (Orders turns it off once the order is ready).</li>
 * </ul>
 * Alarms do not survive a reboot, so BOOT_COMPLETED sets the daily one again.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

	private static final Logger LOG = LoggerFactory.getLogger(AlarmBroadcastReceiver.class);

	public static final String ACTION_DAILY_CHECK = "com.quarera.intent.ALARM_DAILY_CHECK";
	public static final String ACTION_ORDER_PAID = "com.quarera.intent.ALARM_ORDER_PAID";
	public static final String ACTION_ORDER_STATUS_CHECK = "com.quarera.intent.ALARM_ORDER_STATUS_CHECK";

	public static final String EXTRA_ORDER_ID = "order_id";

	/** Hour of the day of the daily check. */
	private static final int DAILY_CHECK_HOUR = 18;
	private static final long ORDER_PAID_DELAY_MS = 2 * AlarmManager.INTERVAL_HOUR;
	private static final long FIRST_ORDER_STATUS_CHECK_DELAY_MS = AlarmManager.INTERVAL_HOUR;
	private static final long NEXT_ORDER_STATUS_CHECK_DELAY_MS = AlarmManager.INTERVAL_HALF_HOUR;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LOG.debug("onReceive " + action);

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			SharedPreferencesManager.setBooleanProperty("alarmSet", false);
			initAlarm();
		} else if (ACTION_DAILY_CHECK.equals(action)) {
			context.startService(new Intent(context, NotificationService.class));
		} else if (ACTION_ORDER_PAID.equals(action)) {
			Intent service = new Intent(context, NotificationService.class);
			service.putExtra(NotificationService.BUNDLE_TYPE_KEY, NOTIFICATION.order_paid.name());
			context.startService(service);
		} else if (ACTION_ORDER_STATUS_CHECK.equals(action)) {
			String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
			if (SharedPreferencesManager.getBooleanProperty("is_order_status_check_alarm_set") && ToolString.isNotBlank(orderId)) {
				Intent service = new Intent(context, OrderStatusCheckService.class);
				service.putExtra(OrderStatusCheckService.INTENT_ORDER_ID, orderId);
				context.startService(service);
			}
		}
	}

	/**
	 * Sets the daily check when notifications are enabled and it is not set yet; cancels it when
	 * they are disabled.
	 */
	public static void initAlarm() {
		Context context = Quarera.getAppContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (!SharedPreferencesManager.isNotificationEnabled(NOTIFICATION.print_day)) {
			PendingIntent pendingIntent = buildPendingIntent(context, ACTION_DAILY_CHECK, null, PendingIntent.FLAG_NO_CREATE);
			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
			}
			SharedPreferencesManager.setBooleanProperty("alarmSet", false);
			LOG.info("daily check alarm canceled");
			return;
		}

		if (SharedPreferencesManager.getBooleanProperty("alarmSet")
				&& buildPendingIntent(context, ACTION_DAILY_CHECK, null, PendingIntent.FLAG_NO_CREATE) != null) {
			return;
		}

		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, DAILY_CHECK_HOUR);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (next.getTimeInMillis() <= System.currentTimeMillis()) {
			next.add(Calendar.DAY_OF_YEAR, 1);
		}

		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				buildPendingIntent(context, ACTION_DAILY_CHECK, null, PendingIntent.FLAG_UPDATE_CURRENT));
		SharedPreferencesManager.setBooleanProperty("alarmSet", true);
		LOG.info("daily check alarm set from " + next.getTime());
	}

	/**
	 * One order-paid follow-up; a later call moves it.
	 */
	public static void initOrderPaidAlarm() {
		Context context = Quarera.getAppContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ORDER_PAID_DELAY_MS,
				buildPendingIntent(context, ACTION_ORDER_PAID, null, PendingIntent.FLAG_UPDATE_CURRENT));
		LOG.info("order paid alarm set");
	}

	/**
	 * The first check (right after the order is placed) turns the status check on; the next ones
	 * are only set while it is still on.
	 */
	public static void initNextOrderStatusCheck(boolean first, String orderId) {
		if (first) {
			SharedPreferencesManager.setBooleanProperty("is_order_status_check_alarm_set", true);
		} else if (!SharedPreferencesManager.getBooleanProperty("is_order_status_check_alarm_set")) {
			LOG.debug("order status check off, no next check for " + orderId);
			return;
		}

		Context context = Quarera.getAppContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long delay = first ? FIRST_ORDER_STATUS_CHECK_DELAY_MS : NEXT_ORDER_STATUS_CHECK_DELAY_MS;
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
				buildPendingIntent(context, ACTION_ORDER_STATUS_CHECK, orderId, PendingIntent.FLAG_UPDATE_CURRENT));
		LOG.info("order status check of " + orderId + " in " + ToolString.formatDuration(delay));
	}

	private static PendingIntent buildPendingIntent(Context context, String action, String orderId, int flags) {
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		intent.setAction(action);
		if (orderId != null) {
			intent.putExtra(EXTRA_ORDER_ID, orderId);
		}
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}
}
