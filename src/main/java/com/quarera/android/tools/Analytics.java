/*
 * Records app events for analytics: each tracking method turns an event into a category/action
 * string pair or a property map and hands it to a background task. That task sends the event to a
 * shared Google Analytics tracker and to Appsee, and string-pair events are also appended to an
 * in-memory SimpleLog list. Class initialization fills that list from serialized files in the
 * app's files directory, and init() must create the tracker before a send can succeed. A send that
 * fails with a NullPointerException triggers init() and is retried after a pause. Placed orders
 * also report revenue to Adjust, Answers and a Google Analytics ecommerce hit. The flush methods
 * make an RPC echo call only while logged entries are pending.
 */
package com.quarera.android.tools;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.util.Log;

import com.appsee.Appsee;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.android.ui.adapters.PhotoArrayRatioAdapter;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.SimpleLog;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Analytics {

	/**
	 * Besides logging, this object is the monitor init() locks, so only one tracker is ever built
	 * even when several retries call init() at once.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(Analytics.class);

	/**
	 * Stays null until init's background task reaches the newTracker call. The push methods detect
	 * a missing tracker only through the NullPointerException that send throws.
	 */
	private static Tracker gaTracker;

	/**
	 * getSimpleLogs() returns this list itself, not a copy. push(category, action) and
	 * pushQuareraLog both append to it.
	 */
	final static List<SimpleLog> simpleLogs = Collections.synchronizedList(new ArrayList<SimpleLog>());

	static {
		// Recover simpleLogs from files
		try {
			// File.listFiles returns null when the directory cannot be read, so the loop then
			// throws and the outer catch logs it.
			for (final File file : Quarera.getAppContext().getFilesDir().listFiles()) {
				// Any file whose name starts with this prefix is read as one serialized List of
				// SimpleLog.
				if (file.getName().startsWith("simpleLogs")) {
					try (final FileInputStream fis = new FileInputStream(file);
						 final ObjectInputStream ois = new ObjectInputStream(fis)) {
						// The runtime cast only checks that the object is a List. The element
						// types are not checked here.
						@SuppressWarnings("unchecked") final List<SimpleLog> logs = (List<SimpleLog>) ois.readObject();
						simpleLogs.addAll(logs);
						Log.i("Analytics", "loading log file " + file.getAbsolutePath() + " : " + ToolString.formatFileSize(file.length()) + " : " + logs);
					}
					catch (Throwable t) {
						// An unreadable or corrupt file is logged and skipped, and the loop
						// continues with the next file.
						LOG.error(ToolException.stack2string(t));
					}
					// The file is deleted whether or not reading succeeded, so each file is loaded
					// at most once and a bad one is dropped rather than retried on the next start.
					file.delete();
				}
			}
		}
		catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
		}
	}

	/**
	 * Returns at once. The tracker is built later on the "analytics" background serial, which push
	 * tasks also use.
	 */
	public static void init() {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The lock plus the null check means concurrent calls create only one tracker.
					// A later init() is a no-op once the tracker exists.
					synchronized (LOG) {
						if (gaTracker == null) {
							com.google.android.gms.analytics.GoogleAnalytics ana = com.google.android.gms.analytics.GoogleAnalytics.getInstance(Quarera.getAppContext());
							// The dispatch period and the session timeout here are both 300
							// seconds.
							ana.setLocalDispatchPeriod(300);
							// The tracker is assigned before the advertising-id lookup. If that
							// lookup throws, the catch logs the error and the tracker stays usable
							// with its default client id.
							gaTracker = ana.newTracker(R.xml.global_tracker);

							gaTracker.enableExceptionReporting(true);
							gaTracker.setSessionTimeout(300L);
							gaTracker.enableAutoActivityTracking(true);

							// getAdvertisingIdInfo blocks and may not run on the main thread,
							// which is one reason this work runs inside a background task.
							String adid = AdvertisingIdClient.getAdvertisingIdInfo(Quarera.getAppContext()).getId();
							// A blank id leaves the tracker's own client id in place.
							if (ToolString.isNotBlank(adid)) {
								LOG.debug("adid : " + adid);
								gaTracker.setClientId(adid);
							}

							if (Users.getUser().getEmail() == null) {
								List<String> accountEmails = AccountsManager.getAccountEmails();
								if (!accountEmails.isEmpty()) {
									String email = accountEmails.get(0);
								}
							}
						}
					}
				}
				catch (Throwable t) {
					// An error here still leaves gaTracker set if it happened after the tracker
					// was assigned.
					LOG.error(ToolException.stack2string(t));
				}
			}
		}, "analytics", "analytics");
	}

	/**
	 * The two parts are joined with no separator, so ("/install", "/upgrade/5_6") becomes
	 * "/install/upgrade/5_6" for Appsee and the local log. The tracker receives the parts
	 * separately.
	 */
	protected static void push(final String category, final String action) {
		final String fullEvent = category + action;
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					LOG.info("pushing " + category + " " + action);
					// The tracker send comes first, so a null tracker throws before Appsee or the
					// local list record anything, and the retry does not record the event twice.
					gaTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
					Appsee.addEvent(fullEvent);
					// An event reaches simpleLogs only after the tracker send and the Appsee call
					// both returned.
					simpleLogs.add(new SimpleLog(fullEvent));
				}
				catch (NullPointerException e) {
					if (gaTracker == null) {
						// init() only hands tracker creation to BackgroundExecutor.execute, so the tracker may still be
						// null after the sleep. In that case the retry below fails again and
						// schedules another attempt.
						Analytics.init();
					}

					try {
						// This pause blocks the background thread. An interrupt only cuts the
						// pause short.
						Thread.sleep(1000);
					}
					catch (InterruptedException e1) {
					}

					LOG.debug("retrying pushing " + fullEvent);
					// Each retry queues a fresh task. Retries go on for as long as the send keeps
					// throwing NullPointerException.
					Analytics.push(category, action);
				}
				catch (Throwable t) {
					// Any other failure drops the event after logging it.
					LOG.error(ToolException.stack2string(t));
				}
			}
		}, "analytics", "analytics");
	}

	/**
	 * Records the event locally only. It works even before init() and never reaches the tracker or
	 * Appsee.
	 */
	private static void pushQuareraLog(final String action) {
		simpleLogs.add(new SimpleLog(action));
	}

	/**
	 * Callers share the live synchronized list. Iterating over it needs a synchronized block on
	 * the list, as Collections.synchronizedList requires.
	 */
	public static List<SimpleLog> getSimpleLogs() {
		return simpleLogs;
	}

	/**
	 * Unlike the string variant, this one never appends to simpleLogs. properties must not be
	 * null. The isBusinessLogic flag is only passed along to the retry.
	 */
	private static void push(final String category, final Map<String, Object> properties, final boolean isBusinessLogic) {

		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					LOG.info("pushing " + category + " " + String.valueOf(properties));

					// Each value is turned into a string, with null becoming "". For example
					// {coupon=null, nb_prints=3} becomes {coupon="", nb_prints="3"}.
					Map<String, String> params = new HashMap<>();
					for (String key : properties.keySet()) {
						if (properties.get(key) == null) {
							params.put(key, "");
						}
						else {
							params.put(key, properties.get(key).toString());
						}
					}

					// setAll adds the converted map as raw hit parameters, keyed by the map's keys
					// as they are. No action is set on this hit.
					gaTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAll(params).build());

					// Appsee receives the original map with its unconverted values, nulls
					// included.
					Appsee.addEvent(category, properties);
				}
				catch (NullPointerException e) {
					if (gaTracker == null) {
						Analytics.init();
					}

					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException e1) {
					}

					LOG.debug("retrying pushing " + category);
					Analytics.push(category, properties, isBusinessLogic);
				}
				catch (Throwable t) {
					LOG.error(ToolException.stack2string(t));
				}
			}
		}, "analytics", "analytics");
	}

	/**
	 * When no activity is current this yields "", so a rating event reads "/ok/from_/" followed by
	 * the test name.
	 */
	private static String getCurrentActivityName() {
		final AbstractActivity c = AbstractActivity.getCurrentActivity();
		return c == null ? "" : c.getClass().getSimpleName();
	}

	public static void trackInstallNew() {
		push("/install", "/new_install/" + Config.FULL_VERSION_NAME);
	}

	public static void trackInstallUpgrade(final int previousVersionCode, final int newVersionCode) {
		push("/install", "/upgrade/" + previousVersionCode + "_" + newVersionCode);
	}

	public static void trackUserAccountAdded(final APP app) {
		push("/accounts", "/" + app + "/add_ok");
	}

	public static void trackStartAddAccount(final APP app) {
		push("/accounts", "/" + app + "/add_start");
	}

	public static void trackRemoveAccount(final UserAccount account) {
		push("/accounts", "/" + account.getApp() + "/remove");
	}

	public static void trackWebAuthLoginPassStart(final APP app) {
		push("/accounts", "/" + app + "/add_login_pass");
	}

	public static void trackWebAuthCancel(final APP app) {
		push("/accounts", "/" + app + "/add_cancel");
	}

	public static void trackWebAuthCancelReason(final APP app, String url, final String reason) {
		push("/accounts", "/" + app + "/add_cancel_reason/" + url + "/" + reason);
	}

	static void trackRatingDialogOk(String componentId, final String abTest) {
		push("/" + componentId, "/ok/from_" + getCurrentActivityName() + "/" + abTest);
	}

	static void trackRatingDialogCancel(String componentId, final String abTest) {
		push("/" + componentId, "/cancel/from_" + getCurrentActivityName() + "/" + abTest);
	}

	static void trackDialogShow(String componentId, final String abTest) {
		push("/" + componentId, "/show/from_" + getCurrentActivityName() + "/" + abTest);
	}

	/**
	 * Buckets the duration. 0 to 30 seconds (and negative values) gives "30_sec", 31 to 60 gives
	 * "1_min", and anything longer gives whole minutes rounded down. So 119 s gives "1_min" and
	 * 125 s gives "2_min". A 45 s session over 3 activities sends "/session/1_min/3_activities".
	 */
	public static void trackSessionStop(int nbActivities, int sessionDurationSeconds) {
		String nice;
		if (sessionDurationSeconds <= 30) {
			nice = "30_sec";
		}
		else if (sessionDurationSeconds <= 60) {
			nice = "1_min";
		}
		else {
			nice = (sessionDurationSeconds / 60) + "_min";
		}
		push("/session", "/" + nice + "/" + nbActivities + "_activities");
	}

	public static void trackReferrer(String referrer) {
		push("/referrer", "/" + referrer);
	}

	/**
	 * Every step of pushOrderPlaced runs in one background task. The first exception stops the
	 * remaining steps, and steps already done stay sent.
	 */
	public static void trackOrderPosted(final PrintOrderMulti order) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					pushOrderPlaced(order);
				}
				catch (Throwable t) {
					LOG.error(ToolException.stack2string(t));
				}
			}
		}, "analytics", "analytics");
	}

	/**
	 * Revenue is the discounted total when one is set, and the flavor's order total otherwise. The
	 * same figure goes to Adjust, Answers, the ecommerce hit, the "total" property and
	 * MarketingManager, in that order.
	 */
	private static void pushOrderPlaced(final PrintOrderMulti order) {
		double revenue;
		if (order.getDiscountedTotal() == null) {
			revenue = Flavor.getOrderTotal(order);
		}
		else {
			revenue = order.getDiscountedTotal();
		}

		adjustTrackRevenue("YOUR_ADJUST_EVENT_TOKEN", revenue);
		answersTrackRevenue(revenue);
		// This sends on the current thread without push's retry. A null tracker throws here, which
		// skips the order_placed event and MarketingManager.
		googleAnalyticsTrackOrderPlaced(order, revenue);

		HashMap<String, Object> m = new HashMap<>();
		// nb_photos counts print items, while nb_prints comes from Flavor's count of total prints.
		m.put("nb_photos", order.getPrintItems().size());
		m.put("nb_prints", Flavor.getTotalPrintsCount(order));
		m.put("total", ToolString.formatPrice(revenue));
		m.put("coupon", order.getRequestedCoupon());
		m.put("store_id", order.getStoreId());
		// A set removes duplicate sizes, so items in sizes S, S and M add exactly two keys, S and
		// M, each with an empty value.
		Set<String> sizes = new HashSet<>();
		for (PrintItem item : order.getPrintItems()) {
			final PrintProduct printProduct = PrintProduct.getFromId(Config.getCountry(), "ANDROID", Quarera.getAppPackageName(), item.getProductId());
			sizes.add(printProduct.getDisplaySize());
		}
		for (String size : sizes) {
			m.put(size, "");
		}
		// Sent through the map variant, so this event is not added to simpleLogs.
		push("order_placed", m, true);
		MarketingManager.trackPurchased(revenue);
	}

	/**
	 * Adds one product per print item, using the catalog price for that item's product id and the
	 * item's own quantity. It then attaches a "purchase" action carrying the order id, the
	 * computed revenue and the requested coupon, and sends the result as a screen-view hit.
	 */
	private static void googleAnalyticsTrackOrderPlaced(final PrintOrderMulti order, final double revenue) {
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

		for (PrintItem item : order.getPrintItems()) {
			PrintProduct product = PrintProduct.getFromId(Config.getCountry(), "ANDROID", Quarera.getAppPackageName(), item.getProductId());
			builder.addProduct(new com.google.android.gms.analytics.ecommerce.Product()
							.setId(item.getProductId())
							.setName(product.getDisplaySize())
							.setPrice(product.getPrice())
							.setQuantity(item.getQuantity())
			);
		}

		builder.setProductAction(new ProductAction("purchase")
						.setTransactionId(order.getId())
						.setTransactionRevenue(revenue)
						.setTransactionCouponCode(order.getRequestedCoupon())
		);
		gaTracker.send(builder.build());
	}

	private static void adjustTrackRevenue(final String eventToken, double revenue) {
		com.adjust.sdk.AdjustEvent event = new com.adjust.sdk.AdjustEvent(eventToken);
		// The currency code is upper-cased with Locale.US so the device locale cannot change its
		// letters.
		event.setRevenue(revenue, Config.getCountry().getCurrency().toUpperCase(java.util.Locale.US));
		com.adjust.sdk.Adjust.trackEvent(event);
	}

	private static void answersTrackRevenue(double price) {
		Config.getCountry();

		// Currency.getInstance throws IllegalArgumentException for a code that is not a known ISO
		// 4217 currency. That exception propagates to trackOrderPosted's catch and skips the later
		// steps.
		Answers.getInstance().logPurchase(new PurchaseEvent().putItemPrice(BigDecimal.valueOf(price)).putCurrency(Currency.getInstance(Config.getCountry().getCurrency().toUpperCase(java.util.Locale.US))));


	}

	/**
	 * Forwards to MarketingManager only. Nothing is pushed to the tracker or the local log.
	 */
	public static void trackUserOrderPreview() {
		MarketingManager.trackOrderPreview();
	}

	public static void trackUserCheckout() {
		MarketingManager.trackInitiatedCheckout();
	}

	public static void trackSizeChanged(String sizeDescription) {
		push("CaddieItemList_", "ButtonSize" + sizeDescription + "_Tap");
	}

	public static void trackQuantityChanged(String qsDescription) {
		push("CaddieItemList_", qsDescription);
	}

	public static void trackItemRemoved() {
		push("CaddieItemList_", "ButtonRemove_Tap");
	}

	public static void trackViewDetailsTapped(boolean newCart) {
		// Appending "" gives the action "true" or "false".
		push("Order_Button_ViewDetail_Tap_", newCart + "");
	}

	public static void trackApplyButtonTapped(boolean newCart) {
		push("Order_Button_ApplyCoupon_Tap_", newCart + "");
	}

	public static void trackAppliedCoupon(String coupon) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("coupon", coupon);
		push("applied_coupon", map, true);
	}

	/**
	 * Sends one event carrying the count, then one identical "Total" event per invite. So 3
	 * invites send "3" once and "Total" three times, and 0 or fewer sends only the count event.
	 */
	public static void trackInvitationsSent(int nbInvites) {
		push("AppInvites_Inviter_Invited_People_", "" + nbInvites);
		for (int i = 0; i < nbInvites; i++) {
			push("AppInvites_Inviter_Invites_", "Total");
		}
	}

	public static void trackHelpDialogInviteButton() {
		push("AppInvites_Inviter_InviteHelpDialog_", "HelpDialogButtonTapped");
	}

	public static void trackInviteDialogShown(int nbInvites) {
		push("AppInvites_Inviter_InviteDialog_", "Shown_" + nbInvites);
	}

	public static void trackInvitedDialogShown() {
		push("AppInvites_Invitee_InvitedDialog_", "Shown");
	}

	public static void trackInviteDialogPositiveTapped() {
		push("AppInvites_Inviter_InviteDialog_", "PositiveTapped");
	}

	public static void trackAppIndexingSelectStoreVisible() {
		push("AppIndexing_", "SelectStoreVisible");
	}

	public static void trackAppIndexingSelectStoreClicked() {
		push("AppIndexing_", "SelectStoreClicked");
	}

	public static void trackDeepLinking(String url) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("value", url);
		// Uses the map variant under the key "value", so the URL is not added to simpleLogs.
		push("DebugDeepLink_", map, false);
	}

	public static void trackExperienceDialogShown() {
		push("ExperienceDialogShown", "");
	}

	public static void trackCartRecoveryNextDayDialogShown() {
		push("CartRecoveryNextDayDialogShown", "");
	}

	public static void trackExperienceDialogStarsValue(int nbStars) {
		push("ExperienceDialogStarsValue_", nbStars + "");
	}

	public static void trackRatingDialogShown() {
		push("RatingDialogShown", "");
	}

	public static void trackRatingDialogToPlayStore(boolean yep) {
		push("RatingDialogToPlayStore_", yep + "");
	}

	public static void trackNotifShown(final String instance) {
		// Kept only in the local log and never sent to the tracker or Appsee. The same holds for
		// the GCM, NotifNotShown and NotifDebug events below.
		pushQuareraLog("NotifShown_" + instance);
	}

	public static void trackNotifOpened(final String instance) {
		push("NotifOpened_", instance);
	}

	/**
	 * Checks for pending entries on the calling thread, then makes the RPC echo call on the
	 * background serial. Nothing is scheduled while the list is empty.
	 */
	public static void flushBackground() {
		if (!simpleLogs.isEmpty()) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						RPC.getRpcService().echo("flush logs");
					}
					catch (Throwable t) {
						LOG.error(ToolException.stack2string(t));
					}
				}
			}, "analytics", "analytics");
		}
	}

	/**
	 * This makes the RPC call on the calling thread and blocks. flushBackground makes the same
	 * call through BackgroundExecutor.execute. Both do nothing while simpleLogs is empty.
	 */
	public static void flush() {
		if (!simpleLogs.isEmpty()) {
			try {
				// The timestamp makes each echo message different.
				RPC.getRpcService().echo("flush logs " + System.currentTimeMillis());
			}
			catch (Throwable t) {
				LOG.error(ToolException.stack2string(t));
			}
		}
	}

	public static void trackABTestingEvent(String testName, boolean isA) {

		String variant;
		if (isA) {
			variant = "A";
		}
		else {
			variant = "B";
		}
		// For example ("Onboarding", true) sends category "ABTest_Onboarding_" with action "A".
		push("ABTest_" + testName + "_", variant);
	}

	public static void trackAppInvitesPlayStore(String playStore) {
		push("AppInvites_Invitee_PlayStore_", "" + playStore);
	}

	public static void trackAppInvitesConverted(String pushType) {
		push("AppInvites_Invitee_Converted_", pushType);
	}

	public static void trackAppInvitesDeepLinkValue(String deepLinkValue) {
		push("AppInvites_Invitee_DeepLink_", deepLinkValue);
	}

	public static void trackAppInvitesABInvitations(String deepLinkValue, boolean isA) {
		String variant;
		if (isA) {
			variant = "A";
		}
		else {
			variant = "B";
		}
		// The deep-link value goes into the category and the variant into the action, so ("x",
		// false) gives "AppInvites_Inviter_Invitation_x" and "_B".
		push("AppInvites_Inviter_Invitation_" + deepLinkValue, "_" + variant);
	}

	public static void trackScreenSeen(String screen) {
		push("Screen_Seen_", screen);
	}

	public static void trackAppLeftOnScreen(String screen) {
		push("Left_On_Screen_", screen);
	}

	public static void trackSelfieEvent(final String value) {
		push("Selfie_", value);
	}

	public static void trackGetPlayServicesDialog() {
		push("GetPlayServicesDialog_", "Shown");
	}

	public static void trackGetPlayServicesDialogCanceled() {
		push("GetPlayServicesDialog_", "Canceled");
	}

	public static void trackDialogShown(final String name) {
		push("DialogShown_", name);
	}

	public static void trackDialogOnPositive(final String name) {
		push("DialogOnPositive_", name);
	}

	public static void trackButtonTapped(final String button) {
		push("ButtonTapped_", button);
	}

	public static void trackTogglePhoto(String toggleName) {
		push("PhotoToggle_", toggleName);
	}

	public static void trackPhotoUnselected() {
		push("PhotoUnselected", "");
	}

	public static void trackGCMReceived(String data) {
		pushQuareraLog("GCM_" + data);
	}

	public static void trackNotificationNotShown(String data) {
		pushQuareraLog("NotifNotShown_" + data);
	}

	public static void trackNotifDebugEvent(String debugMessage) {
		pushQuareraLog("NotifDebug_" + debugMessage);
	}

	public static void trackCardPhotoDirectURL(String photoUrl) {
		push("CardPhotoDirectURL_", photoUrl);
	}

	public static void trackCardCelebrationChosen(String photoUrl) {
		push("CardCelebrationChosen_", photoUrl);
	}

	public static void trackCardTemplateChosen(String templateName) {
		push("CardTemplateChosen_", templateName);
	}

	public static void trackCardGeneration(String generationInfo) {
		push("CardGenerated_", generationInfo);
	}

	public static void trackSecurePaymentButtonEdit() {
		push("SecurePaymentButton_", "Edit");
	}

	public static void trackSecurePaymentButtonCancel() {
		push("SecurePaymentButton_", "Cancel");
	}

	public static void trackStripeTokenSuccess() {
		push("StripeToken_", "Success");
	}

	public static void trackStripeTokenError() {
		push("StripeToken_", "Error");
	}

	public static void trackStripeCheckError(String stripeErrorMsg) {
		push("StripeCheckError_", stripeErrorMsg);
	}

	public static void trackSaveCardChecked() {
		push("SaveCard_", "Checked");
	}

	public static void trackSaveCardUnchecked() {
		push("SaveCard_", "Unchecked");
	}

	public static void trackAutoAddressSelected() {
		push("AutoAddress_", "Selected");
	}

	public static void trackAutoAddressInvalid() {
		push("AutoAddress_", "Invalid");
	}

	public static void trackAddressDoubleCheck() {
		push("Address_", "DoubleCheck");
	}

	public static void trackAutoAddressValid() {
		push("AutoAddress_", "Valid");
	}

	public static void trackGallery(String params) {
		push("GalleryMetrics_", params);
	}

	public static void trackAppInstalled(String packageName) {
		push("AppInstalled_", packageName);
	}

	public static void trackFilterTapped(String filterName) {
		push("Filter_", "Tapped_" + filterName);
	}

	public static void trackNewCropScreen(String s) {
		push("NewCropScreen_", s);
	}

	public static void trackFiltersAllSeen() {
		push("Filter_", "AllSeen_");
	}

	public static void trackBookError(final String error) {
		// The entry is appended first so the flush that follows sees a non-empty list. That flush
		// blocks the calling thread.
		pushQuareraLog("BookError_" + error);
		flush();
	}

	/**
	 * Sends one total event, plus one event per moment holding more than 3 photos. Moments of 2, 5
	 * and 5 photos send "Total_3" and then "NbPhotos_5" twice.
	 */
	public static void trackMoments(SortedMap<String, List<Photo>> photos) {
		push("Moments_", "Total_" + photos.size());
		for (String key : photos.keySet()) {
			int nbPhotos = photos.get(key).size();
			if (nbPhotos > 3) {
				push("Moments_", "NbPhotos_" + nbPhotos);
			}
		}
	}

	public static void trackDetectorEnabled(boolean available) {
		// track only once
		if (!SharedPreferencesManager.getBooleanProperty("detector_enabled_tracked")) {
			push("MobileVision_", "enabled_" + available);
			if (!available) {
				trackLowStorage();
			}
			SharedPreferencesManager.setBooleanProperty("detector_enabled_tracked", true);
		}
	}

	/**
	 * Pushes nothing when no activity is current.
	 */
	private static void trackLowStorage() {
		IntentFilter lowMemoryFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
		AbstractActivity activity = AbstractActivity.getCurrentActivity();
		if (activity != null) {
			// Registering a null receiver only returns the current sticky broadcast. A non-null
			// result means the storage-low broadcast is in effect.
			Intent lowMemoryStatus = activity.registerReceiver(null, lowMemoryFilter);
			boolean lowStorage = lowMemoryStatus != null;
			push("MobileVision_", "hasLowStorage_" + lowStorage);
		}

	}

	public static void trackSmartGallerySectionClicked(String sectionName) {
		push("SmartGallery_", "sectionClicked_" + sectionName);
	}

	public static void trackRenderscriptTime(long timeMs) {
		push("NewCropScreen_RenderScriptTime_", timeMs + "");
	}

	public static void trackPrepareImageTime(long timeMs) {
		push("NewCropScreen_PrepareImageTime_", timeMs + "");
	}

	public static void trackPrepareImageFailed() {
		push("NewCropScreen_PrepareImageFailed_", "null_bitmap_drawable");
	}

	public static void trackImageNotReady() {
		push("NewCropScreen_ImageNotReady", "");
	}

	public static void trackIntentFilter(int nbPhotos) {
		push("IntentFilter_", nbPhotos + "");
	}

	public static void trackTooMuchIntentFilter(int maxNb) {
		push("IntentFilter_TooMuch_", maxNb + "");
	}

	public static void trackImageSettingClicked(String setting) {
		push("ImageSettings_", setting + "_clicked");
	}

	public static void trackPhotoTitleNull(String photoPath) {
		push("Photo_Title_null_", photoPath);
	}

	public static void trackReorderPrints(String printId) {
		push("ReorderPrints_", printId);
	}

	public static void trackReorder(String orderId) {
		// Uses the reorder category when Cart holds an original order. Order "42" reordering "17"
		// sends "Order_SubmitReorder_Tap_" with "42_17", and a plain order sends
		// "Order_SubmitOrder_Tap_" with "42".
		String origin = "Order_SubmitOrder_Tap_";
		String orderIdTrack = "";

		String originalOrder = Cart.getReorderOriginalOrder();
		if (originalOrder != null) {
			origin = "Order_SubmitReorder_Tap_";
			orderIdTrack = "_" + originalOrder;
		}

		push(origin, orderId + orderIdTrack);
	}

	public static void trackOrderPreviewWidth(int itemWidth, int orientation) {
		// The key includes the orientation value, so each orientation is tracked once on its own.
		String data = "ORDER_PREVIEW_WIDTH_SENT" + orientation;
		if (!SharedPreferencesManager.getBooleanProperty(data, false)) { // track it once
			SharedPreferencesManager.setBooleanProperty(data, true);

			// A width under 300 is labeled "OK" and anything else "KO". For example 250 in
			// landscape sends "landscape_OK".
			boolean hasMaxLengthKO = itemWidth < 300;
			push("OrderPreviewElementWidth_", (orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape_" : "portait_") +
					(hasMaxLengthKO ? "OK" : "KO"));
		}
	}

	public static void trackUsedFastScroll(int percent) {
		push("UsedFastScroll_", percent + "%");
	}

	public static void trackSelectPhotoGalleryOrientation(int currentOrientation, boolean isTabletLayout) {
		push("SelectPhotoGalleryOrientation_", (isTabletLayout ? "tablet" : "phone") + "_" +
				(currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
	}

	public static void trackPhotoUrlError(String photoUrl) {
		push("PhotoUrlError_", photoUrl);
	}

	public static void trackDeleteCart(String orderId) {
		push("DeleteCart_", orderId);
	}

	public static void trackEditZoom(float finalScale) {
		String s;
		// Exactly 1 gives "NoScale". So does NaN, because it fails both comparisons.
		if (finalScale > 1) {
			s = "ScaleUp";
		}
		else if (finalScale < 1) {
			s = "ScaleDown";
		}
		else {
			s = "NoScale";
		}
		push("EditZoom_", s);
	}

	public static void trackSizeUpdated(PrintProduct product) {
		push("SizeUpdated_", product.getDisplaySize());
	}

	public static void trackCouponSubmitted(String couponValue) {
		push("CouponSubmitted_", couponValue);
	}

	public static void trackOrderDetailOrderStatus(String orderStatus) {
		push("OrderDetailScreen_OrderStatus_", orderStatus);
	}

	public static void trackNbLowResOrdered(int nb) {
		push("NbLowResOrdered_", nb + "");
	}

	public static void trackCartRecoveryCartSize(int size) {
		// The category already ends with "cart_size=", so a size of 3 produces ".../cart_size=3".
		push("Reactivation_Schedule_Cart_Filled/cart_size=", size + "");
	}

	public static void trackScreenLaunchingCropPreview(String name) {
		push("ScreenLaunchingCropPreview_", name);
	}

	public static void trackPhotoWithZeroSize(Photo photo, int newWidthI, int newHeightI) {

		PointF sourceSize = PhotoArrayRatioAdapter.getPhotoSize(photo);
		// The source sizes are floats, so they print with a decimal, as in "_photoWidth_1024.0".
		push("PhotoZeroSize_", "width_" + newWidthI + "_height_" + newHeightI + "_photoWidth_" + sourceSize.x + "_photoHeight_" + sourceSize.y);
	}

	public static void trackOpenCropFromPreview(String source) {
		push("OpenCropFromPreview_", source);
	}

	public static void trackChangePreviewTab(String tab) {
		push("ChangeTabInPreview_", tab);
	}

	public static void trackQuantityWhenLeavingPreview(int quantity, String event) {
		push("QuantityWhenLeavingPreview_", event + "_" + quantity);
	}

	public static void trackClickOnPriceInPreview() {
		push("ClickOnPriceInPreview", "");
	}

	public static void trackZeroQuantityAfterCropInPreview() {
		push("ZeroQuantityAfterCropInPreview", "");
	}

	public static void trackCrash() {
		// The entry is appended before the blocking flush so the flush finds a non-empty list.
		pushQuareraLog("ThatBoyCrashed");
		flush();
	}

	public static void trackOrderRating(PrintOrderMulti order, boolean orderProcess, boolean print, boolean service, boolean other) {
		final String orderId = order.getId();
		// For example order "A1" with only a print problem and rating 4 yields
		// "order=A1/problems=OrderProcess:NO_Print:YES_Service:NO_Other:NO/rating=4".
		String event = "order=" + orderId +
				"/problems=" + "OrderProcess:" + (orderProcess ? "YES" : "NO") +
				"_Print:" + (print ? "YES" : "NO") +
				"_Service:" + (service ? "YES" : "NO") +
				"_Other:" + (other ? "YES" : "NO") +
				"/rating=" + order.getRating();

		// The rating comment must not be null. The feedback part is appended only when the comment
		// is non-empty.
		if (order.getRatingComment().length() > 0) {
			event = event + "/feedback=" + order.getRatingComment();
		}

		push("UserRatedApp/", event);
	}

	public static void trackOverflowClicked(String event) {
		push("OverflowClicked_", event);
	}

	public static void trackOrderRatingDialogUsage(String event) {
		push("OrderRatingDialogUsage_", event);
	}

	public static void trackPhotoDate(String eventName) {
		push("PhotoDateTime_", eventName);
	}

	public static void trackPhotoSelected(String eventMessage) {
		push("PhotoSelectedFrom_", eventMessage);
	}

	public static void trackSplashScreenTabClick(String eventMessage) {
		push("SplashScreenTab_", eventMessage);
	}

	public static void trackTimelineSelection(String album) {
		push("SelectedPictureInTimeline_", album);
	}

	public static void trackFabUsage(String screen) {
		push("UsedFabFrom_", screen);
	}

	public static void trackTimeline(String suggestion) {
		push("TimelineDataset/", suggestion);
	}

	public static void trackHelpTapped(String activityName) {
		push("ButtonHelpTapped_", activityName);
	}

	public static void trackOrderedPhotosOrigin(int count, int timelineCount, int celebrationCount, int densityCount, int albumsCount) {
		push("OrderedPhotosOrigin_", "totalPrints=" + count +
				"/timeline=" + timelineCount +
				"/celebration=" + celebrationCount +
				"/density=" + densityCount +
				"/albums=" + albumsCount);
	}

	public static void trackTimelineShortcutTapped(String shortcutName, int count) {
		push("TimelineShortcutTapped/name=", shortcutName + "/count=" + count);
	}

	public static void trackPinchToOpenCrop() {
		push("PinchToOpenCrop", "");
	}

	public static void trackPhotoHeaderSelection(String sectionTitle) {
		push("PhotoHeader_", sectionTitle);
	}

	public static void trackPhotoUrl(String photoUrl) {
		push("PhotoUrl_", photoUrl);
	}

	public static void trackDisplayedShortcut(String shortcutName, int count) {
		push("DisplayedShortcut/name=", shortcutName + "/count=" + count);
	}

	public static void trackDetailsScreen(String screen) {
		push("DetailsScreen_", screen);
	}

	public static void trackEditScreen(String screen) {
		push("EditScreen_", screen);
	}

	public static void trackCartClick(String cartButtonTapped) {
		push("ClickedOnCartFrom_", cartButtonTapped);
	}

	public static void trackTextureTooLarge(int width, int size) {
		// The size comes first and the width second, so width 4096 and size 8192 send "8192/4096".
		push("textureTooLarge_", size + "/" + width);
	}
}
