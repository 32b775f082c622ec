/*
 * Drives the photo checkout end to end under Robolectric: a photo goes into the cart, the splash
 * screen is started with a deep-link extra, and the checkout it starts is built by next(). One
 * test walks the store picker, the contact checks, the pickup dialog and the order placement, then
 * reads back the order the test server received and the confirmation screen. The other checks the
 * coupon retries for a first-time user. Both start from the inherited startApp and from
 * noStoreYet, which leave an empty cart and no chosen store.
 */
package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.Quarera;
import com.quarera.android.card.CardFlow;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.service.Services;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.CouponManager;
import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.Users;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.conf.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo checkout (opened by the home's deep link extra "nextActivity"): the contact
 * fields are checked, the store chosen on the store screen is shown, and submitting places the
 * order on the stand-in server; the order-confirmed screen follows.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest extends PhotoAppTest {

	/** No store chosen, none in the favourites, no store search of an earlier test held back. */
	@Before
	public void noStoreYet() throws Exception {
		// Points the store search's geocoding at the test server's URL, set before each test so it
		// is in place before the store screen is opened.
		System.setProperty("quarera.geocodingUrl", server.getGeocodingUrl());
		// Drops stores remembered by earlier tests, so the checkout opens with the empty-store
		// container asserted in the first test.
		CardFlow.forgetStores();
	}

	/** A photo in the cart, then the checkout that the home's deep link opens. */
	private CheckoutActivity_ openCheckoutWithAPhoto() throws Exception {
		// getDevicePhotos(null, null).get(0) below takes the first device photo, which is this one
		// when the media store holds no other.
		photo("Camera", "lake.jpg", 800, 600, System.currentTimeMillis() - 5000);
		// Index 1 of the product list for the configured country and this app is used, so the list
		// must hold at least two products.
		Cart.addPhoto(MediaManager.getDevicePhotos(null, null).get(0),
				PrintProduct.getAll(Config.getCountry(), "ANDROID", Quarera.getAppPackageName()).get(1));
		// The extra carries the checkout's class name; the splash screen is expected to start that
		// activity, which the wait below checks.
		Intent deepLink = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
				.putExtra("nextActivity", CheckoutActivity_.class.getName());
		SplashScreen home = Robolectric.buildActivity(SplashScreen.class, deepLink).setup().get();
		// peekNextStartedActivity leaves the intent in place, so next() can still take it and
		// build the checkout from it.
		waitFor("the checkout opened by the deep link", () -> shadowOf(home).peekNextStartedActivity() != null);
		return next(home, CheckoutActivity_.class);
	}

	/**
	 * The store screen's result is handed back by receiveResult because the two activities were
	 * built separately; only its result code goes back, with null data.
	 */
	@Test
	public void theContactIsCheckedAndTheOrderGoesToTheChosenStore() throws Exception {
		CheckoutActivity_ checkout = openCheckoutWithAPhoto();
		assertEquals(View.VISIBLE, checkout.findViewById(R.id.store_empty_container).getVisibility());

		checkout.findViewById(R.id.select_store_button).performClick();
		SelectStoreActivity_ stores = next(checkout, SelectStoreActivity_.class);
		ListView list = (ListView) stores.findViewById(R.id.listview);
		// The search field lives in the action bar's custom view, not in the activity's layout.
		TextView search = (TextView) stores.getSupportActionBar().getCustomView().findViewById(R.id.search);
		search.setText("Times Square");
		// IME_ACTION_SEARCH fires the editor action as the keyboard's search key would, starting
		// the store search.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Waits for rows and for the loading view to go away, so the list holds the search result
		// and not an earlier state.
		waitFor("the stores near Times Square", () -> list.getChildCount() > 0
				&& stores.findViewById(R.id.loading_store_list_view).getVisibility() != View.VISIBLE);
		// Row 0 is the store the checkout later names "Walgreens Times Square" and the order
		// carries as "w1001".
		list.getChildAt(0).performClick();
		stores.finish();
		shadowOf(checkout).receiveResult(new Intent(checkout, SelectStoreActivity_.class), shadowOf(stores).getResultCode(), null);
		waitFor("the chosen store on the checkout", () -> "Walgreens Times Square".equals(text(checkout, R.id.store_name)));

		// Each fill and click below leaves exactly one field wrong: here the empty first name,
		// then an email with no top-level domain, then a phone with nine digits.
		CardFlow.fillContact(checkout, "", "Doe", "jane.doe@mail.org", "212-555-0199");
		checkout.findViewById(R.id.bottom_bar_view).performClick();
		assertEquals(checkout.getString(R.string.contact_info_screen_first_name_error_message), ShadowToast.getTextOfLatestToast());
		CardFlow.fillContact(checkout, "Jane", "Doe", "jane.doe@mail", "212-555-0199");
		checkout.findViewById(R.id.bottom_bar_view).performClick();
		assertEquals(checkout.getString(R.string.contact_info_screen_invalid_email_error_message), ShadowToast.getTextOfLatestToast());
		CardFlow.fillContact(checkout, "Jane", "Doe", "jane.doe@mail.org", "212-555-019");
		checkout.findViewById(R.id.bottom_bar_view).performClick();
		assertEquals(checkout.getString(R.string.contact_info_screen_invalid_phone_error_message), ShadowToast.getTextOfLatestToast());

		// With every field valid, the click opens the pickup agreement dialog instead of a toast.
		CardFlow.fillContact(checkout, "Jane", "Doe", "jane.doe@mail.org", "212-555-0199");
		checkout.findViewById(R.id.bottom_bar_view).performClick();
		waitFor("the pickup agreement", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// runStarted is called on each poll so the queued service work runs and sends the order;
		// the wait ends when exactly one order has arrived.
		waitFor("the order placed on the server", () -> {
			Services.runStarted();
			return server.getOrders().size() == 1;
		});
		PrintOrderMulti order = server.getOrders().get(0);
		assertEquals("w1001", order.getStoreId());
		assertEquals("Jane", order.getFirstName());
		// The phone is stored without dashes: "212-555-0199" becomes "2125550199".
		assertEquals("2125550199", order.getPhoneNumber());
		assertEquals(1, order.getPrintItems().size());
		// Placing the order leaves no print selected in the cart.
		assertEquals(0, Cart.getNbSelected());

		// the confirmation is shown over the main screen, which comes back to the top
		OrderConfirmedActivity confirmed = next(checkout, OrderConfirmedActivity.class);
		// Besides the confirmation, the checkout starts the main card-selection screen, checked
		// here by class name.
		assertEquals(CardSelectionActivity_.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
		// The confirmation animates in; the wait ends when the thanks is visible and the text and
		// buttons have reached full alpha.
		waitFor("the thanks, the text and the close button", () -> confirmed.findViewById(R.id.thank_you_text).getVisibility() == View.VISIBLE
				&& confirmed.findViewById(R.id.text_ll).getAlpha() == 1f && confirmed.findViewById(R.id.buttons_ll).getAlpha() == 1f);
		screenshot(confirmed, "order-confirmed");
	}

	/**
	 * The entered coupon "NOPE" is refused; the checkout then tries EMERGENCY_COUPON, also
	 * refused, so applyPrintCoupon4 is called twice and no more.
	 */
	@Test
	public void aFirstTimeUsersRefusedCouponIsFollowedByOneTryOfTheEmergencyCoupon() throws Exception {
		// a first-time user: the order of the other test acknowledges "firstPrint"
		Users.getUser().getFeaturesAcknowledged().remove("firstPrint");
		// Calls made before this test are the base, so only this test's calls are counted.
		int calls = server.getCalls("applyPrintCoupon4").size();
		CouponManager.setCouponValue("NOPE");
		openCheckoutWithAPhoto();
		// The refusal toast names the emergency coupon, which shows the second try took place.
		waitFor("the emergency coupon's refusal", () -> ("Unknown coupon code " + CheckoutActivity.EMERGENCY_COUPON).equals(ShadowToast.getTextOfLatestToast()));
		long later = System.currentTimeMillis() + 2000;
		// Waits two seconds of wall-clock time, giving any further retry time to reach the server.
		waitFor("two seconds more", () -> System.currentTimeMillis() > later);
		// Base plus 2: one call for "NOPE" and one for the emergency coupon.
		assertEquals(calls + 2, server.getCalls("applyPrintCoupon4").size());
	}
}
