/*
 * Drives the size pages of PreviewSizesActivity on one 800x600 device photo and checks what each +
 * and − does to the cart. The tests cover the quantity cap and the crop stored on the first added
 * print, the refusal when the cart already holds 200 photos, and a page resetting after its print
 * is removed through Cart directly. open() supplies the activity, and
 * PreviewSizesActivityTest.page reaches each size's view.
 */
package com.quarera.android.previewsizes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.MediaManager;
import com.quarera.android.ui.PhotoAppTest;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.enums.APP;
import com.robinhood.ticker.TickerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules of one size's page (PreviewSizeFragment): the first + crops the photo to the print,
 * quantities stop at 20, a full cart refuses a new print, and a print taken out of the cart
 * elsewhere comes back to 0.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewSizeFragmentTest extends PhotoAppTest {

	@Test
	public void theFirstAddCropsThePhotoToThePrintAndTheQuantityStopsAtTwenty() throws Exception {
		View oneCard = PreviewSizesActivityTest.page(open(), 0);
		waitFor("the preview", () -> ((ImageView) oneCard.findViewById(R.id.image_view)).getDrawable() != null);
		// 21 presses, one more than the cap, so the last one must be refused.
		for (int i = 0; i < 21; i++) {
			oneCard.findViewById(R.id.add_quantity).performClick();
		}
		assertEquals("20", text(oneCard, R.id.quantity));
		// 20 × $2.99 = $59.80.
		assertEquals("$59.80", ((TickerView) oneCard.findViewById(R.id.price_text_view)).getText());
		// The only cart item is the one this page created.
		PrintItem item = Cart.getPrintOrderMulti().getPrintItems().get(0);
		assertEquals(20, item.getQuantity());
		// 800x600 at 7:5 (a card): the whole width, 571 of the 600 rows, centred
		assertArrayEquals(new float[] {0f, 14.5f / 600, 1f, 585.5f / 600}, item.getCropInfo(), 0.002f);
	}

	@Test
	public void aFullCartRefusesANewPrint() throws Exception {
		List<Photo> others = new ArrayList<>();
		// 200 photos are selected before the page opens, so the + below meets a cart that already
		// holds them.
		for (int i = 0; i < 200; i++) {
			Photo other = new Photo(1000, server.getUrl() + "/photo/p" + i + ".jpg?w=1000&h=750");
			other.setAppId(APP.FACEBOOK, "p" + i);
			others.add(other);
		}
		Cart.selectAll(others);
		View oneCard = PreviewSizesActivityTest.page(open(), 0);
		oneCard.findViewById(R.id.add_quantity).performClick();

		// The quantity stays at 0 and the cart still counts 200.
		assertEquals("0", text(oneCard, R.id.quantity));
		assertEquals(200, Cart.getNbSelected());
		waitFor("the message", () -> ShadowDialog.getLatestDialog() != null);
		// The dialog's text is the error string formatted with 200.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cart_too_many_photos_error_message, 200),
				((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
	}

	@Test
	public void aPrintTakenOutOfTheCartElsewhereGoesBackToZero() throws Exception {
		PreviewSizesActivity sizes = open();
		// Page 1 is the five-card size; two presses give it quantity 2.
		View fiveCards = PreviewSizesActivityTest.page(sizes, 1);
		fiveCards.findViewById(R.id.add_quantity).performClick();
		fiveCards.findViewById(R.id.add_quantity).performClick();
		PrintItem item = Cart.getPrintOrderMulti().getPrintItems().get(0);

		// The item leaves the cart through Cart, not through the page, yet the page's quantity and
		// price still drop to 0.
		Cart.remove(item.getPhoto(), item.getProductId());
		assertEquals("0", text(fiveCards, R.id.quantity));
		assertEquals("$0.00", ((TickerView) fiveCards.findViewById(R.id.price_text_view)).getText());
		// The next + starts again from 0, giving 1 rather than 3.
		fiveCards.findViewById(R.id.add_quantity).performClick();
		assertEquals(1, Cart.getPrintOrderMulti().getPrintItems().get(0).getQuantity());
	}

	/** The sizes of an 800x600 device photo, as the details pager's print button opens them. */
	private PreviewSizesActivity open() throws Exception {
		photo("Camera", "park.jpg", 800, 600, System.currentTimeMillis() - 5000);
		Photo photo = MediaManager.getDevicePhotos(null, null).get(0);
		// The photo travels in the ".photo" extra; setup() takes the activity through create,
		// start and resume, so its pager pages exist when the tests look them up.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewSizesActivity.class).putExtra(".photo", photo);
		return Robolectric.buildActivity(PreviewSizesActivity.class, intent).setup().get();
	}
}
