package com.quarera.android.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross-promotion buttons: each key names where the button sits and which of our apps it
 * promotes. The promoted app is opened when installed, otherwise its store page, with the key as
 * campaign in the install referrer.
 */
public class CrossPromoManager {
	private static final Logger LOG = LoggerFactory.getLogger(CrossPromoManager.class);

	private static final String CARD_PRINT_PACKAGE = "com.quarera.cardprint";

	public static final String ORDER_DETAIL_CARD_PRINT = "order_detail_card_print";
	public static final String ORDER_CONFIRMED_CARD_PRINT = "order_confirmed_card_print";

	public static void launchCrossPromoLink(Activity activity, String key) {
		// Every key so far promotes the card print app.
		String targetPackage = CARD_PRINT_PACKAGE;

		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(targetPackage);
		if (launch != null && !targetPackage.equals(activity.getPackageName())) {
			activity.startActivity(launch);
			return;
		}

		String referrer = Uri.encode("utm_source=" + activity.getPackageName() + "&utm_medium=cross_promo&utm_campaign=" + key);
		String details = "details?id=" + targetPackage + "&referrer=" + referrer;
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + details)));
		} catch (ActivityNotFoundException e) {
			LOG.warn("no market app, opening the web store page");
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + details)));
			} catch (ActivityNotFoundException e2) {
				LOG.warn("no browser either: " + e2.getMessage());
			}
		}
	}
}
