package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.Users;
import com.quarera.android.ui.fragments.AccountTabFragment;
import com.quarera.android.ui.fragments.AllTabFragment;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.User;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the home screen's account list (AllTabFragment in SplashScreen): an Instagram account
 * is connected through the web login (WebAuthActivity_) against the stand-in's authorization page
 * and data callback, its albums come from the stand-in and one opens the album's photo screen, and
 * a long press removes it. Robolectric's WebView loads no page: the test reads the stand-in's login page itself
 * and hands the link's data-callback URL to the screen's own WebViewClient, as the WebView would
 * when the user taps it.
 */
// the app keeps state in statics: the test that starts the app runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTest {

	@Test
	public void anAccountIsConnectedThroughTheWebLoginListedWithItsAlbumsAndRemoved() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		SplashScreen home = Robolectric.buildActivity(SplashScreen.class).setup().get();
		waitFor("the user of this device from the server", () -> !Users.getUser().isGuest());
		final String userId = Users.getUser().getId();
		final int accounts = Users.getUser().getUserAccounts().size();

		// the account list tab follows the account tabs
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		pager.setCurrentItem(4 + accounts);
		RecyclerView list = accountList(home);
		assertEquals(2 + accounts + AllTabFragment.apps.size(), list.getAdapter().getItemCount());

		connectInstagram(home, list);

		UserAccount kim = Users.getUser().getUserAccount(APP.INSTAGRAM, "ig-3001");
		assertNotNull(kim);
		assertEquals("Kim Sample", kim.getUserName());
		assertEquals(userId, Users.getUser().getId());
		assertNotNull(serverUser().getUserAccount(APP.INSTAGRAM, "ig-3001"));

		// the list shows the new account, whose row opens its tab of albums from the stand-in
		waitFor("the account in the list", () -> accountList(home).getAdapter().getItemCount() == 3 + accounts + AllTabFragment.apps.size());
		list = accountList(home);
		int kimRow = 2 + Users.getUser().getUserAccounts().indexOf(kim);
		assertEquals("Kim Sample", ((TextView) row(list, kimRow).findViewById(R.id.username)).getText().toString());
		row(list, kimRow).performClick();
		assertEquals(4 + kimRow - 2, pager.getCurrentItem());
		RecyclerView albums = waitForAlbums(home, 1);
		assertEquals("Feed", ((TextView) row(albums, 0).findViewById(R.id.title)).getText().toString());

		// the album opens its photo screen (PhotosAlbumActivity_)
		row(albums, 0).performClick();
		ShadowActivity.IntentForResult albumIntent = waitForStartedForResult(home);
		assertEquals(PhotosAlbumActivity_.class.getName(), albumIntent.intent.getComponent().getClassName());
		assertEquals("APPID-INSTAGRAM-ig-a1", albumIntent.intent.getStringExtra(PhotosAlbumActivity_.ALBUM_FULL_APP_ID_EXTRA));

		// a long press on the account offers its removal
		pager.setCurrentItem(4 + Users.getUser().getUserAccounts().size());
		list = accountList(home);
		row(list, kimRow).performLongClick();
		MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		menu.getListView().performItemClick(null, 0, 0);
		waitFor("the account removed on the server", () -> serverUser().getUserAccount(APP.INSTAGRAM, "ig-3001") == null);
		waitFor("the account gone from the list", () -> accountList(home).getAdapter().getItemCount() == 2 + accounts + AllTabFragment.apps.size());
		assertNull(Users.getUser().getUserAccount(APP.INSTAGRAM, "ig-3001"));
	}

	@Test
	public void webLoginRefusedByTheServerEndsWithAMessage() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		int accounts = Users.getUser().getUserAccounts().size();
		WebAuthActivity_ webAuth = Robolectric.buildActivity(WebAuthActivity_.class,
				WebAuthActivity_.intent(RuntimeEnvironment.getApplication()).app(APP.INSTAGRAM).get()).setup().get();
		waitFor("the authorization page", () -> webView(webAuth) != null && shadowOf(webView(webAuth)).getLastLoadedUrl() != null);
		WebViewClient client = shadowOf(webView(webAuth)).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(webView(webAuth), server.getUrl() + "/auth/login/instagram?page=2"));
		assertTrue(client.shouldOverrideUrlLoading(webView(webAuth), server.getUrl() + "/auth/data_callback/instagram?androidToken=unknown"));
		waitFor("the failure message", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Your Instagram account could not be connected. Please try again.",
				((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(webAuth).getResultCode());
		assertEquals(accounts, Users.getUser().getUserAccounts().size());
		ShadowDialog.getLatestDialog().dismiss();
		waitFor("the screen closed", () -> webAuth.isFinishing());
	}

	/**
	 * Taps the "add" row of Instagram in the account list (no native login, so the web login starts
	 * for result 635) and logs in through the stand-in's page.
	 */
	public static void connectInstagram(Activity host, RecyclerView list) throws Exception {
		int addInstagram = 2 + Users.getUser().getUserAccounts().size() + AllTabFragment.apps.indexOf(APP.INSTAGRAM);
		row(list, addInstagram).performClick();
		ShadowActivity.IntentForResult started = waitForStartedForResult(host);
		assertEquals(635, started.requestCode);
		assertEquals(WebAuthActivity_.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(APP.INSTAGRAM, started.intent.getSerializableExtra(WebAuthActivity_.APP_EXTRA));

		WebAuthActivity_ webAuth = Robolectric.buildActivity(WebAuthActivity_.class, started.intent).setup().get();
		String loginUrl = server.getUrl() + "/auth/login/instagram";
		waitFor("the stand-in's authorization page in the web view",
				() -> webView(webAuth) != null && loginUrl.equals(shadowOf(webView(webAuth)).getLastLoadedUrl()));
		WebView webView = webView(webAuth);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageFinished(webView, loginUrl);
		waitFor("the login form", () -> webAuth.loginContainer.getVisibility() == View.VISIBLE);

		// the page's link to the data callback, followed as the WebView would
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(get(loginUrl));
		assertTrue(link.find());
		assertTrue(client.shouldOverrideUrlLoading(webView, link.group(1)));
		waitFor("the web login to finish", () -> webAuth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(webAuth).getResultCode());
	}

	/** The stand-in's copy of the app's user. */
	public static User serverUser() {
		return server.getService().getUserForDevice(DeviceManager.getDeviceId());
	}

	/** The RecyclerView of the account list tab, once it is shown. */
	public static RecyclerView accountList(FragmentActivity home) throws Exception {
		final RecyclerView[] list = new RecyclerView[1];
		waitFor("the account list", () -> {
			for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
				if (fragment instanceof AllTabFragment && fragment.isResumed() && fragment.getView() instanceof RecyclerView) {
					list[0] = (RecyclerView) fragment.getView();
				}
			}
			return list[0] != null && list[0].getAdapter() != null;
		});
		return list[0];
	}

	public static RecyclerView waitForAlbums(SplashScreen home, int count) throws Exception {
		final RecyclerView[] list = new RecyclerView[1];
		waitFor(count + " albums of the account", () -> {
			for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
				if (fragment instanceof AccountTabFragment && fragment.getView() != null) {
					list[0] = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
				}
			}
			return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == count;
		});
		return list[0];
	}

	/** The row view at that position, scrolled into view and laid out. */
	public static View row(RecyclerView list, int position) throws Exception {
		list.scrollToPosition(position);
		waitFor("row " + position, () -> laidOutRow(list, position) != null);
		return laidOutRow(list, position);
	}

	private static View laidOutRow(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder != null && holder.itemView.getParent() == list ? holder.itemView : null;
	}

	public static ShadowActivity.IntentForResult waitForStartedForResult(Activity activity) throws Exception {
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor("an activity started for result", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		return started[0];
	}

	static WebView webView(WebAuthActivity activity) {
		ViewGroup container = activity.webViewContainer;
		return container != null && container.getChildCount() > 0 ? (WebView) container.getChildAt(0) : null;
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
