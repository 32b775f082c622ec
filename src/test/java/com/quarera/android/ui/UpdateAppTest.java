/*
 * Raises the test server's version headers while the main card screen is up, and checks the two
 * responses the app gives: first an update dialog, then the update screen. The versions reach the
 * app only inside an RPC answer. Each step therefore runs Users.getFreshUser on the background
 * executor and waits for the effect on the main screen. The finally block resets both headers, so
 * that later answers, and later tests, are unaffected even when an assertion fails.
 */
package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.AppTest;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.tools.Users;
import com.quarera.cardprint.R;
import com.quarera.conf.Config;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The server's version headers on an RPC answer (here the user refresh the app makes from
 * its background work) while the main screen is up: a current version above the app's offers the
 * update, a minimal supported version above it replaces the screen with the update screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest extends AppTest {

	@Test
	public void theServersVersionsOfferThenForceTheUpdate() throws Exception {
		// The main activity is built only after start-up, because the refresh it is tested against
		// needs a ready application.
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		CardSelectionActivity_ main = Robolectric.buildActivity(CardSelectionActivity_.class,
				Flavor.getMainActivityIntent(RuntimeEnvironment.getApplication())).setup().get();
		Intent update;
		try {
			// Config.VERSION + 1 is newer than the app, while the minimal supported version is
			// still unset.
			server.setAppCurrentVersionCode(Config.VERSION + 1);
			BackgroundExecutor.execute(() -> Users.getFreshUser());
			String offer = main.getString(R.string.update_it_now_description);
			waitFor("the update offered", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
					&& offer.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
			((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
			// The positive button opens the market link, and the main screen stays open.
			assertEquals(Uri.parse(Config.MARKET_URL), shadowOf(main).getNextStartedActivity().getData());
			assertFalse(main.isFinishing());

			// Now the minimal supported version also passes the app's own version, which closes
			// the main screen.
			server.setAppMinimalSupportedVersionCode(Config.VERSION + 1);
			BackgroundExecutor.execute(() -> Users.getFreshUser());
			waitFor("the main screen replaced", () -> main.isFinishing());
			update = shadowOf(main).getNextStartedActivity();
		} finally {
			server.setAppCurrentVersionCode(null);
			server.setAppMinimalSupportedVersionCode(null);
		}
		// The intent is read inside the try block, but it is checked after the headers are reset.
		assertEquals(UpdateAppActivity_.class.getName(), update.getComponent().getClassName());

		UpdateAppActivity_ screen = Robolectric.buildActivity(UpdateAppActivity_.class, update).setup().get();
		screen.findViewById(R.id.go_to_market).performClick();
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse(Config.MARKET_URL), market.getData());
		// back leaves the app instead of the screen
		screen.onBackPressed();
		// Pressing back leaves the update screen unfinished.
		assertFalse(screen.isFinishing());
		// The test waits until the background refresh leaves a non-guest user before it ends.
		waitFor("the user back", () -> !Users.getUser().isGuest());
	}
}
