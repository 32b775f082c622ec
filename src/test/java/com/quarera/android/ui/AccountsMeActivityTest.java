/*
 * Tests AccountsMeActivity_ as opened from the home: SplashScreen receives "nextActivity" naming
 * that screen and the notification type "print_day". The first test checks that the list of photo
 * sources starts with the device photos row and that choosing it finishes the screen. The second
 * connects an Instagram account and removes it using AccountsTest's helpers, and follows the
 * list's row count as it changes. Both get the screen from openFromNotification, which checks the
 * intent the home starts for result before building the activity from that same intent.
 */
package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.tools.Users;
import com.quarera.android.ui.fragments.AllTabFragment;
import com.quarera.cardprint.R;
import com.quarera.common.enums.APP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The new-photos notification names the user's photo sources as the home's next screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountsMeActivityTest extends PhotoAppTest {

	@Test
	public void theHomeOpensThePhotoSourcesAndAChoiceGoesBack() throws Exception {
		AccountsMeActivity_ sources = openFromNotification();
		// The list is the first child of the content root's first child.
		RecyclerView list = (RecyclerView) ((android.view.ViewGroup) ((android.view.ViewGroup) sources.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// More than two children shows that the rows have been bound.
		waitFor("the photo sources", () -> list.getChildCount() > 2);
		assertEquals(sources.getString(R.string.my_device_photos), ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.username)).getText().toString());
		list.getChildAt(0).performClick();
		// Finishing after the click means choosing a source closes the screen.
		assertTrue(sources.isFinishing());
	}

	@Test
	public void anAccountConnectedAndRemovedThereIsFollowedByTheList() throws Exception {
		// Connecting an account needs the server's user, not a guest.
		waitFor("the user of this device from the server", () -> !Users.getUser().isGuest());
		AccountsMeActivity_ sources = openFromNotification();
		// Two leading rows, one row per connected account and one per app. With no accounts and
		// three apps, for example, that makes 5 rows.
		int rows = 2 + Users.getUser().getUserAccounts().size() + AllTabFragment.apps.size();

		AccountsTest.connectInstagram(sources, AccountsTest.accountList(sources));
		// A connected account adds exactly one row.
		waitFor("the account in the list", () -> AccountsTest.accountList(sources).getAdapter().getItemCount() == rows + 1);

		// Account rows come after the two leading rows, so list index 0 is row 2.
		int row = 2 + Users.getUser().getUserAccounts().indexOf(Users.getUser().getUserAccount(APP.INSTAGRAM, "ig-3001"));
		// A long press opens the account's menu; item 0 then removes it, as the following checks
		// show.
		AccountsTest.row(AccountsTest.accountList(sources), row).performLongClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		waitFor("the account gone from the list", () -> AccountsTest.accountList(sources).getAdapter().getItemCount() == rows);
		assertNull(Users.getUser().getUserAccount(APP.INSTAGRAM, "ig-3001"));
		// Any logged throwable fails the test, with its log line as the message, so errors that
		// appear only in the log are caught.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertNull(item.toString(), item.throwable);
		}
	}

	/** The screen that the new-photos notification opens through the home's nextActivity. */
	private static AccountsMeActivity_ openFromNotification() throws Exception {
		// The two extras are the ones a notification hands to the home.
		SplashScreen home = Robolectric.buildActivity(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
				.putExtra("nextActivity", AccountsMeActivity_.class.getName()).putExtra("notificationType", "print_day")).setup().get();
		// The home starts the screen for result, and the extra must pass through unchanged.
		Intent opened = AccountsTest.waitForStartedForResult(home).intent;
		assertEquals(AccountsMeActivity_.class.getName(), opened.getComponent().getClassName());
		assertEquals("print_day", opened.getStringExtra("notificationType"));
		// Building from the started intent gives the screen the same extras.
		return Robolectric.buildActivity(AccountsMeActivity_.class, opened).setup().get();
	}
}
