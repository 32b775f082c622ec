/*
 * Tests the photo edit screen opened from the details pager. The first test samples the centre of
 * an 800x600 photo, applies the filter at list position 2, a brightness of 20 and a left turn,
 * saves, and then checks the new media store row's size and centre colour against a colour worked
 * out by the expected helper. It also checks the result carrying the saved photo, which the
 * details pager takes in. The second test checks that leaving after a change asks for
 * confirmation, while leaving without one finishes at once and saves nothing. assertColor allows a
 * small difference per channel, since the saved file is a JPEG.
 */
package com.quarera.android.photocenter.photodetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.tools.cache.ImageSettings;
import com.quarera.android.ui.PhotoAppTest;
import com.quarera.android.widget.ViewPager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.enums.COLOR_MATRIX;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The edit screen, opened from the details pager, applies a filter and a brightness change,
 * turns the photo and saves it as a new JPEG in the media store, which comes back to the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditActivityTest extends PhotoAppTest {

	@Test
	public void aFilteredBrightenedTurnedPhotoIsSavedAsANewPhotoAndShownInThePager() throws Exception {
		File original = photo("Camera", "walk.jpg", 800, 600, System.currentTimeMillis() - 5000);
		// The centre of the 800x600 photo, (400, 300), becomes (300, 400) in the turned 600x800
		// image compared at the end.
		int originalColor = BitmapFactory.decodeFile(original.getPath()).getPixel(400, 300);
		PhotoDetailsActivity details = tapPhoto(startHome(), "walk.jpg", PhotoDetailsActivity.class);
		details.findViewById(R.id.edit).performClick();
		PhotoEditActivity edit = next(details, PhotoEditActivity.class);
		RecyclerView filters = (RecyclerView) edit.findViewById(R.id.filters_recycler_view);
		// Alpha 1 means the list has faded in after the load, and the holder at position 2 must
		// exist for the tap below.
		waitFor("the photo loaded and the filters shown", () -> filters.getAlpha() == 1f
				&& filters.findViewHolderForAdapterPosition(2) != null);

		// Auto-enhance runs in the background from the moment the photo is shown; on this host the
		// platform refuses RenderScript's ScriptC kernels, so the enhanced image never comes and a
		// tap on the wand only waits for it (the saved colours below have no enhancement).
		edit.findViewById(R.id.ll_magic_button).performClick();
		// After the tap the wand is left at 0.6 alpha; no enhanced image is applied.
		assertEquals(0.6f, edit.findViewById(R.id.iv_magic_wand).getAlpha(), 0f);
		// The expected colour uses COLOR_MATRIX matrix 2, so this list position and that index
		// must stay in step.
		filters.findViewHolderForAdapterPosition(2).itemView.performClick();
		edit.findViewById(R.id.tune_button).performClick();
		edit.findViewById(R.id.ll_brightness_button).performClick();
		((SeekBar) edit.findViewById(R.id.settings_seekbar)).setProgress(20);
		edit.findViewById(R.id.seekbar_done).performClick();
		edit.findViewById(R.id.rotate_left).performClick();
		edit.findViewById(R.id.save).performClick();
		// Saving finishes after the click returns; the activity finishing marks its end.
		waitFor("the edited photo saved", () -> edit.isFinishing());

		// Only rows under /Pictures/Quarera/ count, so the original in Camera is left out and one
		// new row is expected.
		List<ContentValues> saved = mediaStore.rowsOf("/Pictures/Quarera/");
		assertEquals(1, saved.size());
		Bitmap image = BitmapFactory.decodeFile(saved.get(0).getAsString(MediaStore.Images.Media.DATA));
		// A quarter turn swaps the sides: 800x600 becomes 600x800.
		assertEquals(600, image.getWidth());
		assertEquals(800, image.getHeight());
		assertColor(expected(originalColor, COLOR_MATRIX.getMatrices().get(2), 20), image.getPixel(300, 400));

		// Result code 788 carries the new photo, whose app id is the new row's _ID.
		assertEquals(788, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		Photo edited = (Photo) result.getSerializableExtra("photo");
		assertEquals(saved.get(0).getAsString(MediaStore.Images.Media._ID), edited.getAppId());
		// The result is fed to the details screen by hand; its pager then holds two photos and it
		// sets result code 798 for the home.
		shadowOf(details).receiveResult(new Intent(details, PhotoEditActivity.class), 788, result);
		ViewPager pager = (ViewPager) details.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(798, shadowOf(details).getResultCode());
	}

	@Test
	public void leavingWithAChangeAsksFirstAndWithoutLeavesAtOnce() throws Exception {
		photo("Camera", "road.jpg", 800, 600, System.currentTimeMillis() - 5000);
		PhotoDetailsActivity details = tapPhoto(startHome(), "road.jpg", PhotoDetailsActivity.class);
		details.findViewById(R.id.edit).performClick();
		PhotoEditActivity edit = next(details, PhotoEditActivity.class);
		// the list is shown, then faded in, once the photo is loaded
		waitFor("the photo loaded", () -> edit.findViewById(R.id.filters_recycler_view).getVisibility() == View.VISIBLE
				&& edit.findViewById(R.id.filters_recycler_view).getAlpha() == 1f);
		// A turn alone counts as a change that needs confirming.
		edit.findViewById(R.id.rotate_left).performClick();
		edit.findViewById(R.id.back).performClick();
		MaterialDialog discard = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Discard changes?", discard.getTitleView().getText().toString());
		// Until the discard is confirmed the screen stays open.
		assertFalse(edit.isFinishing());
		discard.getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(edit.isFinishing());

		details.findViewById(R.id.edit).performClick();
		PhotoEditActivity unchanged = next(details, PhotoEditActivity.class);
		// With no change, back finishes at once, with no dialog.
		unchanged.findViewById(R.id.back).performClick();
		assertTrue(unchanged.isFinishing());
		// Neither visit saved a photo.
		assertEquals(0, mediaStore.rowsOf("/Pictures/Quarera/").size());
	}

	/** The colour the screen shows: brightness then the filter, as the edit screen's colour filter. */
	private static int expected(int color, COLOR_MATRIX filter, int brightness) {
		// postConcat applies each new matrix after the ones already there, so the brightness acts
		// on the colour first and the filter second.
		ColorMatrix matrix = new ColorMatrix();
		// Only brightness is set; the other settings are null.
		matrix.postConcat(new ImageSettings(null, brightness, null).getSettingsMatrix());
		matrix.postConcat(new ColorMatrix(filter.getMatrixTab()));
		// Drawing through a real paint onto a 1x1 bitmap gives the platform's own rounding and
		// clamping to 0..255.
		Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(pixel).drawPaint(paint);
		return pixel.getPixel(0, 0);
	}

	private static void assertColor(int expected, int actual) {
		// Alpha is not compared; each colour channel may differ by up to 4 to absorb JPEG loss.
		String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
		assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 4);
		assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) <= 4);
		assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 4);
	}
}
