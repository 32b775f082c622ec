package com.quarera.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.tools.AccountsManager;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.Users;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.User;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.greenrobot.event.EventBus;

/**
 * Connects an account of a photo service through the service's own web login. The server gives
 * the authorization page; once the user has signed in, the page leads to the server's data
 * callback (/auth/data_callback/&lt;app&gt;), which this screen calls itself to get the new account.
 * The account is handed out on the EventBus (AllTabFragment adds it to the user).
 * <p>
 * The page is first hidden behind a short native form (login, password, next) that fills in and
 * sends the page's own form; "show_webview" shows the page itself instead.
 * <p>
 * WebAuthActivity_ runs the UI methods on the main thread (some delayed) and the loading methods in
 * the background.
 */
public class WebAuthActivity extends AbstractActivity {

    private static final Logger LOG = LoggerFactory.getLogger(WebAuthActivity.class);

    /**
     * After this long in a loading state, the slow network dialog is shown.
     */
    private static final long SLOW_NETWORK_DELAY = 15 * 1000;

    public enum STATE {
        /** waiting for the authorization page */
        LOADING,
        /** page loaded, native login form shown */
        LOGIN,
        /** the page itself is shown */
        WEBVIEW,
        /** credentials sent or callback reached, waiting for the account */
        CONNECTING,
        /** account received or failure shown */
        DONE
    }

    public enum ERROR {
        /** the server gave no authorization page address */
        AUTHORIZATION_URL,
        /** the page could not be loaded */
        PAGE_LOAD,
        /** the data callback gave no account */
        DATA_CALLBACK
    }

    // extras
    APP app;

    // views
    TextView show_webview;
    TextView progressDescription;
    ProgressBar progressBar;
    View loginContainer;
    EditText login;
    EditText password;
    View progressContainer;
    TextView progressText;
    TextView description;
    LinearLayout webViewContainer;
    TextView next;

