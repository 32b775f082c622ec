/*
 * Tests the cart screen on device photos that PhotoAppTest's photo() creates. MediaManager lists
 * these photos and Cart holds the selection that the screen shows. The first test opens the cart
 * through SplashScreen's "nextActivity" extra and traces quantity changes, removal with undo from
 * the snackbar, and both coupon outcomes through the coupon dialog. The second shows that removing
 * the only print finishes the screen. The third shows that a photo the home's photos tab leaves
 * out stays in the cart.
 */
package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nispok.snackbar.SnackbarManager;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.MediaManager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.conf.Config;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cart (opened by the home's deep link extra "nextActivity"): quantities change the
 * total, a removed print comes back with undo, a wrong coupon is refused and WELCOME20 applies.
 */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest extends PhotoAppTest {

	@Test
	public void quantitiesChangeTheTotalRemoveCanBeUndoneAndCouponsAreChecked() throws Exception {
		// Both photos get timestamps in the past, one and two seconds before now.
		long now = System.currentTimeMillis();
		photo("Camera", "one.jpg", 800, 600, now - 1000);
		photo("Camera", "two.jpg", 800, 600, now - 2000);
		List<Photo> photos = MediaManager.getDevicePhotos(null, null);
		List<PrintProduct> cards = PrintProduct.getAll(Config.getCountry(), "ANDROID", Quarera.getAppPackageName());
		// One print each of the first two products from the country's list.
		Cart.addPhoto(photos.get(0), cards.get(0));
		Cart.addPhoto(photos.get(1), cards.get(1));

		Intent deepLink = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
				.putExtra("nextActivity", CartActivity_.class.getName());
		SplashScreen home = Robolectric.buildActivity(SplashScreen.class, deepLink).setup().get();
		waitFor("the cart opened by the deep link", () -> shadowOf(home).peekNextStartedActivity() != null);
		CartActivity_ cart = next(home, CartActivity_.class);
		RecyclerView items = (RecyclerView) cart.findViewById(R.id.order_preview_recycler);
		assertEquals(2, items.getAdapter().getItemCount());
		// One print of each: 13.98. A second print of the first product adds 2.99 (16.97), so the
		// first costs 2.99 and the second 10.99, which matches the total once the first is
		// removed.
		assertEquals("$13.98", text(cart, R.id.bottom_bar_total_price));

		View first = items.findViewHolderForAdapterPosition(0).itemView;
		first.findViewById(R.id.add_quantity).performClick();
		assertEquals("2", text(first, R.id.quantity));
		assertEquals("$16.97", text(cart, R.id.bottom_bar_total_price));
		// Two minus clicks: the first takes quantity 2 to 1, the second takes it to 0 and removes
		// the row.
		first.findViewById(R.id.substract_quantity).performClick();
		first.findViewById(R.id.substract_quantity).performClick();
		assertEquals(1, items.getAdapter().getItemCount());
		assertEquals(1, Cart.getNbSelected());
		assertEquals("$10.99", text(cart, R.id.bottom_bar_total_price));
		// The snackbar's action button is the undo; it restores the row, the count and the 13.98
		// total.
		waitFor("the undo offer", () -> SnackbarManager.getCurrentSnackbar() != null);
		SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
		assertEquals(2, items.getAdapter().getItemCount());
		assertEquals(2, Cart.getNbSelected());
		assertEquals("$13.98", text(cart, R.id.bottom_bar_total_price));

		// An unknown code yields the "Oh no!" dialog.
		applyCoupon(cart, "NOPE");
		waitFor("the coupon refused", () -> "Oh no!".equals(dialogTitle()));
		applyCoupon(cart, "WELCOME20");
		waitFor("the coupon applied", () -> "Sweeeet! 20% off!".equals(dialogTitle()));
		// The button's label changes to show the discount.
		assertEquals("20% off", ((Button) cart.findViewById(R.id.apply_coupon)).getText().toString());
		// 13.98 × 0.8 = 11.184; the tolerance allows for floating-point error.
		assertEquals(13.98 * 0.8, Cart.getPrintOrderMulti().getDiscountedTotal(), 0.001);
	}

	@Test
	public void removingTheLastPrintClosesTheCart() throws Exception {
		photo("Camera", "only.jpg", 800, 600, System.currentTimeMillis() - 1000);
		// The photo is added with no product.
		Cart.addPhoto(MediaManager.getDevicePhotos(null, null).get(0), null);
		CartActivity_ cart = Robolectric.buildActivity(CartActivity_.class,
				CartActivity_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
		RecyclerView items = (RecyclerView) cart.findViewById(R.id.order_preview_recycler);

		// Quantity 1 minus one removes the last print.
		items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.substract_quantity).performClick();
		assertEquals(0, Cart.getNbSelected());
		assertTrue(cart.isFinishing());
	}

	@Test
	public void aPhotoThatTheHomesPhotosTabLeavesOutStaysInTheCart() throws Exception {
		long now = System.currentTimeMillis();
		photo("Camera", "one.jpg", 800, 600, now - 1000);
		photo("PhotoBook", "book.jpg", 800, 600, now - 2000);
		// The second listed device photo goes into the cart; invalidating the cache makes the home
		// read the photos afresh.
		Cart.addPhoto(MediaManager.getDevicePhotos(null, null).get(1), null);
		MediaManager.invalidateCache();

		SplashScreen home = startHome();
		waitFor("the photos tab", () -> photoCell(home.findViewById(R.id.pager), "one.jpg") != null);
		// The tab shows one.jpg but not book.jpg, yet the cart keeps its print and MediaManager
		// still lists both photos.
		assertEquals(null, photoCell(home.findViewById(R.id.pager), "book.jpg"));
		assertEquals(1, Cart.getNbSelected());
		assertEquals(2, MediaManager.getDevicePhotos(null, null).size());
	}

	/**
	 * Opens the coupon dialog, types the code into its EditText and presses the positive button.
	 */
	private static void applyCoupon(CartActivity_ cart, String code) {
		cart.findViewById(R.id.apply_coupon).performClick();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.getCustomView()).setText(code);
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
	}

	/**
	 * Returns null while the latest dialog is not showing, so waitFor keeps waiting until a dialog
	 * with the expected title is on screen.
	 */
	private static String dialogTitle() {
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		return dialog.isShowing() ? dialog.getTitleView().getText().toString() : null;
	}
}
