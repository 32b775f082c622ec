package com.quarera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.Users;
import com.quarera.cardprint.R;

import de.greenrobot.event.EventBus;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the Application's start-up, then the launcher activity of the
 * manifest, whose screen is written to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

	@Test
	public void appStartsAndTheLauncherShowsTheCardTabs() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		// Loading the cart registers its listener, the only one before any screen starts.
		waitFor("the cart loaded", () -> EventBus.getDefault().hasSubscriberForEvent(String.class));

		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Flavor.getMainActivityIntent(RuntimeEnvironment.getApplication()).getComponent(), launcher.getComponent());
		CardSelectionActivity_ activity = Robolectric.buildActivity(CardSelectionActivity_.class, launcher).setup().get();

		// The guest's device is sent to the server, which makes its user (the host has no Play
		// services, so GCM's registerDevice2 is not reached).
		waitFor("the user of this device from the server", () -> !Users.getUser().isGuest());
		assertEquals(server.getService().getUserForDevice(DeviceManager.getDeviceId()).getId(), Users.getUser().getId());
		assertTrue(Quarera.isLogReady());

		TabLayout tabs = (TabLayout) activity.findViewById(R.id.menuTabs);
		assertEquals(2, tabs.getTabCount());
		waitFor("the cards of the first tab", () -> {
			RecyclerView cards = (RecyclerView) activity.findViewById(R.id.cards_list);
			return cards != null && cards.getAdapter() != null && cards.getAdapter().getItemCount() == 2
					&& ((ImageView) activity.findViewById(R.id.card_preview)).getDrawable() != null;
		});
		assertNotNull(screenshot(activity, "start"));
	}
}
