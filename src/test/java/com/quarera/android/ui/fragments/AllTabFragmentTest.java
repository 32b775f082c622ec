/*
 * Starts sign-ins from the add rows of the account list and follows each one as far as this host
 * allows. openTheAccountList runs before each test. It waits for start-up and a non-guest user,
 * then moves the home pager to the index given by 4 plus the number of the user's accounts.
 * clickAdd, credentialsDialog and the AccountsTest helpers drive the clicks and wait on the latest
 * dialog or started-for-result intent. fragment finds the resumed AllTabFragment, so the test can
 * hand it a token directly.
 */
package com.quarera.android.ui.fragments;

import static com.quarera.android.ui.AccountsTest.accountList;
import static com.quarera.android.ui.AccountsTest.row;
import static com.quarera.android.ui.AccountsTest.serverUser;
import static com.quarera.android.ui.AccountsTest.waitForStartedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookActivity;
import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Users;
import com.quarera.android.ui.SplashScreen;
import com.quarera.android.ui.WebAuthActivity_;
import com.quarera.cardprint.R;
import com.quarera.common.enums.APP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-ins with the services' own logins, from the "add" rows of the account list: they
 * run until the service's sign-in screen or token, which this host does not have.
 */
@RunWith(RobolectricTestRunner.class)
public class AllTabFragmentTest extends AppTest {

	private SplashScreen home;
	/**
	 * This is read again with accountList after an account is added, before add is clicked a
	 * second time.
	 */
	private RecyclerView list;

	@Before
	public void openTheAccountList() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		home = Robolectric.buildActivity(SplashScreen.class).setup().get();
		waitFor("the user of this device from the server", () -> !Users.getUser().isGuest());
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(4 + Users.getUser().getUserAccounts().size());
		list = accountList(home);
	}

	private void clickAdd(APP app) throws Exception {
		// The add rows sit at the end of the list in the order of AllTabFragment.apps. For
		// example, with 8 rows and 4 apps, the app at index 1 is row 8 - 4 + 1 = 5.
		row(list, list.getAdapter().getItemCount() - AllTabFragment.apps.size() + AllTabFragment.apps.indexOf(app)).performClick();
	}

	/** The credentials dialog shown after the dialog before (null: any). */
	private MaterialDialog credentialsDialog(APP app, Object before) throws Exception {
		String content = home.getString(R.string.quarera_is_checking_your_credentials, app.getSimpleName());
		// getLatestDialog keeps returning an earlier dialog, so comparing against before skips
		// that one; null skips none.
		waitFor("the credentials dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != before
				&& content.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void facebookSignsInWithItsLoginScreenAndASecondAccountWithTheWebLogin() throws Exception {
		// The test starts with no Facebook account, so the first add goes straight to a login.
		assertTrue(Users.getUser().getUserAccounts(APP.FACEBOOK).isEmpty());
		// without Facebook's app the SDK's own login screen is shown, not covered by the dialog
		clickAdd(APP.FACEBOOK);
		MaterialDialog dialog = credentialsDialog(APP.FACEBOOK, null);
		ShadowActivity.IntentForResult login = waitForStartedForResult(home);
		assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
		// The credentials dialog closes once the login screen has been started.
		waitFor("the dialog closed", () -> !dialog.isShowing());

		// with Facebook's app installed, the dialog waits while that app signs in
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		facebook.applicationInfo = new ApplicationInfo();
		facebook.applicationInfo.packageName = facebook.packageName;
		// Installing a package with this name is what changes the flow below.
		shadowOf(home.getPackageManager()).installPackage(facebook);
		clickAdd(APP.FACEBOOK);
		MaterialDialog waiting = credentialsDialog(APP.FACEBOOK, dialog);
		assertEquals(FacebookActivity.class.getName(), waitForStartedForResult(home).intent.getComponent().getClassName());
		// This time the dialog stays up while the login screen is started.
		assertTrue(waiting.isShowing());

		// the sign-in stops at Facebook's screen; its token goes where onSuccess sends it
		AllTabFragment fragment = (AllTabFragment) fragment(home);
		fragment.addUserAccount(APP.FACEBOOK, "fb-token-alex");
		waitFor("the Facebook account", () -> Users.getUser().getUserAccounts(APP.FACEBOOK).size() == 1);
		// The new account is found under the id fb-1001, locally and in the server's copy of the
		// user.
		assertEquals("Alex Sample", Users.getUser().getUserAccount(APP.FACEBOOK, "fb-1001").getUserName());
		assertNotNull(serverUser().getUserAccount(APP.FACEBOOK, "fb-1001"));
		waitFor("the dialog closed", () -> !waiting.isShowing());

		// a second Facebook account is asked for, then goes through the web login
		list = accountList(home);
		clickAdd(APP.FACEBOOK);
		// Any newly shown dialog other than the waiting one counts as the question.
		waitFor("the question", () -> ShadowDialog.getLatestDialog() != waiting && ShadowDialog.getLatestDialog().isShowing());
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		ShadowActivity.IntentForResult webLogin = waitForStartedForResult(home);
		assertEquals(WebAuthActivity_.class.getName(), webLogin.intent.getComponent().getClassName());
		assertEquals(APP.FACEBOOK, webLogin.intent.getSerializableExtra(WebAuthActivity_.APP_EXTRA));
		assertEquals(635, webLogin.requestCode);
	}

	@Test
	public void googleOffersTheDeviceAccountsAndAnotherEmail() throws Exception {
		// The address is in mixed case; the chooser lists it in lower case.
		Account sam = new Account("Sam@Example.com", "com.google");
		shadowOf(AccountManager.get(home)).addAccount(sam);
		clickAdd(APP.GOOGLE);
		waitFor("the accounts to choose from", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
				&& ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 2);
		MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("sam@example.com", chooser.getListView().getItemAtPosition(0));
		assertEquals(home.getString(R.string.other_email), chooser.getListView().getItemAtPosition(1));
		// Position 1, the other-email entry, leads to the web login with GOOGLE as the app.
		chooser.getListView().performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult webLogin = waitForStartedForResult(home);
		assertEquals(APP.GOOGLE, webLogin.intent.getSerializableExtra(WebAuthActivity_.APP_EXTRA));

		// the device's account: this host has no Google authenticator, so no token comes and
		// the sign-in ends with the dialog closed and no account
		clickAdd(APP.GOOGLE);
		// A chooser different from the first one must appear, because the first one is still
		// returned by getLatestDialog.
		waitFor("the accounts to choose from", () -> ShadowDialog.getLatestDialog() != chooser && ShadowDialog.getLatestDialog().isShowing());
		((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		MaterialDialog dialog = credentialsDialog(APP.GOOGLE, null);
		waitFor("the dialog closed", () -> !dialog.isShowing());
		assertTrue(Users.getUser().getUserAccounts(APP.GOOGLE).isEmpty());
		// Nothing has been started for a result, so the device-account path never reaches a login
		// screen.
		assertNull(shadowOf(home).getNextStartedActivityForResult());
	}

	static Fragment fragment(SplashScreen home) {
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			// Only a resumed AllTabFragment is returned; the method returns null when none is
			// resumed.
			if (fragment instanceof AllTabFragment && fragment.isResumed()) {
				return fragment;
			}
		}
		return null;
	}
}
