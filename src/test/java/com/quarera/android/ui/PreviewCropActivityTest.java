/*
 * Tests the crop screen by dispatching synthetic touch events to its TouchImageView. The crop info
 * is read as fractions of the photo, with indices 0 and 2 as left and right edges, so [2] - [0] is
 * the visible width. openCrop reaches the screen from the details pager through the print sizes
 * after adding one print to the cart; done is expected to copy the crop onto that print item,
 * cancel to keep the earlier one, and a photo too small for the print shows the resolution
 * warning.
 */
package com.quarera.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.photocenter.photodetails.PhotoDetailsActivity;
import com.quarera.android.previewsizes.PreviewSizesActivity;
import com.quarera.android.tools.Cart;
import com.quarera.android.widget.TouchImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The crop screen, opened with "readjust" from the print sizes of a photo in the cart:
 * zooming and moving the photo stores the crop on the print item; a photo too small for the
 * print shows the low-resolution warning.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewCropActivityTest extends PhotoAppTest {

	@Test
	public void zoomingAndMovingThePhotoStoresTheCropOnThePrint() throws Exception {
		// At 1600 by 1200 the photo does not raise the warning that the 600 by 450 photo of the
		// third test does.
		photo("Camera", "hill.jpg", 1600, 1200, System.currentTimeMillis() - 5000);
		PreviewCropActivity crop = openCrop(tapPhoto(startHome(), "hill.jpg", PhotoDetailsActivity.class));
		TouchImageView image = (TouchImageView) crop.findViewById(R.id.image);
		// The crop before any gesture is the reference for the zoom checks.
		float[] whole = image.getCropInfo();

		long time = SystemClock.uptimeMillis();
		float x = image.getWidth() / 2f;
		float y = image.getHeight() / 2f;
		// Two taps 150 ms apart at the centre make a double tap; each tap is a down and an up 50
		// ms later.
		touch(image, time, time, MotionEvent.ACTION_DOWN, x, y);
		touch(image, time, time + 50, MotionEvent.ACTION_UP, x, y);
		touch(image, time + 150, time + 150, MotionEvent.ACTION_DOWN, x, y);
		touch(image, time + 150, time + 200, MotionEvent.ACTION_UP, x, y);
		// The zoom is taken to have happened once the visible width falls below 60% of the
		// starting width.
		waitFor("the double tap zoom", () -> image.getCropInfo()[2] - image.getCropInfo()[0] < (whole[2] - whole[0]) * 0.6f);
		// A drag of 40 by 30 pixels, started after the double tap.
		touch(image, time + 1000, time + 1000, MotionEvent.ACTION_DOWN, x, y);
		touch(image, time + 1000, time + 1050, MotionEvent.ACTION_MOVE, x + 40, y + 30);
		touch(image, time + 1000, time + 1100, MotionEvent.ACTION_UP, x + 40, y + 30);
		float[] chosen = image.getCropInfo();
		// The visible width is half the starting one, a zoom of two, within 0.01.
		assertEquals((whole[2] - whole[0]) / 2, chosen[2] - chosen[0], 0.01f);
		// A centred window of width 0.5 would start at 0.25; the drag must have moved the left
		// edge below that.
		assertTrue(chosen[0] < 0.5f - (chosen[2] - chosen[0]) / 2);

		crop.findViewById(R.id.done_crop).performClick();
		// Done closes the screen, awaited before its result is read.
		waitFor("the crop screen closed", () -> crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertArrayEquals(chosen, Cart.getPrintOrderMulti().getPrintItems().get(0).getCropInfo(), 0.0001f);
	}

	@Test
	public void cancelPutsBackTheCropFromBeforeTheChange() throws Exception {
		photo("Camera", "field.jpg", 1600, 1200, System.currentTimeMillis() - 5000);
		PreviewCropActivity crop = openCrop(tapPhoto(startHome(), "field.jpg", PhotoDetailsActivity.class));
		PrintItem item = Cart.getPrintOrderMulti().getPrintItems().get(0);
		// The print item's crop is read before the zoom, for comparison after cancel.
		float[] before = item.getCropInfo();
		TouchImageView image = (TouchImageView) crop.findViewById(R.id.image);
		long time = SystemClock.uptimeMillis();
		touch(image, time, time, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, time, time + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(image, time + 150, time + 150, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, time + 150, time + 200, MotionEvent.ACTION_UP, 100, 100);
		waitFor("the double tap zoom", () -> image.getCropInfo()[2] - image.getCropInfo()[0] < 0.6f);

		crop.findViewById(R.id.cancel_crop).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertEquals(1, Cart.getNbSelected());
		// A delta of 0 requires the exact values from before the change.
		assertArrayEquals(before, Cart.getPrintOrderMulti().getPrintItems().get(0).getCropInfo(), 0f);
	}

	@Test
	public void aPhotoTooSmallForThePrintShowsTheLowResolutionWarning() throws Exception {
		// At 600 by 450 the photo is too small for the print, so the warning already appears on
		// the home screen's tap.
		photo("Camera", "tiny.jpg", 600, 450, System.currentTimeMillis() - 5000);
		SplashScreen home = startHome();
		photoCell(home.findViewById(R.id.pager), "tiny.jpg").performClick();
		// The positive button goes on to the details screen despite the warning.
		assertWarning(home).getActionButton(DialogAction.POSITIVE).performClick();
		PreviewCropActivity crop = openCrop(next(home, PhotoDetailsActivity.class));
		assertEquals(View.VISIBLE, crop.findViewById(R.id.low_quality_icon).getVisibility());

		crop.findViewById(R.id.done_crop).performClick();
		// Done shows the warning again instead of closing without it.
		assertWarning(crop);
	}

	private static MaterialDialog assertWarning(Activity activity) {
		// Returns the latest dialog so a caller can press one of its buttons.
		MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals(activity.getString(R.string.dialog_resolution_title), warning.getTitleView().getText().toString());
		return warning;
	}

	/** From the details pager: print, one card of the photo in the cart, then "readjust". */
	private PreviewCropActivity openCrop(PhotoDetailsActivity details) throws Exception {
		details.findViewById(R.id.print).performClick();
		PreviewSizesActivity sizes = next(details, PreviewSizesActivity.class);
		View oneCard = sizes.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView();
		oneCard.findViewById(R.id.add_quantity).performClick();
		// readjust opens the crop screen for the print just added to the cart.
		oneCard.findViewById(R.id.readjust_button).performClick();
		PreviewCropActivity crop = next(sizes, PreviewCropActivity.class);
		View image = crop.findViewById(R.id.image);
		// Waits until the photo has replaced the thumbnail at full alpha and the crop info exists,
		// which the tests read right away.
		waitFor("the photo in the crop frame", () -> image.getVisibility() == View.VISIBLE && image.getAlpha() == 1f
				&& crop.findViewById(R.id.thumb_image).getVisibility() == View.INVISIBLE
				&& ((TouchImageView) image).getCropInfo() != null);
		return crop;
	}

	private static void touch(View view, long downTime, long time, int action, float x, float y) {
		// A metaState of 0 gives a plain touch; the event is recycled after dispatch, as obtained
		// events are pooled.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
