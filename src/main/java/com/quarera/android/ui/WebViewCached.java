/*
 * Keeps the HTML of loaded http pages as files in the app's files directory and serves them on
 * later loads. The first loadUrl call enables JavaScript, exposes this view to page scripts and
 * installs a client. For each finished http page, the client injects a script that passes the page
 * HTML back to processHTML, which writes the file. When a cached file is shown while a network is
 * up and the file is over an hour old, the original URL is loaded again to refresh it.
 * capturedPageUrl and urlMap carry state between loadUrl, the client callbacks and the script
 * bridge.
 */
package com.quarera.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarera.common.tool.MD5;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebView that stores loaded pages as local files and loads the stored copy when one exists.
 */
public class WebViewCached extends WebView {

	private final static Logger LOG = LoggerFactory.getLogger(WebViewCached.class);
	/**
	 * One-time setup flag, set once loadUrl has configured the view.
	 */
	boolean setup = false;
	Map<String, String> urlMap = new HashMap<>();
	/**
	 * The http URL whose HTML is awaited. It is volatile because the script bridge calls
	 * processHTML on a thread other than the UI thread.
	 */
	private volatile String capturedPageUrl;

	public WebViewCached(Context context) {
		super(context);
	}

	public WebViewCached(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewCached(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@JavascriptInterface
	public void processHTML(String url, String html) {
		String expectedUrl = capturedPageUrl;
		// Only a report for the URL that was last captured is accepted. Clearing it means a second
		// report for the same page is ignored.
		if (url == null || expectedUrl == null || !url.equals(expectedUrl)) {
			return;
		}
		capturedPageUrl = null;
		if (!ToolString.isBlank(html)) {
			writeToFile(url, html);
		}
	}

	private void writeToFile(String url, String html) {
		try {
			// write the html to the file
			if (html != null && html.contains("pictacache")) {
				String fileName = getFileName(url);
				String filePath = getContext().getFilesDir() + File.separator + fileName;
				File f = new File(filePath);
				try (FileOutputStream fileOutputStream = new FileOutputStream(f);
						OutputStreamWriter outStreamWriter = new OutputStreamWriter(fileOutputStream)) {
					outStreamWriter.write(html);
				}
				LOG.debug(f + " persisted, " + f.length() + " bytes");
			}
		} catch (Throwable e) {
			LOG.error(ToolException.stack2string(e));
		}
	}

	@Override
	public void loadUrl(String path) {
		try {
			if (!setup) {
				getSettings().setJavaScriptEnabled(true);
				// The injected script reaches processHTML through the global name window.HTMLOUT.
				addJavascriptInterface(this, "HTMLOUT");
				setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean handled = false;
						// Links starting with market or http (which includes https) open in an
						// external activity through ACTION_VIEW. Returning true keeps this view
						// from loading them itself.
						if (url != null && (url.startsWith("market") || url.startsWith("http"))) {
							Intent loadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							view.getContext().startActivity(loadIntent);
							handled = true;
						}
						return handled;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						LOG.debug("onPageFinished: " + url);
						if (url.startsWith("http")) {
							capturedPageUrl = url;
							// The javascript: URL goes through super, so the overridden loadUrl
							// does not hash it and look up a cache file for it.
							WebViewCached.super.loadUrl("javascript:window.HTMLOUT.processHTML('" + url + "','<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
						} else {
							capturedPageUrl = null;
						}
						if (url.startsWith("file://") && isNetworkAvailable()) {

							File f = new File(url.replaceFirst("file://", ""));
							long lastModif = f.lastModified();
							long diffm = System.currentTimeMillis() - lastModif;
							LOG.debug("last modif: " + new Date(f.lastModified()) + ", sinceLastModif:" + ToolString.formatDuration(diffm));
							// The threshold is 3,600,000 ms. A file written 90 minutes ago has a
							// diffm of 5,400,000, so the original URL is reloaded.
							if (diffm > 3600 * 1000) { // only when older than 1h

								// load the original url behind the cached file url
								String httpUrl = urlMap.get(url);
								LOG.debug("loading originalUrl: " + httpUrl+": "+urlMap);
								if (httpUrl != null) {
									// When the network page finishes, the http branch above
									// captures its HTML again, which rewrites the cache file.
									WebViewCached.super.loadUrl(httpUrl);
								}
							}
						}
					}
				});
				setup = true;
			}

			// check if cached file exists?
			File f = new File(getContext().getFilesDir() + File.separator + getFileName(path));
			LOG.debug(path + " => " + f + " exists: " + f.exists() + ": " + ToolString.formatFileSize(f.length()));
			// if so => load it
			if (f.exists() && f.length() > 500) {
				String cacheUrl = "file://" + f.getAbsolutePath();
				// The mapping is recorded so that onPageFinished can find the original path behind
				// this cache URL.
				urlMap.put(cacheUrl, path);
				super.loadUrl(cacheUrl);
			}
			// if not => load original url
			else {
				super.loadUrl(path);
			}
		} catch (Throwable e) {
			LOG.error(ToolException.stack2string(e));
		}
	}

	String getFileName(String path) {
		// The MD5 hex of the whole path is used, so URLs that differ only in their query still get
		// separate files.
		return "cache_" + MD5.MD5Hex(path) + ".html";
	}

	private boolean isNetworkAvailable() {
		try {
			final ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			// Returns false when there is no active network, and also when the lookup throws.
			return networkInfo != null && networkInfo.isConnected();
		} catch (Throwable e) {
			LOG.error(ToolException.stack2string(e));
		}
		return false;
	}
}
