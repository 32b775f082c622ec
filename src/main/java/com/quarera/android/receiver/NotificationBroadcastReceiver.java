package com.quarera.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarera.android.Flavor;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.QuareraNotificationManager;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Taps and swipes on the notifications QuareraNotificationManager.newPicturesNotificationDisplay
 * shows (actions com.quarera.intent.NOTIFICATION_CLICK / NOTIFICATION_DELETE). Either way the
 * notification is gone, so it no longer counts as the displayed one. A tap also opens the
 * notification's intent URI (the main screen if it has none), passing on the notification type
 * and the optional messages, and is tracked as opened.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	private static final Logger LOG = LoggerFactory.getLogger(NotificationBroadcastReceiver.class);

	public static final String ACTION_NOTIFICATION_CLICK = "com.quarera.intent.NOTIFICATION_CLICK";
	public static final String ACTION_NOTIFICATION_DELETE = "com.quarera.intent.NOTIFICATION_DELETE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String intentUri = intent.getStringExtra("androidNotificationIntentUri");
		LOG.debug(action + " " + intent.getStringExtra("androidNotificationId") + " " + intentUri);

		SharedPreferencesManager.setStringProperty("currentlyDisplayedNotification", null);

		if (!ACTION_NOTIFICATION_CLICK.equals(action)) {
			return;
		}

		String type = intent.getStringExtra(QuareraNotificationManager.INTENT_KEY_NOTIFICATION);
		Analytics.trackNotifOpened(type);

		Intent target = null;
		if (ToolString.isNotBlank(intentUri)) {
			try {
				target = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
			} catch (Throwable t) {
				LOG.warn("bad notification intent " + intentUri + ": " + ToolException.stack2string(t));
			}
		}
		if (target == null || target.resolveActivity(context.getPackageManager()) == null) {
			target = Flavor.getMainActivityIntent(context);
		}

		target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		target.putExtra(QuareraNotificationManager.INTENT_KEY_NOTIFICATION, type);
		if (intent.hasExtra("androidNotificationFullMessage")) {
			target.putExtra("androidNotificationFullMessage", intent.getStringExtra("androidNotificationFullMessage"));
		}
		if (intent.hasExtra("androidNotificationUrlMessage")) {
			target.putExtra("androidNotificationUrlMessage", intent.getStringExtra("androidNotificationUrlMessage"));
		}
		context.startActivity(target);
	}
}
