package com.quarera.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.MediaManager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the photo-print screen tests: the app started against the stand-in server, an empty
 * cart, and a media store the test fills with real JPEG files.
 */
public abstract class PhotoAppTest extends AppTest {

	protected MediaStoreProvider mediaStore;

	@Before
	public void startApp() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		waitFor("the cart loaded", () -> EventBus.getDefault().hasSubscriberForEvent(String.class));
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		MediaManager.invalidateCache();
		MediaManager.allMoments.clear();
		Cart.clear();
	}

	/** Writes a one-colour JPEG into the public folder and registers it in the media store. */
	protected File photo(String folder, String name, int width, int height, long dateTaken) throws IOException {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(name.hashCode() & 0xff, 120, 200));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
		values.put(MediaStore.Images.Media.WIDTH, width);
		values.put(MediaStore.Images.Media.HEIGHT, height);
		values.put(MediaStore.Images.Media.ORIENTATION, 0);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		mediaStore.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	/** The home of the photo-print screens, started by its manifest entry. */
	protected static SplashScreen startHome() {
		return Robolectric.buildActivity(SplashScreen.class,
				new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)).setup().get();
	}

	/** Opens the details pager from the home's photos tab by tapping the photo with the title. */
	protected static <T extends Activity> T tapPhoto(SplashScreen home, String title, Class<T> type) {
		photoCell(home.findViewById(R.id.pager), title).performClick();
		return next(home, type);
	}

	/**
	 * Does with the services the app asked for what Android would (Robolectric only records the
	 * calls): an IntentService handles its intent, another service is created and started unless
	 * its static flag "running" says it runs already (the app checks that flag before asking).
	 */
	@SuppressWarnings("unchecked")
	protected static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
			} else if (!isRunning(type)) {
				Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
			}
		}
	}

	private static boolean isRunning(Class<?> type) throws Exception {
		try {
			Field running = type.getDeclaredField("running");
			running.setAccessible(true);
			return running.getBoolean(null);
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	/** Starts the activity that the given one started last, with the intent it used. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " started, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The view of the tree that shows the photo with the title (tagged with it), or null. */
	protected static View photoCell(View root, String title) {
		if (root.getTag() instanceof Photo && title.equals(((Photo) root.getTag()).getTitle())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = photoCell(((ViewGroup) root).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every view of the tree that has the given id. */
	protected static List<View> all(View root, int id) {
		List<View> found = new ArrayList<>();
		if (root.getId() == id) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return found;
	}
}
