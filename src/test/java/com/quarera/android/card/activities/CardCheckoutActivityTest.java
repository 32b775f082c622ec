package com.quarera.android.card.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.AppTest;
import com.quarera.android.card.CardFlow;
import com.quarera.android.card.utils.GenerateCardService;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.Stores;
import com.quarera.android.ui.SelectStoreActivity_;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.conf.Config;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rules the card checkout rests on. */
@RunWith(RobolectricTestRunner.class)
public class CardCheckoutActivityTest extends AppTest {

	/**
	 * A returning user's favourite store lets the checkout open before the card is rendered: the
	 * screen stays open on its first resume with the cart still empty, the submit waits behind
	 * "Generating your card" until the card file is in the cart, then the order is placed. Back on
	 * the screen after that (a resume after a pause, the cart now empty), it closes.
	 */
	@Test
	public void aCheckoutOpenedBeforeTheCardIsRenderedWaitsForIt() throws Exception {
		CardFlow flow = new CardFlow();
		PrintStore favourite = RPC.getRpcService().getPrintStores3(40.7580, -73.9855,
				Collections.singletonList(PrintProduct.getDefault(Config.getCountry(), "ANDROID", "com.quarera.cardprint").getId())).get(0);
		Stores.addFavoriteStore(favourite);
		flow.takePhoto("IMG_2001.jpg", 800, 600, 0xff884422);
		CardCreationActivity_ creation = flow.tapCard(flow.launch(), 1);
		flow.pickPhoto(creation, 0);
		CardFlow.type(creation.mTextCard, "Soon");
		flow.holdBack(GenerateCardService.class);
		shadowOf(creation).clickMenuItem(R.id.next);
		SelectStoreActivity_ stores = CardFlow.next(creation, SelectStoreActivity_.class);
		assertEquals(favourite, Cart.selectedStore);

		stores.findViewById(R.id.bottom_bar_view).performClick();
		Intent intent = shadowOf(stores).getNextStartedActivity();
		ActivityController<CardCheckoutActivity_> controller = Robolectric.buildActivity(CardCheckoutActivity_.class, intent).setup();
		CardCheckoutActivity_ checkout = controller.get();
		assertEquals(0, Cart.getNbSelected());
		assertFalse(checkout.isFinishing());
		CardFlow.fillContact(checkout, "Ann", "Lee", "ann.lee@mail.net", "3125550117");
		((CheckBox) checkout.findViewById(R.id.order_tos_checkbox)).setChecked(true);
		flow.submit(checkout);
		MaterialDialog generating = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Generating your card", generating.getContentView().getText().toString());
		assertTrue(generating.isShowing());

		flow.release();
		flow.waitFor("the order placed once the card is in the cart", () -> CardFlowTest.placed("ann.lee@mail.net") != null);
		assertFalse(generating.isShowing());
		assertEquals(favourite.getId(), CardFlowTest.placed("ann.lee@mail.net").getStoreId());
		assertNotNull(CardFlowTest.placed("ann.lee@mail.net").getPrintItems().get(0).getUrl());

		controller.pause().resume();
		assertTrue(checkout.isFinishing());
	}
}