    private WebView webView;
    private STATE state = STATE.LOADING;
    private long stateStart = System.currentTimeMillis();
    private int progress = 0;
    private boolean progressRunning = false;
    private boolean callbackReached = false;
    private String pendingUrl;
    private MaterialDialog slowNetworkDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webauth;
    }

    void afterInject() {
        if (app == null) {
            LOG.warn("no app given");
        }
    }

    void afterViews() {
        if (app == null) {
            finish();
            return;
        }
        show_webview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(STATE.WEBVIEW);
            }
        });
        renderTitle();
        setState(STATE.LOADING);
        initWebView();
        loadAuthorizationUrl();
        loadEmails();
    }

    /**
     * Fills the page's login form with the typed login and password and sends it.
     */
    void onNextClick(View view) {
        if (webView == null || ToolString.isBlank(login.getText().toString()) || ToolString.isBlank(password.getText().toString())) {
            return;
        }
        String script = "(function(){"
                + "var p=document.querySelector('input[type=password]');"
                + "var l=document.querySelector('input[type=email],input[type=text]');"
                + "if(l){l.value=" + jsString(login.getText().toString()) + ";}"
                + "if(p){p.value=" + jsString(password.getText().toString()) + ";"
                + "if(p.form){p.form.submit();}}"
                + "})()";
        password.setText("");
        setState(STATE.CONNECTING);
        webView.evaluateJavascript(script, null);
    }

    private static String jsString(String value) {
        // a one-element JSON array gives a quoted, escaped JavaScript string
        String array = new JSONArray().put(value).toString();
        return array.substring(1, array.length() - 1);
    }

    public void renderTitle() {
        setTitle(app.getSimpleName());
        description.setText("Sign in to your " + app.getSimpleName() + " account to print your photos.");
    }

    public void hideSlowNetworkDialog() {
        if (slowNetworkDialog != null) {
            slowNetworkDialog.dismiss();
            slowNetworkDialog = null;
        }
    }

    /**
     * Keeps the page shown now in the cache folder (debug builds), to look at a page that did not
     * lead where expected.
     */
    public void printCurrentPageToFile(final String type) {
        if (webView == null || !Config.isDebug()) {
            return;
        }
        webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    String html = new JSONArray("[" + value + "]").getString(0);
                    File file = new File(getCacheDir(), "webauth_" + app.toString().toLowerCase(Locale.ENGLISH) + "_" + type + ".html");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(html.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    LOG.debug("page written to " + file);
                } catch (Throwable t) {
                    LOG.error(ToolException.stack2string(t));
                }
            }
        });
    }

    public void renderProgressDescription() {
        if (state == STATE.CONNECTING) {
            progressDescription.setText("Connecting your " + app.getSimpleName() + " account...");
        } else {
            progressDescription.setText("Loading " + app.getSimpleName() + "...");
        }
    }

    public void setEmailField(String email) {
        if (login != null && ToolString.isBlank(login.getText().toString())) {
            login.setText(email);
        }
    }

    public void setState(STATE newState) {
        if (newState != state) {
            stateStart = System.currentTimeMillis();
        }
        state = newState;
        boolean waiting = state == STATE.LOADING || state == STATE.CONNECTING;
        progressContainer.setVisibility(waiting ? View.VISIBLE : View.GONE);
        loginContainer.setVisibility(state == STATE.LOGIN ? View.VISIBLE : View.GONE);
        webViewContainer.setVisibility(state == STATE.WEBVIEW ? View.VISIBLE : View.GONE);
        if (waiting) {
            renderProgressDescription();
            progress = 0;
            if (!progressRunning) {
                progressRunning = true;
                updateProgress();
            }
            checkState();
        } else {
            hideSlowNetworkDialog();
        }
    }

    public void onFail(ERROR error) {
        LOG.warn("web auth failed for " + app + ": " + error);
        setState(STATE.DONE);
        setResult(RESULT_CANCELED);
        showAnomalyDialog(error);
    }

    /**
     * Creeps towards 95% while waiting; stops once the wait is over.
     */
    public void updateProgress() {
        if (destroyed || isFinishing() || !(state == STATE.LOADING || state == STATE.CONNECTING)) {
            progressRunning = false;
            return;
        }
        progress = Math.min(95, progress + Math.max(1, (95 - progress) / 20));
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
        updateProgress();
    }

    public void showAnomalyDialog(ERROR error) {
        printCurrentPageToFile(error.name());
        String message;
        switch (error) {
            case AUTHORIZATION_URL:
                message = app.getSimpleName() + " can't be reached right now. Please try again later.";
                break;
            case PAGE_LOAD:
                message = "The " + app.getSimpleName() + " page could not be loaded. Please check your connection and try again.";
                break;
            default:
                message = "Your " + app.getSimpleName() + " account could not be connected. Please try again.";
                break;
        }
        DialogManager.showMessage(this, message, true);
    }

    /**
     * Drops what the web view kept from an earlier sign-in, so another account can be chosen.
     */
    public void clearCache() {
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
        }
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Watches a loading state; past SLOW_NETWORK_DELAY the slow network dialog is shown.
     */
    public void checkState() {
        if (destroyed || isFinishing() || !(state == STATE.LOADING || state == STATE.CONNECTING)) {
            return;
        }
        if (slowNetworkDialog == null && System.currentTimeMillis() - stateStart > SLOW_NETWORK_DELAY) {
            slowNetworkDialog = DialogManager.showLoadingDialog(this, "Your network seems slow, please wait...", true);
        }
        checkState();
    }

    public void loadUrl(String url) {
        if (webView == null) {
            pendingUrl = url;
        } else {
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        if (destroyed || isFinishing()) {
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        final String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + " quarera-android-webview");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (onUrl(url)) {
                    view.stopLoading();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LOG.debug("page finished: " + url);
                hideSlowNetworkDialog();
                // the first page asks for the login; a page reached after sending it is shown as is
                if (!callbackReached && state == STATE.LOADING) {
                    setState(STATE.LOGIN);
                } else if (!callbackReached && state == STATE.CONNECTING) {
                    setState(STATE.WEBVIEW);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String errorDescription, String failingUrl) {
                LOG.warn("page error " + errorCode + " " + errorDescription + " " + failingUrl);
                if (!callbackReached && state != STATE.DONE) {
                    onFail(ERROR.PAGE_LOAD);
                }
            }
        });
        webViewContainer.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        clearCache();
        if (pendingUrl != null) {
            webView.loadUrl(pendingUrl);
            pendingUrl = null;
        }
    }

    /**
     * True when url is the data callback of this app, which is then called by doDataCallback.
     */
    private boolean onUrl(String url) {
        if (url != null && url.contains("/auth/data_callback/" + app.toString().toLowerCase(Locale.ENGLISH))) {
            if (!callbackReached) {
                callbackReached = true;
                setState(STATE.CONNECTING);
                doDataCallback(url);
            }
            return true;
        }
        return false;
    }

    /**
     * Calls the server's data callback with the path and query the page led to, and hands out the
     * account it gives.
     */
    public void doDataCallback(String url) {
        try {
            String path;
            if (url.startsWith(Config.getUrl())) {
                path = url.substring(Config.getUrl().length());
            } else {
                Uri uri = Uri.parse(url);
                path = uri.getEncodedPath() + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "");
            }
            Object object = RPC.doDataCallback(path);
            LOG.debug(app + " doDataCallback object : " + object);

            UserAccount userAccount = null;
            if (object instanceof User) {
                User user = (User) object;
                Users.setCurrentUser(user, false);
                if (user.getUserAccounts(app).size() == 1) {
                    userAccount = user.getUserAccounts(app).iterator().next();
                }
            } else if (object instanceof UserAccount) {
                userAccount = (UserAccount) object;
            }

            if (userAccount != null) {
                EventBus.getDefault().post(userAccount);
                setState(STATE.DONE);
                setResult(RESULT_OK, new Intent().putExtra("app", app));
                finish();
            } else {
                onFail(ERROR.DATA_CALLBACK);
            }
        } catch (Throwable t) {
            LOG.error(ToolException.stack2string(t));
            onFail(ERROR.DATA_CALLBACK);
        }
    }

    public void loadAuthorizationUrl() {
        String url = null;
        try {
            url = RPC.getRpcService().getAuthorizationUrl(app);
        } catch (Throwable t) {
            LOG.error(ToolException.stack2string(t));
        }
        LOG.debug(app + " authorization url : " + url);
        if (ToolString.isBlank(url)) {
            onFail(ERROR.AUTHORIZATION_URL);
        } else {
            loadUrl(url);
        }
    }

    public void loadEmails() {
        try {
            List<String> emails = AccountsManager.getAccountEmails();
            if (!emails.isEmpty()) {
                setEmailField(emails.get(0));
            }
        } catch (Throwable t) {
            LOG.error(ToolException.stack2string(t));
        }
    }
}
