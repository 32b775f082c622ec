/*
 * Base class for the app's screens, keeping static state shared by every instance. It holds a
 * newest-first list of live activities, whose head getCurrentActivity returns, plus the session's
 * start time and its peak number of screens. When onStop finds every listed screen stopped, it
 * persists the cart and schedules a 30-second task that reports the session only if no screen has
 * come back, then zeroes the start so the next onStart opens a new session. onResume sets the
 * subclass's layout once and walks the view tree to call ResumeView hooks, as onPause and
 * onDestroy do for PauseView and DestroyView. onMainCreate runs start-up work for the main screen
 * on a background thread, and the splash and cart screens use a location client to prefetch nearby
 * stores.
 */
package com.quarera.android.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appsee.Appsee;
import com.appsee.AppseeListener;
import com.appsee.AppseeScreenDetectedInfo;
import com.appsee.AppseeSessionEndedInfo;
import com.appsee.AppseeSessionEndingInfo;
import com.appsee.AppseeSessionStartedInfo;
import com.appsee.AppseeSessionStartingInfo;
import com.facebook.FacebookLogin;
import com.google.android.gms.location.LocationServices;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.receiver.AlarmBroadcastReceiver;
import com.quarera.android.galleryanalyser.FaceDetectionManager;
import com.quarera.android.tools.ActivityResultCodes;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.CouponManager;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.GCM;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.PictureIntentFilterUtils;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.RatingDialogManager;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.Stores;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.tools.Users;
import com.quarera.android.tools.Utils;
import com.quarera.android.tools.ViewServer;
import com.quarera.android.ui.interfaces.DestroyView;
import com.quarera.android.ui.interfaces.PauseView;
import com.quarera.android.ui.interfaces.ResumeView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.enums.NOTIFICATION;
import com.quarera.common.tool.ToolException;
import com.quarera.conf.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActivity extends AppCompatActivity {

    /**
     * 86,400,000 ms; doubled to stamp the new_version_install property two days ahead.
     */
    public static final int ONE_DAY_MILLISEC = 24 * 60 * 60 * 1000;

    private static final Logger LOG = LoggerFactory.getLogger(AbstractActivity.class);

    /**
     * Set to this in onCreate so anonymous callbacks and handleOptionsItemSelected can pass the
     * screen along.
     */
    protected AbstractActivity activity;

    /**
     * Peak size of activities during the current session; reset to 0 when the session end is
     * reported.
     */
    private static int sessionActivities = 0;
    /**
     * Start time of the current session in ms; 0 means no session is open, which makes onStart
     * begin one.
     */
    private static long sessionStart = 0;
    /**
     * Pending session-end check scheduled by onStop.
     */
    private static ScheduledFuture<?> sessionFuture;

    /**
     * Index 0 is the newest created, not yet destroyed instance. onStop iterates it inside
     * synchronized(activities), because iterating a synchronized list needs the caller to hold its
     * lock.
     */
    private static final List<AbstractActivity> activities = Collections.synchronizedList(new ArrayList<AbstractActivity>());

    /** The screens that the "nextActivity" extra of the main screen's intent may open. */
    private static final List<String> NEXT_ACTIVITIES = Arrays.asList(AccountsMeActivity_.class.getName(),
            CartActivity_.class.getName(), CheckoutActivity_.class.getName());

    /**
     * Once the rating dialog has been shown, the orders callback in onMainCreate skips computing
     * it again for this instance.
     */
    protected boolean mIsExperienceDialogShown = false;

    /**
     * Subclasses override this or getLayoutView; onResume uses the layout id when it is non-zero
     * and the view otherwise.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected View getLayoutView() {
        return null;
    }

    /**
     * The theme is applied before super.onCreate so it takes effect for the views created
     * afterwards. An empty list means this is the first live screen, so A/B tests are refreshed
     * and the splash and cart screens prefetch stores around the last favourite store, or else
     * start locating the device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.activity = this;

        Flavor.shouldApplyTheme(this);

        if (activities.isEmpty()) {
            Flavor.updateAbTests();
            SharedPreferencesManager.setLongProperty("lastDateAppOpen", System.currentTimeMillis());
            if(this instanceof SplashScreen || this instanceof CartActivity){
                Stores.loadFavoriteStores(new Utils.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean success) {
                        if(success){
                            PrintStore store = Stores.getLastFavoriteStore();
                            if(store != null){
                                // Builds a Location from the favourite store's coordinates so
                                // store prefetching is centred on it.
                                Location location = new Location("");
                                location.setLatitude(store.getLatitude());
                                location.setLongitude(store.getLongitude());
                                Stores.prefetchStores(location);
                            }else{
                                // one client per screen: onConnected reads it from the field
                                if (mGoogleApiClient == null) {
                                    buildGoogleApiClient();
                                }
                                mGoogleApiClient.connect();
                            }
                        }
                    }
                });
            }
        }
        SharedPreferencesManager.setLongProperty("lastDateAppOpen", System.currentTimeMillis());
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The splash screen gets no up arrow; every other screen's home button finishes it through
        // onOptionsItemSelected.
        if (actionBar != null && !(this instanceof SplashScreen)) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (Config.isDebug()) {
            ViewServer.get(this).addWindow(this);
        }
        // Inserting at index 0 makes this screen the one getCurrentActivity returns.
        activities.add(0, this);

        sessionActivities = Math.max(activities.size(), sessionActivities);
    }

    /**
     * Built lazily and shared with the connection callback, which reads it from this field; it is
     * disconnected in onPause and reconnected in onResume.
     */
    private com.google.android.gms.common.api.GoogleApiClient mGoogleApiClient;
    /**
     * On connection, the last fused location is stored app-wide, then stores are prefetched around
     * the last favourite store if one exists, else around that device location. If no last
     * location is known, nothing happens, and suspension is ignored.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLastLocation != null) {
                            Quarera.setUserLocation(mLastLocation);
                            Stores.loadFavoriteStores(new Utils.Callback<Boolean>() {
                                @Override
                                public void onResult(Boolean success) {
                                    if(success){
                                        PrintStore store = Stores.getLastFavoriteStore();
                                        if(store != null){
                                            Location location = new Location("");
                                            location.setLatitude(store.getLatitude());
                                            location.setLongitude(store.getLongitude());
                                            Stores.prefetchStores(location);
                                        }else{
                                            Stores.prefetchStores(mLastLocation);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Everything runs on a new thread because it can block polling for up to 10 seconds. A
     * Throwable anywhere is logged, so a failing step skips the rest without crashing the app.
     */
    protected void onMainCreate() {
        initAppsee();

        final long start = System.currentTimeMillis();
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    final int version = SharedPreferencesManager.getVersion();

                    // Polls every 100 ms and gives up after 10 s, continuing anyway.
                    for (; ; ) {
                        if (Quarera.isApplicationReady()) {
                            break;
                        }
                        if (System.currentTimeMillis() - start > 10 * 1000) {
                            LOG.error("Application still not ready but enough is enough...!");
                            break;
                        }
                        Thread.sleep(100);
                    }
                    LOG.info("waited " + (System.currentTimeMillis() - start) + "ms for application to be ready");

                    GCM.init();

                    // Wrapped on its own so a missing user only skips the user id, not the install
                    // handling below.
                    try {
                        Appsee.setUserId(Users.getUser().getId());
                    } catch (Throwable t) {
                        LOG.error(ToolException.stack2string(t));
                    }

                    // A stored version below Config.VERSION marks the first run of this build;
                    // version 0 means nothing was stored, so it counts as a new install.
                    if (version < Config.VERSION) {
                        SharedPreferencesManager.setLongProperty("new_version_install_" + Config.VERSION, System.currentTimeMillis() + 2 * ONE_DAY_MILLISEC);
                        if (version == 0) {
                            // new install
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SharedPreferencesManager.setLongProperty("lastDateRate", System.currentTimeMillis());
                                    } catch (Throwable t) {
                                        LOG.error(ToolException.stack2string(t));
                                    }
                                }
                            }).start();

                            // Saving the version makes this block run once per build; the upgrade
                            // branch saves it too.
                            SharedPreferencesManager.setVersion(Config.VERSION);
                            Analytics.trackInstallNew();
                            AlarmBroadcastReceiver.initAlarm();

                        } else {
                            // upgrade install
                            Analytics.trackInstallUpgrade(version, Config.VERSION);
                            RPC.getRpcService().registerDevice2(DeviceManager.createAndroidDevice());
                            // The version checks compare with the build being upgraded from, so
                            // each step runs only when crossing that build number.
                            if(version < 71 && SharedPreferencesManager.isNotificationEnabled(NOTIFICATION.print_day)) {
                                // reset
                                SharedPreferencesManager.setBooleanProperty("alarmSet", false);
                                AlarmBroadcastReceiver.initAlarm();
                            }
                            // Upgrades from below 80 refresh a signed-in user's data on another
                            // thread; guests are skipped.
                            if(version < 80) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if(Users.getUser().isNotGuest()) {
                                                Users.getFreshUser();
                                            }
                                        } catch (Throwable t) {
                                            LOG.error(ToolException.stack2string(t));
                                        }
                                    }
                                }).start();
                            }
                            SharedPreferencesManager.setVersion(Config.VERSION);
                        }
                    }

                    // The rating dialog is considered only if the flavour allows it for this
                    // screen and it has not been shown yet.
                    Orders.loadOrders(new Utils.Callback<List<PrintOrderMulti>>() {
                        @Override
                        public void onResult(List<PrintOrderMulti> result) {
                            if (!mIsExperienceDialogShown) {
                                if (Flavor.isOrderRatingActivity(AbstractActivity.this)) {
                                    mIsExperienceDialogShown = RatingDialogManager.computeAndShowDialog(AbstractActivity.this, result);
                                }
                            }
                            LOG.debug("onResult " + result.size() + " results");
                        }
                    });
                    Orders.getFreshOrders();

                    Stores.loadFavoriteStores();

                    // Only class names in NEXT_ACTIVITIES are loaded; any other value is ignored,
                    // and all extras of the launch intent are forwarded to the opened screen.
                    if (getIntent() != null && getIntent().getStringExtra("nextActivity") != null) {
                        Class<?> nextActivity = null;
                        try {
                            String className = getIntent().getStringExtra("nextActivity");
                            if(className != null && NEXT_ACTIVITIES.contains(className)) {
                                nextActivity = Class.forName(className);
                            }
                        } catch (ClassNotFoundException e) {
                            LOG.error(ToolException.stack2string(e));
                        }
                        if (nextActivity != null) {
                            Intent intent = new Intent(Quarera.getAppContext(), nextActivity);
                            intent.putExtras(getIntent());
                            startActivity(intent);
                        }
                    }

                    // photos shared to the app (SEND / SEND_MULTIPLE image/*) go to the cart
                    PictureIntentFilterUtils.handleIntent(AbstractActivity.this, getIntent());

                    // gallery analysis: faces of the device photos not analysed yet, on its own pool
                    FaceDetectionManager.startThreadedFaceDetection(getContentResolver());
                } catch (Throwable t) {
                    LOG.error(ToolException.stack2string(t));
                } finally {
                    LOG.info("MainActivity thread done " + (System.currentTimeMillis() - start) + "ms");
                }
            }
        }).start();
    }

    /**
     * On each session start, a third-party session link is attached to crash reports under the
     * AppseeSessionUrl key; the other callbacks do nothing.
     */
    private void initAppsee() {
        Appsee.addAppseeListener(new AppseeListener() {

            @Override
            public void onAppseeSessionStarting(AppseeSessionStartingInfo appseeSessionStartingInfo) {

            }

            @Override
            public void onAppseeSessionStarted(AppseeSessionStartedInfo appseeSessionStartedInfo) {

                String session3rdPartyId = Appsee.generate3rdPartyId("Crashlytics", false);
                com.crashlytics.android.Crashlytics.getInstance().core.setString("AppseeSessionUrl", "https://dashboard.appsee.com/3rdparty/crashlytics/" + session3rdPartyId);
            }

            @Override
            public void onAppseeSessionEnding(AppseeSessionEndingInfo appseeSessionEndingInfo) {

            }

            @Override
            public void onAppseeSessionEnded(AppseeSessionEndedInfo appseeSessionEndedInfo) {

            }

            @Override
            public void onAppseeScreenDetected(AppseeScreenDetectedInfo appseeScreenDetectedInfo) {
            }
        });

        Appsee.start("YOUR_APPSEE_API_KEY");
    }

    /**
     * When true, an unhandled home tap does not finish the screen and onOptionsItemSelected
     * returns false instead.
     */
    private boolean shownMenuOnHomeClick = false;

    public void setShownMenuOnHomeClick(boolean shownMenuOnHomeClick) {
        this.shownMenuOnHomeClick = shownMenuOnHomeClick;
    }

    /**
     * Starts true and is cleared in onStart; onStop counts the instances still false to tell
     * whether the app went to the background.
     */
    private boolean stopped = true;

    /**
     * A session opens only when none is active (sessionStart <= 0), and any leftover end check is
     * cancelled. Screen tracking and availability prefetching run on every start.
     */
    @Override
    protected void onStart() {
        stopped = false;

        if (sessionStart <= 0) {
            sessionStart = System.currentTimeMillis();
            if (sessionFuture != null) {
                sessionFuture.cancel(true);
            }
        }

        super.onStart();
        Analytics.trackScreenSeen(this.getLocalClassName());

        Stores.prefetchProductsAvailability();
    }

    /**
     * Returns the most recently created screen not yet destroyed, or null when none is left.
     */
    public static AbstractActivity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(0);
    }

    /**
     * CLEAR_TOP finishes the screens above the main screen when it is already in the task, instead
     * of stacking a new copy.
     */
    public void returnToMainActivity(){
        Intent mainActivity = Flavor.getMainActivityIntent(this);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivity);
    }

    /**
     * The open_history event is posted first; navigation back to the main screen is skipped when
     * the current screen is the splash.
     */
    public void openOrderHistory() {
        de.greenrobot.event.EventBus.getDefault().post("open_history");
        AbstractActivity currentActivity = getCurrentActivity();
        if (!(currentActivity instanceof SplashScreen)) {
            returnToMainActivity();
        }
    }

    /**
     * The content view is set on the first onResume, not in onCreate, so subclass views do not
     * exist before then.
     */
    private boolean rendered = false;

    /**
     * Final, so subclasses hook in through onUserResume. wasPaused is false on the first resume
     * and true after any onPause.
     */
    @Override
    protected final void onResume() {
        boolean wasPaused = paused;
        paused = false;
        super.onResume();
        if (!rendered) {
            if (getLayoutId() != 0)
                setContentView(getLayoutId());
            else {
                setContentView(getLayoutView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            rendered = true;
        }
        View view = findViewById(android.R.id.content);
        // The interface's first reflected method is called with no arguments on each matching
        // view, so each hook interface is expected to declare exactly one no-argument method.
        invokeLifecycleMethod(view, ResumeView.class, ResumeView.class.getMethods()[0]);

        onUserResume(wasPaused);
        if (Config.isDebug()) {
            ViewServer.get(this).setFocusedWindow(this);
        }

        // Splash and cart screens keep trying to locate the device while no location is known; the
        // client is disconnected again in onPause.
        if((this instanceof SplashScreen || this instanceof CartActivity) && Quarera.getLastKnownLocation() == null){
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
            }
            mGoogleApiClient.connect();
        }
    }

    protected void onUserResume(boolean wasPaused) {
    }

    /**
     * Both overrides run afterContentView once the content is in place.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterContentView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterContentView();
    }

    /**
     * Giving the bottom bar a click listener makes it clickable, so taps on it are consumed
     * instead of reaching the views underneath.
     */
    protected void afterContentView() {
        final View view = findViewById(R.id.bottom_bar);
        if (view != null) {
            view.setOnClickListener(noaction);
        }
    }

    private boolean paused = false;

    public boolean isPaused() {
        return paused;
    }

    /**
     * Pause hooks run on the views before the location client is disconnected and the framework
     * pause runs.
     */
    @Override
    protected void onPause() {
        paused = true;
        View view = findViewById(android.R.id.content);
        invokeLifecycleMethod(view, PauseView.class, PauseView.class.getMethods()[0]);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onPause();
    }

    protected Menu menu;

    /**
     * The menu is kept so onKeyUp can trigger menu_more; subclasses pick the resource through
     * getMenuLayoutId.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(getMenuLayoutId(), menu);

        return true;
    }

    protected int getMenuLayoutId() {
        return R.menu.default_activity_menu;
    }

    /**
     * Final: subclasses handle items in handleOptionsItemSelected, and only items it declines fall
     * through to the home handling here.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (!handleOptionsItemSelected(item)) {
                if (!shownMenuOnHomeClick && item.getItemId() == android.R.id.home) {
                    finish();
                }else {
                    ret = false;
                }
        }

        return ret;
    }

    /**
     * The help item is handled here for every screen: it logs the tap and shows the FAQ dialog.
     */
    protected boolean handleOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            Analytics.trackHelpTapped(getCurrentActivity().getLocalClassName());
            DialogManager.showFaqDialog(activity);
            return true;
        }
        return false;
    }

    /**
     * One shared no-op listener for all screens.
     */
    static View.OnClickListener noaction = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * RESULT_CONTENT_OK and RESULT_ON_SIGNOUT are passed back with the same data and the screen
     * finishes, so a chain of screens unwinds to its caller. The Facebook callback manager
     * receives every result, including these.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == ActivityResultCodes.RESULT_CONTENT_OK) {
            setResult(ActivityResultCodes.RESULT_CONTENT_OK, data);
            finish();

        } else if (resultCode == ActivityResultCodes.RESULT_ON_SIGNOUT) {
            setResult(ActivityResultCodes.RESULT_ON_SIGNOUT, data);
            finish();
        } else if (requestCode == ActivityResultCodes.REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                String[] ids = com.google.android.gms.appinvite.AppInviteInvitation.getInvitationIds(resultCode, data);


                if(Flavor.isABInvitesA() != null) {
                    // Each invitation id is tracked with the A/B group, and the group is then
                    // cleared so later invitations are not attributed to it.
                    for (int i = 0; i < ids.length; i++) {
                        Analytics.trackAppInvitesABInvitations(ids[i], Flavor.isABInvitesA());
                    }

                    Flavor.setABInvitesIsA(null);
                }

                CouponManager.setCouponValue(getResources().getString(R.string.invitation_deep_link_coupon_inviter));

                // Keeps a running total, e.g. 3 stored plus 2 sent now stores 5.
                long total = SharedPreferencesManager.getLongProperty("app_invites_total");
                SharedPreferencesManager.setLongProperty("app_invites_total", total+ids.length);
                Analytics.trackInvitationsSent(ids.length);

            } else {
                ToastManager.toast(getString(R.string.send_failed));
            }
        }

        FacebookLogin.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back on the splash sends the whole task to the background instead of finishing the splash.
     */
    @Override
    public void onBackPressed() {
        if (this instanceof SplashScreen) {
            this.moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The finally block makes sure the screen leaves the activities list and the framework destroy
     * runs even if a view hook throws.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;

        try {
            org.androidannotations.api.BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                }
            });
            if (Config.isDebug()) {
                ViewServer.get(this).removeWindow(this);
            }
            View view = findViewById(android.R.id.content);
            invokeLifecycleMethod(view, DestroyView.class, DestroyView.class.getMethods()[0]);

        } finally {
            activities.remove(this);
            super.onDestroy();
        }
    }

    protected boolean destroyed = false;

    <T> void invokeLifecycleMethod(View view, Class<T> lifecycle, Method lifecycleMethod) {
        // Depth-first: children are visited before their parent, and a hook that throws is logged
        // without stopping the walk.
        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    invokeLifecycleMethod(child, lifecycle, lifecycleMethod);
                }
            }
            if (lifecycle.isInstance(view)) {
                try {
                    lifecycleMethod.invoke(view);
                } catch (Throwable t) {
                    LOG.error(ToolException.stack2string(t));
                }
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * This screen is marked stopped before counting, so n is the number of other screens still
     * started. When it is 0, the app has gone to the background.
     */
    @Override
    protected void onStop() {
        stopped = true;

        synchronized (activities) {
            int n = 0;
            for (AbstractActivity activity : activities) {
                if (!activity.stopped) {
                    n++;
                }
            }
            if (n <= 0) {
                try {
                    if (Cart.getNbSelected() > 0) {
                        Analytics.trackCartRecoveryCartSize(Cart.getNbSelected());
                    }
                    Cart.persistCart();

                    Analytics.trackAppLeftOnScreen(this.getLocalClassName());

                    // The duration is measured now, so the 30-second wait is not counted; a
                    // session started 95 s ago reports 95.
                    final int sessionDuration = (int) ((System.currentTimeMillis() - sessionStart) / 1000);

                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AbstractActivity currentActivity = getCurrentActivity();
                                // sessionStart > 0 skips a session that was already reported, and
                                // a started head screen means the user came back within 30 s.
                                if (sessionStart > 0 && (currentActivity == null || currentActivity.isStopped())) {
                                    SharedPreferencesManager.setLongProperty("lastDateAppClosed", System.currentTimeMillis());
                                    Analytics.trackSessionStop(sessionActivities, sessionDuration);
                                    sessionStart = 0;
                                    sessionActivities = 0;
                                }
                            } catch (Throwable t) {
                                LOG.error(ToolException.stack2string(t));
                            }
                        }
                    };

                    // The cast requires the default executor to be a ScheduledExecutorService;
                    // otherwise the exception is caught and logged below.
                    sessionFuture = ((ScheduledExecutorService) org.androidannotations.api.BackgroundExecutor.DEFAULT_EXECUTOR).schedule(runnable, 30, TimeUnit.SECONDS);
                    Analytics.flushBackground();

                } catch (Throwable t) {
                    LOG.error(ToolException.stack2string(t));
                }
            }
        }

        super.onStop();
    }

    /**
     * Formats the string resource with params before showing it.
     */
    final void toast(int resId, Object... params) {
        toast(getString(resId, params));
    }

    final void toast(final String s) {
        ToastManager.toast(s);
    }

    /**
     * The hardware menu key opens the menu_more item when the menu exists, and the key is consumed
     * even when it does not.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: {
                if (menu != null)
                    menu.performIdentifierAction(R.id.menu_more, 0);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
