package com.quarera.android.card.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.AppTest;
import com.quarera.android.card.CardFlow;
import com.quarera.android.card.adapters.CardAdapter;
import com.quarera.android.card.managers.CardSessionManager;
import com.quarera.android.card.model.card.Card;
import com.quarera.android.card.utils.CardUtils;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.CouponManager;
import com.quarera.android.ui.CartActivity_;
import com.quarera.android.ui.SelectStoreActivity_;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.enums.COUNTRY;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The card flow, each step from the launcher the way a user goes, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CardFlowTest extends AppTest {

	private CardFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new CardFlow();
	}

	/** One tab per celebration with installed cards, each listing them; a tap opens the card. */
	@Test
	public void theTabsListTheInstalledCardsAndATapOpensTheCard() throws Exception {
		CardSelectionActivity_ selection = flow.launch();

		TabLayout tabs = (TabLayout) selection.findViewById(R.id.menuTabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Christmas", tabs.getTabAt(0).getText());
		assertEquals("Birthday", tabs.getTabAt(1).getText());
		List<Card> cards = cardsOf(CardFlow.cards(selection));
		assertEquals(2, cards.size());
		for (Card card : cards) {
			assertEquals(12, card.getCelebrationId());
			assertTrue(card.getId().startsWith("christmas_"));
			// installed from the assets into the app's external files
			assertTrue(new File(card.getBackgroundPath()).length() > 0);
			assertTrue(card.getBackgroundPath().startsWith(flow.app.getExternalFilesDir(null) + "/Cards/christmas/"));
		}

		CardCreationActivity_ creation = flow.tapCard(selection, 1);
		assertSame(cards.get(1), CardSessionManager.getSelectedCard());
		assertEquals(cards.get(1).getText().getColor(), creation.mTextCard.getCurrentTextColor());
	}

	/**
	 * Next without a photo, then without text, gives the code's dialogs; a photo of the device
	 * picked from the strip is shown in the card; typed text is cut to the card's text box.
	 */
	@Test
	public void aDevicePhotoIsPickedAndTypedTextStaysInTheTextBox() throws Exception {
		flow.takePhoto("IMG_0001.jpg", 1200, 900, Color.rgb(30, 120, 200));
		CardCreationActivity_ creation = flow.tapCard(flow.launch(), 0);
		assertEquals(1, CardFlow.gallery(creation).getAdapter().getItemCount());

		shadowOf(creation).clickMenuItem(R.id.next);
		assertEquals(creation.getString(R.string.dialog_image_empty_content), content(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();

		flow.pickPhoto(creation, 0);
		assertEquals("IMG_0001.jpg", CardSessionManager.getSelectedPhoto().getTitle());
		assertTrue(creation.mImage.getWidth() > 0 && creation.mImage.getHeight() > 0);

		shadowOf(creation).clickMenuItem(R.id.next);
		assertEquals(creation.getString(R.string.dialog_text_empty_content), content(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();

		String typed = "Happy holidays to the whole family, from all of us, with love";
		CardFlow.type(creation.mTextCard, typed);
		String kept = creation.mTextCard.getText().toString();
		// a keystroke that would overflow the box is dropped
		assertTrue(kept, kept.startsWith("Happy") && kept.length() < typed.length());
		assertFalse(CardUtils.isTooLarge(creation.mTextCard, creation.mTextCard.getWidth(), kept));
		assertNull(shadowOf(creation).getNextStartedActivity());
		AppTest.screenshot(creation, "card-creation");
	}

	/**
	 * A coupon brought by a link is checked when the checkout opens, an unknown one refused and
	 * WELCOME20 applied; empty or malformed contact fields are refused in the code's order; the
	 * order reaches the stand-in with the store, contact fields, pack and totals, the card file
	 * uploaded.
	 */
	@Test
	public void checkoutChecksTheContactAndCouponAndPlacesTheOrder() throws Exception {
		CouponManager.setCouponValue("NOSUCHCODE");
		SelectStoreActivity_ stores = flow.toStores("Love", "Times Square");
		CardCheckoutActivity_ checkout = flow.chooseStore(stores, 0);
		flow.waitFor("the coupon refused", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
				&& "Oh no!".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
		assertNull(CouponManager.getCoupon());
		ShadowDialog.getLatestDialog().dismiss();

		// back on the store screen, a link brings WELCOME20, the user goes on again
		checkout.finish();
		CouponManager.setCouponValue("WELCOME20");
		stores.findViewById(R.id.bottom_bar_view).performClick();
		CardCheckoutActivity_ again = CardFlow.next(stores, CardCheckoutActivity_.class);
		TextView discount = (TextView) again.findViewById(R.id.textview_cardcheckout_discountlabel);
		flow.waitFor("the coupon applied", () -> "Discount: - 20%".equals(discount.getText().toString()));

		String[][] steps = {
				{ "", "", "", "", "contact_info_screen_first_name_error_message" },
				{ "Jane", "", "", "", "contact_info_screen_last_name_error_message" },
				{ "Jane", "Doe", "", "", "contact_info_screen_email_missing_error_message" },
				{ "Jane", "Doe", "jane.doe", "", "contact_info_screen_phone_missing_error_message" },
				{ "Jane", "Doe", "jane.doe", "555 0199", "contact_info_screen_invalid_email_error_message" },
				{ "Jane", "Doe", "jane.doe@mail.net", "555 0199", "contact_info_screen_invalid_phone_error_message" } };
		for (String[] step : steps) {
			CardFlow.fillContact(again, step[0], step[1], step[2], step[3]);
			flow.submit(again);
			int message = again.getResources().getIdentifier(step[4], "string", again.getPackageName());
			assertEquals(again.getString(message), ShadowToast.getTextOfLatestToast());
		}
		String card = Cart.getPrintOrderMulti().getPrintItems().get(0).getPhoto().getAppId();
		RadioButton fiveCards = (RadioButton) ((ViewGroup) again.findViewById(R.id.select_quantity_view)).getChildAt(1);
		fiveCards.performClick();
		CardFlow.fillContact(again, "Jane", "Doe", "jane.doe@mail.net", "(212) 555-0199");
		flow.submit(again);
		MaterialDialog terms = (MaterialDialog) ShadowDialog.getLatestDialog();
		terms.getActionButton(DialogAction.POSITIVE).performClick();

		flow.waitFor("the order placed on the server", () -> placed("jane.doe@mail.net") != null);
		PrintOrderMulti order = placed("jane.doe@mail.net");
		assertEquals("w1001", order.getStoreId());
		assertEquals("Jane", order.getFirstName());
		assertEquals("Doe", order.getLastName());
		assertEquals("2125550199", order.getPhoneNumber());
		assertEquals(1, order.getPrintItems().size());
		PrintItem item = order.getPrintItems().get(0);
		assertEquals(1, item.getQuantity());
		assertEquals("5 Cards", PrintProduct.getFromId(COUNTRY.US, "ANDROID", "com.quarera.cardprint", item.getProductId()).getSize());
		assertEquals(10.99, order.getTotal(), 0.001);
		assertEquals(8.79, order.getDiscountedTotal(), 0.001);
		assertEquals("WELCOME20", order.getRequestedCoupon());
		// the stand-in kept the upload only if its bytes gave the announced md5
		String upload = Uri.parse(item.getUrl()).getQueryParameter("gs_filename");
		assertArrayEquals(Files.readAllBytes(new File(card).toPath()), server.getService().getUploadedBytes(upload));
		assertEquals(0, Cart.getNbSelected());
	}

	/**
	 * A link of the app opens the main screen, which keeps its coupon for the card
	 * checkout; a later link to the cart opens the cart while it holds the card.
	 */
	@Test
	public void aLinkBringsItsCouponToTheCheckoutAndOpensTheCart() throws Exception {
		ActivityController<CardSelectionActivity_> main = Robolectric.buildActivity(CardSelectionActivity_.class, link("coupon=WELCOME20")).setup();
		assertEquals("WELCOME20", CouponManager.getCoupon());
		assertNull(main.get().getIntent().getData());

		CardCheckoutActivity_ checkout = flow.chooseStore(flow.toStores("Joy", "Times Square"), 0);
		TextView discount = (TextView) checkout.findViewById(R.id.textview_cardcheckout_discountlabel);
		flow.waitFor("the coupon applied", () -> "Discount: - 20%".equals(discount.getText().toString()));

		main.newIntent(link("screen=cart_recovery"));
		flow.waitFor("the cart opened", () -> shadowOf(checkout).peekNextStartedActivity() != null);
		assertEquals(CartActivity_.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
	}

	/** The app's link with that query, sent to the screen that the manifest gives it. */
	private Intent link(String query) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cardprint://open?" + query)).addCategory(Intent.CATEGORY_BROWSABLE);
		return link.setClassName(flow.app, flow.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
	}

	/** Once submitted, the confirmation opens over the card selection. */
	@Test
	public void theConfirmationOpensOverTheCardSelection() throws Exception {
		CardCheckoutActivity_ checkout = flow.chooseStore(flow.toStores("Merry", "Times Square"), 0);
		CardFlow.fillContact(checkout, "John", "Roe", "john.roe@mail.net", "212 555 0142");
		((CheckBox) checkout.findViewById(R.id.order_tos_checkbox)).setChecked(true);
		flow.submit(checkout);

		flow.waitFor("the confirmation started", () -> shadowOf(checkout).peekNextStartedActivity() != null
				&& shadowOf(checkout).peekNextStartedActivity().getComponent().getClassName().equals(CardOrderConfirmedActivity.class.getName()));
		// the screens started, most recent first: the confirmation, then the card selection below it
		Intent confirmation = shadowOf(checkout).getNextStartedActivity();
		Intent main = shadowOf(checkout).getNextStartedActivity();
		assertEquals(CardSelectionActivity_.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		CardOrderConfirmedActivity confirmed = Robolectric.buildActivity(CardOrderConfirmedActivity.class, confirmation).setup().get();
		View thanks = confirmed.findViewById(R.id.thank_you_text);
		flow.waitFor("the thank-you", () -> thanks.getVisibility() == View.VISIBLE);
		AppTest.screenshot(confirmed, "card-order-confirmed");
		flow.waitFor("the order placed on the server", () -> placed("john.roe@mail.net") != null);
	}

	/** The order of that email placed on the server, or null. */
	static PrintOrderMulti placed(String email) {
		for (PrintOrderMulti order : server.getOrders()) {
			if (email.equals(order.getEmail()) && order.isPersisted()) {
				return order;
			}
		}
		return null;
	}

	private static String content(android.app.Dialog dialog) {
		return ((MaterialDialog) dialog).getContentView().getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static List<Card> cardsOf(RecyclerView list) throws Exception {
		Field cards = CardAdapter.class.getDeclaredField("mListCards");
		cards.setAccessible(true);
		return (List<Card>) cards.get(list.getAdapter());
	}
}
