/*
 * Shows the page at url full-screen in a white WebView built in code, with title set as the action
 * bar title. afterViews enables JavaScript and zoom, sets the single-column layout, extends the
 * user agent, and shows a loading dialog that the WebViewClient dismisses when a page finishes.
 */
package com.quarera.android.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarera.cardprint.R;

public class WebViewActivity extends AbstractActivity {

	/**
	 * Both fields must be set before afterViews runs. Its subclass fills them from the intent
	 * extras.
	 */
	String title;
	String url;

	private WebView webView;

	@Override
	protected View getLayoutView() {
		webView = new WebView(this);
		webView.setBackgroundColor(Color.WHITE);
		return webView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	void afterViews() {
		getSupportActionBar().setTitle(title);

		// The dialog is indeterminate and stays up until onPageFinished dismisses it.
		final ProgressDialog progressDialog =
				ProgressDialog.show(WebViewActivity.this,
				                    "", getString(R.string.loading), true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		final String userAgent = webView.getSettings().getUserAgentString();
		// A suffix is added to the default user agent string sent with every request from this
		// view.
		webView.getSettings().setUserAgentString(userAgent + " quarera-android-webview");
		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressDialog.isShowing() && progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});

		// The URL is loaded only after the client is in place, so the finish callback that closes
		// the dialog is in effect for this load.
		webView.loadUrl(url);
	}
}
