/*
 * Caches rendered web pages as HTML files in the app's files directory and shows the cached copy
 * instead of the network page when one exists. The first loadUrl enables JavaScript, registers
 * this view as "HTMLOUT" and installs a client; after a live http page finishes, injected script
 * sends its HTML back to processHTML, which writes it only when it contains "pictacache". When a
 * cached file page finishes while the network is up and the file is older than an hour, the
 * original URL recorded in urlMap is reloaded, which captures and rewrites the cache.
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

public class NestedWebViewCached extends NestedWebView {

    private static final Logger LOG = LoggerFactory.getLogger(NestedWebViewCached.class);
    /**
     * Guards the one-time WebView configuration done in the first loadUrl; constructors do none of
     * it.
     */
    boolean setup = false;
    // cached file url -> original url
    Map<String, String> urlMap = new HashMap<>();
    // url of the page whose rendered HTML is expected back in processHTML
    private volatile String pendingCacheUrl;

    public NestedWebViewCached(Context context) {
        super(context);
    }

    public NestedWebViewCached(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedWebViewCached(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Invoked from page JavaScript on a non-UI thread, hence the volatile pendingCacheUrl; a
     * matching URL is cleared before writing, so each finished load causes at most one write.
     */
    @JavascriptInterface
    public void processHTML(String url, String html){
        if(!ToolString.isBlank(html) && url != null && url.equals(pendingCacheUrl)) {
            pendingCacheUrl = null;
            writeToFile(url, html);
        }
    }

    // only pages marked with "pictacache" are stored
    private void writeToFile(String url, String html) {
        // Any failure is logged and swallowed so a failed write never reaches the caller.
        try {
            if(html!=null && html.contains("pictacache")) {
                String filename = getFileName(url);
                // Built with the same getFileName as loadUrl, so the written file is found on the
                // next load of that URL.
                String fullPath = getContext().getFilesDir() + File.separator + filename;
                File file = new File(fullPath);
                // try-with-resources closes writer and stream; the writer uses the platform
                // default charset.
                try (FileOutputStream outputStream = new FileOutputStream(file);
                        OutputStreamWriter osw = new OutputStreamWriter(outputStream)) {
                    osw.write(html);
                }
                LOG.debug(file + " persisted, " + file.length() + " bytes");
            }
        }catch(Throwable t){
            LOG.error(ToolException.stack2string(t));
        }
    }

    @Override
    public void loadUrl(String url){
        try {
            if(!setup){
                getSettings().setJavaScriptEnabled(true);
                addJavascriptInterface(this,"HTMLOUT");
                setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        boolean result = false;
                        // Links starting with "market" or "http" open in an external activity and
                        // return true so this view does not navigate; other schemes load in place.
                        if (url != null && (url.startsWith("market") || url.startsWith("http"))) {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(url)));
                            result = true;
                        }
                        return result;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        LOG.debug("onPageFinished: " + url);
                        if(url.startsWith("http")) {
                            // hand the rendered HTML back to processHTML for caching
                            pendingCacheUrl = url;
                            // The page's html innerHTML, rewrapped in html tags, is passed with
                            // the URL to processHTML.
                            NestedWebViewCached.super.loadUrl("javascript:window.HTMLOUT.processHTML('"+url+"','<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                        }else if(url.startsWith("file://") && isNetworkAvailable()){
                            // cached copy older than an hour: reload the original page
                            File file = new File(url.replaceFirst("file://",""));
                            long sinceLastModif = System.currentTimeMillis() - file.lastModified();
                            LOG.debug("last modif: " + new Date(file.lastModified()) + ", sinceLastModif:"+ ToolString.formatDuration(sinceLastModif));
                            // Age comes from the file's modification time against 3600000 ms, one
                            // hour; a file written 90 minutes earlier gives 5400000 and the
                            // original is reloaded.
                            if(sinceLastModif>3600000) {
                                String originalURL = urlMap.get(url);
                                LOG.debug("loading originalUrl: " + originalURL+": "+urlMap);
                                // urlMap is filled only by loadUrl, so file pages reached another
                                // way have no entry and stay as they are.
                                if(originalURL!=null) {
                                    // Calls the superclass loadUrl to skip the cache lookup, so
                                    // the live page is fetched and then recaptured.
                                    NestedWebViewCached.super.loadUrl(originalURL);
                                }
                            }
                        }
                    }
                });
                setup = true;
            }
            final File file = new File(getContext().getFilesDir() + File.separator + getFileName(url));
            LOG.debug(url + " => " + file + " exists: " + file.exists()+": "+ToolString.formatFileSize(file.length()));
            // Cached files of 500 bytes or less are ignored and the original URL is loaded
            // instead.
            if(file.exists() && file.length()>500){
                String newUrl = "file://" + file.getAbsolutePath();
                // Records the original URL so onPageFinished can refresh this file page later.
                urlMap.put(newUrl, url);
                super.loadUrl(newUrl);
            }else {
                super.loadUrl(url);
            }
        }catch(Throwable t){
            LOG.error(ToolException.stack2string(t));
        }
    }

    /**
     * The same URL always gives the same name, "cache_" plus the MD5 hex of the URL plus ".html".
     */
    String getFileName(String url) {
        return "cache_"+MD5.MD5Hex(url)+".html";
    }

    private boolean isNetworkAvailable() {
        // Returns false when there is no active network or when the lookup throws.
        boolean result = false;
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }catch(Throwable t){
            LOG.error(ToolException.stack2string(t));
        }
        return result;
    }
}
