/*
 * Two Robolectric tests of the app's web pages. The first opens the privacy and terms entries from
 * the settings screen, then builds the web view screen from the terms intent and checks its title,
 * address, user agent and loading dialog. The second loads a page into WebViewCached while online
 * and hands it the page's HTML through the HTMLOUT interface, so that a copy is stored. It then
 * loads the page again with no active network and checks which address onPageFinished leaves
 * loaded, according to connectivity and the copy's age.
 */
package com.quarera.android.ui;

import static com.quarera.android.ui.PreferencesTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.cardprint.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The terms and privacy pages from the settings open in the web view screen; the cached
 * web view keeps a page marked for it and serves the copy when offline. Robolectric's WebView
 * loads nothing: the tests read the address it was given and hand the page-finished and
 * JavaScript-bridge calls to the code, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends AppTest {

	@Test
	public void termsAndPrivacyOpenInTheWebViewScreen() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		PreferencesActivity_ settings = Robolectric.buildActivity(PreferencesActivity_.class).setup().get();
		// Each click records one started intent, and it is read back before the next click.
		click(settings, "privacy");
		Intent privacy = shadowOf(settings).getNextStartedActivity();
		assertEquals(settings.getString(R.string.privacy), privacy.getStringExtra(WebViewActivity_.TITLE_EXTRA));
		click(settings, "tos");
		Intent terms = shadowOf(settings).getNextStartedActivity();
		assertEquals(WebViewActivity_.class.getName(), terms.getComponent().getClassName());

		// Only create runs before useAppClassLoader; the remaining lifecycle steps follow it.
		ActivityController<WebViewActivity_> controller = Robolectric.buildActivity(WebViewActivity_.class, terms).create();
		useAppClassLoader(controller.get());
		WebViewActivity_ page = controller.start().postCreate(null).resume().visible().get();
		assertEquals(settings.getString(R.string.tos), page.getSupportActionBar().getTitle());
		// The WebView is the first child of the activity's content frame.
		WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.printshop.example/android_tos.jsp", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" quarera-android-webview"));
		// The dialog opens while the page loads and closes in onPageFinished, which the test calls
		// itself.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		assertFalse(loading.isShowing());
	}

	@Test
	public void theCachedWebViewServesItsCopyOffline() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String url = server.getUrl() + "/promo.html";
		WebViewCached online = new WebViewCached(context);
		online.loadUrl(url);
		assertEquals(url, shadowOf(online).getLastLoadedUrl());
		shadowOf(online).getWebViewClient().onPageFinished(online, url);
		// When the page finishes, the view asks for the page's HTML by loading a javascript:
		// address that calls HTMLOUT.processHTML with the page address first.
		assertTrue(shadowOf(online).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML('" + url + "'"));
		StringBuilder html = new StringBuilder("<html><body class=\"pictacache\">");
		// The opening tags take 31 characters and each paragraph adds 40, so the loop stops after
		// 15 paragraphs, at 631 characters.
		while (html.length() < 600) {
			html.append("<p>Prints of your photos in an hour.</p>");
		}
		((WebViewCached) shadowOf(online).getJavascriptInterface("HTMLOUT")).processHTML(url, html.append("</body></html>").toString());

		ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// With no active network, loadUrl chooses the stored copy; the previous network info is
		// kept so it can be restored.
		shadowOf(network).setActiveNetworkInfo(null);
		WebViewCached offline = new WebViewCached(context);
		offline.loadUrl(url);
		String copy = shadowOf(offline).getLastLoadedUrl();
		assertTrue(copy, copy.startsWith("file://"));
		// a copy older than an hour is refreshed only online
		new File(copy.substring(7)).setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
		shadowOf(offline).getWebViewClient().onPageFinished(offline, copy);
		// While offline, the stale copy stays loaded.
		assertEquals(copy, shadowOf(offline).getLastLoadedUrl());
		shadowOf(network).setActiveNetworkInfo(connected);
		shadowOf(offline).getWebViewClient().onPageFinished(offline, copy);
		// Back online, the stale copy is replaced by the original address.
		assertEquals(url, shadowOf(offline).getLastLoadedUrl());
	}
}
