/*
 * Handles alarm intents. Each one either posts an order-status notification or runs the periodic
 * checks for unpaid orders and recent device photos. onHandleIntent reads the type extra and
 * dispatches. The periodic path runs checkOrdersNotPaid, which feeds displayNotPaidNotification
 * and notifiyIfOrderInWaitingInverval, then checkNewPhotos. Between runs, the preference
 * "order_not_paid_id" holds the order being reminded about, and "lastNewPhotosCheck" limits the
 * photo scan to one per 11 hours. As an IntentService, it handles intents one at a time on a
 * worker thread.
 */
package com.quarera.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quarera.android.Quarera;
import com.quarera.android.receiver.AlarmBroadcastReceiver;
import com.quarera.android.tools.DateManager;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.QuareraNotificationManager;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.AndroidNotification;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.NOTIFICATION;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.tool.ToolDate;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationService extends IntentService {

	private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);

	/**
	 * Intent extra keys. BUNDLE_TYPE_KEY chooses the branch in onHandleIntent, and BUNDLE_ORDER_ID
	 * gives the order id for the ready and canceled notifications.
	 */
	public static final String BUNDLE_TYPE_KEY = "type";
	public static final String BUNDLE_IMAGE_URL = "image_url";
	public static final String	BUNDLE_SCREEN_ID = "screen_name";
	
     public static final String BUNDLE_ORDER_ID = "order_id";

	
	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        Log.d("onHandleIntent", "alarmType");
		
		// Type names are compared with the NOTIFICATION constant names, ignoring case. A missing
		// or unmatched type falls through to the periodic checks.
		String alarmType = intent.getStringExtra(BUNDLE_TYPE_KEY);
        LOG.debug("alarmType : " + alarmType);

        if (alarmType != null && alarmType.equalsIgnoreCase(NOTIFICATION.order_paid.name())) {

            List<PrintOrderMulti> orders = Orders.getOrders();
            // The paid notification is posted only when the last listed order has no rating yet,
            // and it is posted with an empty order id.
            if (!orders.isEmpty() && orders.get(orders.size()-1).getRating() == null) {
    			QuareraNotificationManager.createStatusOrderNotification(NOTIFICATION.order_paid, "");

            }
		} else if (alarmType != null && alarmType.equalsIgnoreCase(NOTIFICATION.order_ready.name())) {
			String extraOrderId = intent.getStringExtra(BUNDLE_ORDER_ID);
			QuareraNotificationManager.createStatusOrderNotification(NOTIFICATION.order_ready, extraOrderId);
		} else if (alarmType != null && alarmType.equalsIgnoreCase(NOTIFICATION.order_canceled.name())) {

			String extraOrderId = intent.getStringExtra(BUNDLE_ORDER_ID);
			QuareraNotificationManager.createStatusOrderNotification(NOTIFICATION.order_canceled, extraOrderId);
		} else {
	        checkOrdersNotPaid();

            // When print_day notifications are turned off, the photo scan is skipped and
            // AlarmBroadcastReceiver.initAlarm is called instead.
            if (SharedPreferencesManager.isNotificationEnabled(NOTIFICATION.print_day)) {
                checkNewPhotos();
            } else {
                AlarmBroadcastReceiver.initAlarm();
            }
		}


	}
	
	/**
	 * Notifies about orders ready for pickup that are still not paid.
	 * Falls back on the orders persisted on the device when none are loaded.
	 */
	private static void checkOrdersNotPaid() {
		List<PrintOrderMulti> orders = Orders.getOrders();
		// Only when no orders are loaded in memory does it read the serialized list stored in the
		// app-private file "orders". A missing file is logged at debug level; any other failure is
		// logged and reported to Crashlytics.
		if (orders.isEmpty()) {
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {	
				fis = Quarera.getAppContext().openFileInput("orders");
				ois = new ObjectInputStream(fis);
				List<PrintOrderMulti> ordersPersisted = (List<PrintOrderMulti>) ois.readObject();				
				if (ordersPersisted != null) {
					displayNotPaidNotification(ordersPersisted);
				}
			} catch (FileNotFoundException e) {
				Log.d("PictaAlarm", "no file orders persisted");
			} catch (final Throwable e) {
				Log.d("PictaAlarm", ToolException.stack2string(e));
				Crashlytics.logException(e);
			} finally {
				// Closing the object stream also closes the file stream it wraps. closeQuietly
				// ignores null, so both calls hold even when opening failed.
				IOUtils.closeQuietly(ois);
				IOUtils.closeQuietly(fis);
			}
			
		}
		// Runs on the in-memory list; when that list was empty, the loop inside finds nothing.
		displayNotPaidNotification(orders);
	}
	
	/**
	 * Picks at most one ready-for-pickup order to remind about. With a remembered id, only the
	 * matching order is checked: while it is still ready_for_pickup it gets the day-count check,
	 * otherwise the id is cleared so a later run can pick freely. Without a remembered id, orders
	 * are tried in list order until one produces a notification. A remembered id that matches no
	 * listed order leaves everything unchanged.
	 */
	private static void displayNotPaidNotification(List<PrintOrderMulti> orders) {
		boolean displayNotPaidOrderNotification = false;
		String idOrderNotPaid = SharedPreferencesManager.getStringProperty("order_not_paid_id");
		Log.d("debugNotPaid", "idOrderNotPaid = " + idOrderNotPaid + " isNull : " + (idOrderNotPaid == null));
		if (idOrderNotPaid != null) {
			for (PrintOrderMulti order: orders) {
				if (order.getId().equals(idOrderNotPaid)) {
					if (order.getStatus() == ORDER_STATUS.ready_for_pickup) {
						displayNotPaidOrderNotification = notifiyIfOrderInWaitingInverval(order);
					} else {
						// si le status a changé
						SharedPreferencesManager.setStringProperty("order_not_paid_id", null);
					}
				}
			}
			
		} else {
			for (int i = 0 ; i < orders.size() && !displayNotPaidOrderNotification ; i++) {
				PrintOrderMulti order = orders.get(i);
				if (order.getStatus() == ORDER_STATUS.ready_for_pickup) {
					displayNotPaidOrderNotification = notifiyIfOrderInWaitingInverval(order);
				}
			}
		} 
		
	}
		
	/**
	 * Posts the unpaid reminder when today falls 1 to 8 days after the ready date, passing that
	 * day count. Example: ready on the 3rd, checked on the 5th. The copy moves to the 4th (j=1),
	 * then to the 5th (j=2), which matches, so the notification gets 2 and the order id is stored.
	 * A missing ready date, or one that is today, returns false and changes nothing. No match
	 * within 8 days clears the stored id.
	 */
	private static boolean notifiyIfOrderInWaitingInverval(PrintOrderMulti print) {
		Date dateReady = print.getDateReady();
		if (dateReady != null) {
			Calendar cal = Calendar.getInstance();
			Calendar calOrderDate = Calendar.getInstance();
			calOrderDate.setTime(dateReady);
			if (!DateManager.isSameDayOfYear(calOrderDate, cal)) {
				for (int j = 1 ; j < 9 ; j++) {
					calOrderDate.add(Calendar.DAY_OF_YEAR, 1);
					if (DateManager.isSameDayOfYear(calOrderDate, cal)) {
						String idOrderNotPaid = print.getId();
						QuareraNotificationManager.createOrderNotPaidNotification(idOrderNotPaid, j, print.getTotalPrintsCount());
						SharedPreferencesManager.setStringProperty("order_not_paid_id", idOrderNotPaid);
						return true;
					}
				}
				
				String idOrderNotPaid = SharedPreferencesManager.getStringProperty("order_not_paid_id");
				if (idOrderNotPaid != null) {
					SharedPreferencesManager.setStringProperty("order_not_paid_id", null);
				}
			}
		}
		return false;
	}


	/**
	 * Scans recent device photos at most once per 11 hours. The last check time falls back to the
	 * last app open, then the last app close, then the current time. With the current time the
	 * elapsed delay is about zero, so nothing is scanned and nothing is recorded.
	 */
	private static void checkNewPhotos() {
		try {
			long lastNewPhotosCheckTime = SharedPreferencesManager.getLongProperty("lastNewPhotosCheck");

            if (lastNewPhotosCheckTime <= 0) {
				lastNewPhotosCheckTime = SharedPreferencesManager.getLongProperty("lastDateAppOpen");
			}
			
			if (lastNewPhotosCheckTime <= 0) {
				lastNewPhotosCheckTime = SharedPreferencesManager.getLongProperty("lastDateAppClosed");
			}
			
			if (lastNewPhotosCheckTime <= 0) {
				lastNewPhotosCheckTime = System.currentTimeMillis(); // considere now
			}
			
			int dayInMs = 1000 * 60 * 60 * 24;
	
			long delayInMs = System.currentTimeMillis() - lastNewPhotosCheckTime;
			
			LOG.info("Checked new photos " + ToolString.formatDuration(delayInMs) + " ago");
			
			// 11 hours is 39,600,000 ms; a check 12 hours ago gives 43,200,000 ms and goes ahead.
			// Once this branch is entered, lastNewPhotosCheck is updated whether or not a
			// notification is shown.
			if (delayInMs > 1000L * 60 * 60 * 11) { // more than 11 hours since the last check


				List items = null;
				NOTIFICATION notif = null;
                long dateLastOrder = SharedPreferencesManager.getLongProperty("lastPrintOrderDate");

                // Photos are suggested only when no last order date is stored (0) or the last
                // order is at least 24 hours old. At least 3 photos from the last day give
                // print_day; failing that, at least one photo from the last 7 days gives
                // print_week.
                if (dateLastOrder == 0 || System.currentTimeMillis() - dateLastOrder >= dayInMs) {
					// check day
					items = MediaManager.getDevicePhotos(ToolDate.addDays(new Date(), -1), null); // only from yesteday
					if (items != null && items.size() >= 3) {
						notif = NOTIFICATION.print_day;
					} else {
						// check week
						items = MediaManager.getDevicePhotos(ToolDate.addDays(new Date(), -7), null); // only from one week
						if (items != null && !items.isEmpty()) {
							notif = NOTIFICATION.print_week;
						}						
					}
					
				}
				
				
				if (notif != null && items != null) {
					// An Android intent URI aimed at the splash screen, with string extras for the
					// next activity and the notification type, so tapping the notification opens
					// that flow.
					String intentUrl = "intent:#Intent;component=" + Quarera.getAppPackageName() + "/com.quarera.android.ui.SplashScreen;S.nextActivity=com.quarera.android.ui.AccountsMeActivity_;S.notificationType=" + notif + ";end";
					
					String description = Quarera.getAppContext().getString(R.string.notification_new_photos_description);
                    String titre;
					// Title and description come from string resources, except for
					// print_selection, which builds them from the photo count.
					if (notif == NOTIFICATION.print_selection) {
						titre = items.size() + " photos waiting";
						description = "You can print them now";
					} else {
						if (notif == NOTIFICATION.print_day) {
							titre = Quarera.getAppContext().getString(R.string.notification_new_photos_daily_title);
						} else {
							titre = Quarera.getAppContext().getString(R.string.notification_new_photos_weekly_title);
						}
					}
					
					// Unique per post, for example "print_week_" followed by the current time in
					// milliseconds.
					String id = notif + "_" + System.currentTimeMillis();
					
					AndroidNotification pictaNotif = new AndroidNotification(id, DeviceManager.getDeviceId(), notif, intentUrl, titre, description);
                    // The preview image is the largest version of the first returned item, which
                    // is read as a Photo.
                    pictaNotif.setImageUrl(((Photo) items.get(0)).getVersionMax().getUrl());
					QuareraNotificationManager.newPicturesNotificationDisplay(pictaNotif);

				} else {
					LOG.debug("no new photos found : " + items);
				}
				// remember when the photos were last checked
				SharedPreferencesManager.setLongProperty("lastNewPhotosCheck", System.currentTimeMillis());

			}
		} catch (Throwable t) {
            // Any failure in the scan is logged and swallowed. lastNewPhotosCheck is then left as
            // it was if the failure came before it was written.
            LOG.error(ToolException.stack2string(t));
        }
	}
}
