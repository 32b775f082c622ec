/*
 * Walks from the home grid through a photo's details to PreviewSizesActivity, then checks that
 * each size page's + and − change that size's cart item while the page subtotal and the activity's
 * cart total follow. page() is also used by PreviewSizeFragmentTest to reach a size's view.
 */
package com.quarera.android.previewsizes;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.quarera.android.photocenter.photodetails.PhotoDetailsActivity;
import com.quarera.android.tools.Cart;
import com.quarera.android.ui.PhotoAppTest;
import com.quarera.cardprint.R;
import com.robinhood.ticker.TickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The print button of the details pager opens the sizes of the photo (this app's
 * products: the cards); + and − change each size's quantity in the cart, and the subtotal and the
 * cart total follow the prices.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewSizesActivityTest extends PhotoAppTest {

	@Test
	public void plusAndMinusChangeTheQuantitiesInTheCartAndThePricesFollow() throws Exception {
		photo("Camera", "garden.jpg", 800, 600, System.currentTimeMillis() - 5000);
		// Tapping the photo opens its details pager, whose print button starts the sizes activity.
		PhotoDetailsActivity details = tapPhoto(startHome(), "garden.jpg", PhotoDetailsActivity.class);
		details.findViewById(R.id.print).performClick();
		PreviewSizesActivity sizes = next(details, PreviewSizesActivity.class);
		View oneCard = page(sizes, 0);
		View fiveCards = page(sizes, 1);
		assertEquals("$2.99 ea.", text(oneCard, R.id.unit_cost_text));
		assertEquals("$10.99 ea.", text(fiveCards, R.id.unit_cost_text));

		oneCard.findViewById(R.id.add_quantity).performClick();
		oneCard.findViewById(R.id.add_quantity).performClick();
		fiveCards.findViewById(R.id.add_quantity).performClick();
		// After two + on one card and one + on five cards, one card shows 2 at 2 × $2.99 = $5.98.
		// The cart counts 2 items, not 3 prints, and the total is $5.98 + $10.99 = $16.97.
		assertEquals("2", text(oneCard, R.id.quantity));
		assertEquals("$5.98", ((TickerView) oneCard.findViewById(R.id.price_text_view)).getText());
		assertEquals(2, Cart.getNbSelected());
		assertEquals("$16.97", text(sizes, R.id.cart_text));

		oneCard.findViewById(R.id.substract_quantity).performClick();
		assertEquals("$2.99", ((TickerView) oneCard.findViewById(R.id.price_text_view)).getText());
		oneCard.findViewById(R.id.substract_quantity).performClick();
		// The second − takes one card to 0, and the cart is left with 1 item and only the five
		// cards' $10.99.
		assertEquals("0", text(oneCard, R.id.quantity));
		assertEquals("$0.00", ((TickerView) oneCard.findViewById(R.id.price_text_view)).getText());
		assertEquals(1, Cart.getNbSelected());
		assertEquals("$10.99", text(sizes, R.id.cart_text));
	}

	/** The page of the sizes pager at that position. */
	static View page(PreviewSizesActivity sizes, int position) {
		// Looks the page up by the tag FragmentPagerAdapter gives its fragments,
		// "android:switcher:" + pager id + ":" + position, so that page's fragment must already
		// exist or the lookup finds nothing.
		return sizes.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
	}
}
