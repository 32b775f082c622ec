package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.quarera.cardprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The new-photos notification names the user's photo sources as the home's next screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountsMeActivityTest extends PhotoAppTest {

	@Test
	public void theHomeOpensThePhotoSourcesAndAChoiceGoesBack() throws Exception {
		SplashScreen home = Robolectric.buildActivity(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
				.putExtra("nextActivity", AccountsMeActivity_.class.getName()).putExtra("notificationType", "print_day")).setup().get();
		Intent[] opened = new Intent[1];
		waitFor("the next screen", () -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals(AccountsMeActivity_.class.getName(), opened[0].getComponent().getClassName());
		assertEquals("print_day", opened[0].getStringExtra("notificationType"));

		AccountsMeActivity_ sources = Robolectric.buildActivity(AccountsMeActivity_.class, opened[0]).setup().get();
		RecyclerView list = (RecyclerView) ((android.view.ViewGroup) ((android.view.ViewGroup) sources.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		waitFor("the photo sources", () -> list.getChildCount() > 2);
		assertEquals(sources.getString(R.string.my_device_photos), ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.username)).getText().toString());
		list.getChildAt(0).performClick();
		assertTrue(sources.isFinishing());
	}
}
