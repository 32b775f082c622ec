/*
 * Wires the Adjust SDK into the app, with every entry point gated by Config.isAdjust(). initAdjust
 * configures the SDK for sandbox or production and may attach a listener that reports attribution
 * to the backend once. The lifecycle callbacks forward resume and pause to the SDK.
 * handleDeepLinking passes incoming URIs to Adjust and acts on the coupon and screen query
 * parameters.
 */
package com.quarera.android.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.android.ui.CartActivity_;
import com.quarera.common.tool.ToolException;
import com.quarera.conf.Config;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjustManager {

	private static final Logger LOG = LoggerFactory.getLogger(AdjustManager.class);

	/**
	 * Any exception is logged and swallowed, so a malformed link cannot break the calling
	 * activity.
	 */
	public static void handleDeepLinking(Intent intent) {
		try {
			if (Config.isAdjust() && intent != null && intent.getData() != null) {
				Uri inputUri = intent.getData();
				Adjust.appWillOpenUrl(inputUri);
				// Both handlers always run, because each result is stored before the || test.
				boolean coupon = handleCoupon(inputUri.getQueryParameter("coupon"));
				boolean screen = handleScreen(inputUri.getQueryParameter("screen"));
				if (coupon || screen) {
					// Clearing the data stops the same coupon or screen from being applied again
					// if the intent is processed a second time.
					intent.setData(null); // to treat deeplinking only one time
				}
			}
		} catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
		}
	}

	/**
	 * Screen values that match no case are ignored and return false.
	 */
	private static boolean handleScreen(String screen) {
		boolean screenHandled = false;
		if (Config.isAdjust() && screen != null) {
			Log.d("AdjustManager", "screen : " + screen);
			switch (screen) {
				case "cart_recovery": {
					// Delayed by 300 ms; the cart is checked when the task runs, and the cart
					// screen opens only if an order exists.
					Quarera.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (Cart.getPrintOrderMulti() != null) {
								CartActivity_.intent(AbstractActivity.getCurrentActivity()).start();
							}
						}
					}, 300);
					screenHandled = true;
					break;
				}
				case "order_details": {
					AbstractActivity.getCurrentActivity().openOrderHistory();
					screenHandled = true;
					break;
				}
				case "app_invites": {
					Flavor.startInviteFriendsActivity(AbstractActivity.getCurrentActivity());
					screenHandled = true;
					break;
				}
			}
		}
		return screenHandled;
	}

	/**
	 * Any non-null coupon is stored and counts as handled.
	 */
	private static boolean handleCoupon(String coupon) {
		Log.d("AdjustManager", "coupon : " + coupon);
		if (coupon != null) {
			CouponManager.setCouponValue(coupon);
			return true;
		}
		return false;
	}

	public static void initAdjust(Context ctx, boolean first) {
		if (Config.isAdjust()) {
			// Debug builds report to the sandbox environment.
			String environment = Config.isDebug() ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
			AdjustConfig config = new AdjustConfig(ctx, "YOUR_ADJUST_APP_TOKEN", environment);
			// The listener is attached only on a first launch with no stored tracker, so once a
			// report succeeds it is never attached again.
			if (first && SharedPreferencesManager.getStringProperty("adjust_tracker") == null) {
				config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
					@Override
					public void onAttributionChanged(final AdjustAttribution attribution) {
						// The RPC runs on a background thread instead of in the SDK callback.
						BackgroundExecutor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									if (attribution.trackerToken != null) {
										Map<String, String> infos = new HashMap<>();
										infos.put("adgroup", attribution.adgroup);
										infos.put("campaign", attribution.campaign);
										infos.put("clickLabel", attribution.clickLabel);
										infos.put("creative", attribution.creative);
										infos.put("network", attribution.network);
										infos.put("trackerName", attribution.trackerName);
										infos.put("trackerToken", attribution.trackerToken);
										// The token is saved only after the RPC returns without an
										// exception; on failure it stays unset, so a later first
										// launch can report again.
										RPC.getRpcService().reportAdjustTracking(infos);
										// to report only once
										SharedPreferencesManager.setStringProperty("adjust_tracker", attribution.trackerToken);
									}
								} catch (Exception e) {
									Log.e("Adjust", ToolException.stack2string(e));
								}
							}
						});
					}
				});
			}
			Adjust.onCreate(config);
		}
	}

	/**
	 * Only resume and pause are forwarded, which lets Adjust track sessions across every activity.
	 */
	private final static class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Adjust.onPause();
		}
	}

	/**
	 * Each call registers a new callback instance, so calling it twice would forward every resume
	 * and pause twice.
	 */
	public static void bindAdjustCallbacks(Application application) {
		if (Config.isAdjust()) {
			application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
		}
	}


}
