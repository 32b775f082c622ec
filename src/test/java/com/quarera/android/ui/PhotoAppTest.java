package com.quarera.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarera.android.AppTest;
import com.quarera.android.DeviceMediaStore;
import com.quarera.android.Quarera;
import com.quarera.android.card.CardFlow;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.MediaManager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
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

	protected DeviceMediaStore mediaStore;

	@Before
	public void startApp() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		waitFor("the cart loaded", () -> EventBus.getDefault().hasSubscriberForEvent(String.class));
		mediaStore = DeviceMediaStore.install();
		MediaManager.allMoments.clear();
		Cart.clear();
	}

	/** Writes a one-colour JPEG into the public folder and registers it in the media store. */
	protected File photo(String folder, String name, int width, int height, long dateTaken) throws IOException {
		return mediaStore.addPhoto(0, folder, name, width, height, Color.rgb(name.hashCode() & 0xff, 120, 200), dateTaken);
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

	/** Starts the activity that the given one started last, with the intent it used. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		return CardFlow.next(from, type);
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

	/** The text of the TextView with that id in the tree. */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with that id on the screen. */
	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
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
