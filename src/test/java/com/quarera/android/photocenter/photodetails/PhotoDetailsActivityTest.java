/*
 * Tests the photo details pager opened from the home's photos tab, using the PhotoAppTest helpers
 * to add photos, start the home, tap a photo and follow the next started screen. Photos are given
 * falling timestamps, so first.jpg, second.jpg and third.jpg take pager positions 0, 1 and 2,
 * which the current item checks rely on. Share is checked on the chooser intent; delete is
 * confirmed in a MaterialDialog and checked by the file, a media scanner broadcast, the pager's
 * count and position, and the result code the home reloads on. A photo put in the cart through the
 * print screen can't be deleted.
 */
package com.quarera.android.photocenter.photodetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.previewsizes.PreviewSizesActivity;
import com.quarera.android.ui.PhotoAppTest;
import com.quarera.android.ui.SplashScreen;
import com.quarera.android.widget.ViewPager;
import com.quarera.cardprint.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A photo tapped in the home's photos tab opens the details pager on that photo; share
 * sends its file, delete removes the file and the photo from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoDetailsActivityTest extends PhotoAppTest {

	@Test
	public void thePagerOpensOnTheTappedPhotoThenSharesAndDeletesIt() throws Exception {
		// Offsets of 1000, 2000 and 3000 ms before now give the newest-first order first, second,
		// third.
		long now = System.currentTimeMillis();
		photo("Camera", "first.jpg", 800, 600, now - 1000);
		File second = photo("Camera", "second.jpg", 800, 600, now - 2000);
		photo("Camera", "third.jpg", 800, 600, now - 3000);
		SplashScreen home = startHome();
		PhotoDetailsActivity details = tapPhoto(home, "second.jpg", PhotoDetailsActivity.class);
		ViewPager pager = (ViewPager) details.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// Opening on second.jpg puts the pager at position 1 of 3.
		assertEquals(1, pager.getCurrentItem());

		details.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream is the photo's file URI, not a media store content URI.
		assertEquals(Uri.fromFile(second), send.getParcelableExtra(Intent.EXTRA_STREAM));

		details.findViewById(R.id.delete).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		assertFalse(second.exists());
		// Every broadcast is checked; a scan request for the deleted file's URI must be among them
		// so the media store drops the photo.
		boolean scanned = false;
		for (Intent broadcast : shadowOf(details).getBroadcastIntents()) {
			scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction()) && Uri.fromFile(second).equals(broadcast.getData());
		}
		assertTrue(scanned);
		// The pager changes after the dialog's click, so the main looper is run 300 ms ahead
		// before it is read.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(2, pager.getAdapter().getCount());
		// With position 1 of three removed the pager stays at 1, now on third.jpg, and second.jpg
		// has no cell.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(null, photoCell(pager, "second.jpg"));

		// the home reloads its tabs on the result: the photo is gone from the photos tab
		assertEquals(798, shadowOf(details).getResultCode());
		// The result is handed to the home by hand; its request intent names the details screen.
		shadowOf(home).receiveResult(new Intent(home, PhotoDetailsActivity.class), 798, null);
		// third.jpg must still be there, so an emptied tab does not pass as a reload.
		waitFor("the photos tab without the deleted photo", () -> photoCell(home.findViewById(R.id.pager), "second.jpg") == null
				&& photoCell(home.findViewById(R.id.pager), "third.jpg") != null);
	}

	@Test
	public void deletingTheLastPhotoThenTheOneBeforeLeavesTheFirst() throws Exception {
		long now = System.currentTimeMillis();
		photo("Camera", "first.jpg", 800, 600, now - 1000);
		File second = photo("Camera", "second.jpg", 800, 600, now - 2000);
		File third = photo("Camera", "third.jpg", 800, 600, now - 3000);
		PhotoDetailsActivity details = tapPhoto(startHome(), "third.jpg", PhotoDetailsActivity.class);
		ViewPager pager = (ViewPager) details.findViewById(R.id.viewpager);
		// third.jpg is last, at position 2 of 3.
		assertEquals(2, pager.getCurrentItem());
		// Order matters: after third.jpg goes the pager shows second.jpg, so the next delete
		// removes it; one photo is left, at position 0.
		for (File deleted : new File[] { third, second }) {
			details.findViewById(R.id.delete).performClick();
			((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			assertFalse(deleted.exists());
		}
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void aPhotoInTheCartCannotBeDeleted() throws Exception {
		File kept = photo("Camera", "kept.jpg", 800, 600, System.currentTimeMillis() - 1000);
		PhotoDetailsActivity details = tapPhoto(startHome(), "kept.jpg", PhotoDetailsActivity.class);
		// Print opens the sizes screen; add_quantity on its first page puts the photo in the cart.
		details.findViewById(R.id.print).performClick();
		PreviewSizesActivity sizes = next(details, PreviewSizesActivity.class);
		// android:switcher:<pager id>:0 is the tag a FragmentPagerAdapter gives its first page.
		sizes.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")
				.getView().findViewById(R.id.add_quantity).performClick();

		details.findViewById(R.id.delete).performClick();
		// The refusal is a toast with no dialog, and the file stays.
		assertEquals("You can't delete a picture that is in your cart", ShadowToast.getTextOfLatestToast());
		assertTrue(kept.exists());
	}
}
