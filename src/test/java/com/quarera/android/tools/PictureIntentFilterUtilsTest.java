/*
 * Tests images shared to the app. Before each test, after start-up, a device media store is
 * installed. devicePhoto adds a JPEG to it under the next id and returns its content URI, and
 * waitForStarted drains started activities until the wanted class appears. The first test resolves
 * a share through the manifest to SplashScreen and finds the photo in the cart. The second test
 * calls PictureIntentFilterUtils directly for several photos, then checks the limit, an image
 * outside the media store, and a type that is not an image.
 */
package com.quarera.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import com.quarera.android.AppTest;
import com.quarera.android.DeviceMediaStore;
import com.quarera.android.Quarera;
import com.quarera.android.ui.CartActivity_;
import com.quarera.android.ui.SplashScreen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Photos shared to the app (ACTION_SEND / SEND_MULTIPLE image/*) open the photo home,
 * whose start puts them in the cart and opens the cart; then the rules of the import.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureIntentFilterUtilsTest extends AppTest {

	/**
	 * The media store id of the latest photo; devicePhoto increments it before use, so the first
	 * photo is 7001.
	 */
	private static int nextId = 7000;

	private DeviceMediaStore media;

	@Before
	public void deviceWithPhotos() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		media = DeviceMediaStore.install();
	}

	@Test
	public void aSharedPhotoLandsInTheCart() throws Exception {
		Uri shared = devicePhoto(Color.RED, System.currentTimeMillis() - 3600000);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
		// The package manager picks the activity from the manifest's filters for this intent.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
		assertEquals(SplashScreen.class.getName(), target.activityInfo.name);

		// The share intent is sent to the resolved component, so the activity receives it with its
		// stream extra.
		SplashScreen home = Robolectric.buildActivity(SplashScreen.class, share.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
		Intent cart = waitForStarted(home, CartActivity_.class);
		// nb_from_intent carries the number of photos imported from the share.
		assertEquals(1, cart.getIntExtra("nb_from_intent", 0));
		// The device photo's id is "APPID-LOCAL-" followed by its media store id.
		assertTrue(Cart.isSelected(MediaManager.getDevicePhoto("APPID-LOCAL-" + nextId)));
	}

	@Test
	public void severalSharedPhotosGoTogetherAndTooManyOrNetworkImagesAreRefused() throws Exception {
		SplashScreen home = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ArrayList<Uri> shared = new ArrayList<Uri>(Arrays.asList(devicePhoto(Color.GREEN, System.currentTimeMillis()),
				devicePhoto(Color.YELLOW, System.currentTimeMillis())));
		MediaManager.getDevicePhotos(null, null);
		PictureIntentFilterUtils.handleIntent(home, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
		assertEquals(2, waitForStarted(home, CartActivity_.class).getIntExtra("nb_from_intent", 0));
		// The two photos just added have ids nextId - 1 and nextId.
		assertTrue(Cart.isSelected(MediaManager.getDevicePhoto("APPID-LOCAL-" + (nextId - 1))) && Cart.isSelected(MediaManager.getDevicePhoto("APPID-LOCAL-" + nextId)));

		// shared plus already selected above 200: nothing is added
		PictureIntentFilterUtils utils = new PictureIntentFilterUtils(home);
		int selected = Cart.getNbSelected();
		ArrayList<Uri> many = new ArrayList<Uri>();
		// Repeats one photo 201 - selected times, so shared plus selected is 201. For example, 2
		// selected gives 199 URIs, one over the limit.
		for (int i = 0; i < 201 - selected; i++) {
			many.add(shared.get(0));
		}
		assertEquals(PictureIntentFilterUtils.INTENT_FAILURE_MAX_PICTURES,
				utils.handleIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, many), selected));
		assertEquals(selected, Cart.getNbSelected());

		// an image that is not in the media store is not imported: a toast, no cart
		assertEquals(PictureIntentFilterUtils.INTENT_SUCCES, utils.handleIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.photos/image/1")), selected));
		waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Sorry, this feature is only available for local photos", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(selected, Cart.getNbSelected());

		// not an image
		assertEquals(PictureIntentFilterUtils.INTENT_FAILURE, utils.handleIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), selected));
		assertFalse(Cart.getNbSelected() != selected);
	}

	/** A photo on the device under the next id, taken at that time: its content URI. */
	private Uri devicePhoto(int color, long dateTaken) throws IOException {
		// Filed in the "Camera" album as IMG_<id>.jpg, 640x480, with the given date taken.
		media.addPhoto(++nextId, "Camera", "IMG_" + nextId + ".jpg", 640, 480, color, dateTaken);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nextId);
	}

	/** The next activity started of that class (others started meanwhile are skipped). */
	static Intent waitForStarted(Activity from, Class<?> type) throws Exception {
		// A one-element array, so the lambda can hand back the match.
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> {
			// Each poll takes started activities until one of the wanted class turns up or none is
			// left. Those of other classes are consumed and dropped.
			for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null;) {
				found[0] = type.getName().equals(next.getComponent().getClassName()) ? next : null;
			}
			return found[0] != null;
		});
		return found[0];
	}
}
