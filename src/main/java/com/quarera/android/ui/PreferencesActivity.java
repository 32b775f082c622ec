/*
 * Shows the main settings screen from an XML resource and wires each entry to an action. These
 * include web pages for terms and privacy, the store page, the advanced screen, a build-time
 * dialog on the version entry, and one-time dialogs when the coupon checkbox changes. The activity
 * listens to the shared preferences from onCreate to onDestroy and marks its result as changed on
 * any edit. Click handlers extend CustomPreferenceClickListener, so every tap is tracked before
 * the entry's own action runs.
 */
package com.quarera.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.adjust.sdk.Adjust;
import com.google.common.collect.Lists;
import com.quarera.android.Flavor;
import com.quarera.android.receiver.AlarmBroadcastReceiver;
import com.quarera.android.tools.ActivityResultCodes;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.tools.Users;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Action;
import com.quarera.common.datamodel.User;
import com.quarera.common.enums.JCLASS;
import com.quarera.conf.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(PreferencesActivity.class);

    /**
     * Base for this screen's click handlers. onPreferenceClick is final, so the analytics call
     * always precedes the subclass's onClick, whose return value becomes the framework's handled
     * flag. As a non-static inner class, each instance needs an enclosing PreferencesActivity.
     */
    abstract class CustomPreferenceClickListener implements Preference.OnPreferenceClickListener {


        @Override
        public final boolean onPreferenceClick(final Preference preference) {
            Analytics.trackButtonTapped("Preference");
            return onClick(preference);
        }

        public abstract boolean onClick(Preference o);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Flavor.shouldApplyTheme(this);
        super.onCreate(savedInstanceState);
        // Every findPreference call outside the try block below expects its key in this resource.
        // A missing key yields null and a NullPointerException on the next call.
        addPreferencesFromResource(R.xml.preferences);

        //noinspection deprecation
        SharedPreferencesManager.sp.registerOnSharedPreferenceChangeListener(this);

        getSupportActionBar().setTitle(R.string.preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //noinspection deprecation
        findPreference("tos").setOnPreferenceClickListener(new CustomPreferenceClickListener() {

            @Override
            public boolean onClick(final Preference preference) {
                WebViewActivity_.intent(PreferencesActivity.this).title(getString(R.string.tos))
                        .url("http://www.printshop.example/android_tos.jsp").start();
                // True reports the click as handled, and the same holds for the other handlers
                // that return true.
                return true;
            }
        });
        //noinspection deprecation
        findPreference("privacy").setOnPreferenceClickListener(new CustomPreferenceClickListener() {

            @Override
            public boolean onClick(final Preference preference) {
                WebViewActivity_.intent(PreferencesActivity.this).title(getString(R.string.privacy))
                        .url("http://www.printshop.example/android_privacy.jsp").start();
                return true;
            }
        });

        // When the flavor uses coupons, turning the checkbox on shows a coupon dialog and turning
        // it off shows another dialog. Each dialog appears only while its stored seen-flag is
        // still false.
        if (Flavor.useCoupon()) {
            //noinspection deprecation
            findPreference("checkboxToCheck").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    Analytics.trackButtonTapped("Preference");
                    // The cast assumes the preference delivers its new state as a Boolean.
                    if ((Boolean) newValue) {
                        if (!SharedPreferencesManager.getBooleanProperty("preference_checktocheck_true_seen")) {
                            DialogManager.showPreferenceCoupon(PreferencesActivity.this);
                            // The flag is set right after the dialog is requested, so a later true
                            // change finds it set and skips the dialog.
                            SharedPreferencesManager.setBooleanProperty("preference_checktocheck_true_seen", true);
                        }
                    } else {
                        if (!SharedPreferencesManager.getBooleanProperty("preference_checktocheck_false_seen")) {
                            DialogManager.showPreferenceOhNo(PreferencesActivity.this);
                            SharedPreferencesManager.setBooleanProperty("preference_checktocheck_false_seen", true);
                        }
                    }
                    // Returning true accepts the new value, and storing it triggers
                    // onSharedPreferenceChanged below.
                    return true;
                }
            });
        }
        else {
            // Without coupons the checkbox is detached from the about category, so it is never
            // shown.
            PreferenceCategory pc = (PreferenceCategory) findPreference("category_about");
            pc.removePreference(findPreference("checkboxToCheck"));
        }

        //noinspection deprecation
        Preference p = findPreference("rate");
        p.setOnPreferenceClickListener(new CustomPreferenceClickListener() {

            @Override
            public boolean onClick(final Preference preference) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.MARKET_URL));
                startActivity(intent);
                Users.acknowledgeFeature("android_rateApp");
                return true;
            }
        });
        p.setSummary("google".equals("google") ? R.string.rate_detail_google_play
                : R.string.rate_detail);

        //noinspection deprecation
        findPreference("advancedPreferences").setOnPreferenceClickListener(new CustomPreferenceClickListener() {

            @Override
            public boolean onClick(final Preference preference) {
                PreferencesAdvancedActivity_.intent(PreferencesActivity.this).start();
                return true;
            }
        });

        // Everything for the version entry sits in this try. An exception here, such as a missing
        // key or a failed cast, leaves the entry without its summary or handler while creation
        // continues.
        try {
            //noinspection deprecation
            final PreferenceScreen version = (PreferenceScreen) findPreference("version");
            // The summary is VERSION_NAME, then " - ", then VERSION, and debug builds add a
            // further suffix.
            String versionStr = Config.VERSION_NAME + " - " + Config.VERSION;
            if (Config.isDebug()) {
                versionStr += " - debug - google - www.printshop.example";
            } else if (!"www.printshop.example".equals("www.printshop.example")) {
                versionStr += " - www.printshop.example";
            }
            version.setSummary(versionStr);
            version.setOnPreferenceClickListener(new CustomPreferenceClickListener() {

                @Override
                public boolean onClick(final Preference preference) {
                    showVersionDialog();
                    return true;
                }
            });

        } catch (Exception e) {}


        // The country option is always removed
        if (Flavor.isShippingApp()) {}
        PreferenceCategory pc = (PreferenceCategory) findPreference("category_general");
        pc.removePreference(findPreference("country"));
    }

    // Shows when the app was built, based on the timestamp of classes.dex in the APK
    private void showVersionDialog() {
        ZipFile zip = null;
        try {
            // ApplicationInfo.sourceDir is the installed APK's path, which is opened as a zip only
            // to read entry metadata.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            zip = new ZipFile(ai.sourceDir);
            // getEntry returns null when the entry is absent. The resulting exception lands in the
            // catch below, and no dialog is shown.
            ZipEntry entry = zip.getEntry("classes.dex");
            long time = entry.getTime();

            Date date = new Date(time);

            // All formatters share this time zone and the US locale, so weekday, month and hours
            // come out the same whatever the device's settings.
            TimeZone timeZone = TimeZone.getTimeZone("Europe/Paris");
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
            sdf.setTimeZone(timeZone);
            SimpleDateFormat monthSdf = new SimpleDateFormat("MMMM", Locale.US);
            monthSdf.setTimeZone(timeZone);
            SimpleDateFormat dom = new SimpleDateFormat("d", Locale.US);
            dom.setTimeZone(timeZone);
            SimpleDateFormat hourFormat = new SimpleDateFormat("H", Locale.US);
            hourFormat.setTimeZone(timeZone);
            // Day of month and 24-hour hour are parsed back to ints to choose the ordinal suffix
            // and the period of day. For example, 21:40 gives hour 21, which getPeriod maps to
            // evening.
            final int dayOfMonth = Integer.valueOf(dom.format(date));
            final int hourFormatted = Integer.valueOf(hourFormat.format(date));
            SimpleDateFormat hourFormat12 = new SimpleDateFormat("h", Locale.US);
            hourFormat12.setTimeZone(timeZone);
            // Only the minute pattern comes from a string resource, and its locale stays US.
            SimpleDateFormat minuteFormat = new SimpleDateFormat(getString(R.string.minute_date_format), Locale.US);
            minuteFormat.setTimeZone(timeZone);

            // The weekday is lower-cased and then capitalized per word, so "TUESDAY" or "tuesday"
            // both become "Tuesday". The content has two paragraphs: weekday with period, then
            // day, month, 12-hour hour, minute and a city.
            String dialogContent = getString(R.string.crafted_app_time_and_weekday_period,
                    WordUtils.capitalize(sdf.format(date).toLowerCase(Locale.US)),
                    getPeriod(hourFormatted)) +
                    "\n\n" +
                    getString(R.string.crafted_app_precise_time_and_dom_month_hour_minute_city, getDayOfMonthWithSuffix(dayOfMonth),
                            monthSdf.format(date), hourFormat12.format(date), minuteFormat.format(date), "Toulouse");
            DialogManager.showCraftedDialog(this, dialogContent);
        } catch (Exception e) {
        } finally {
            // The zip is closed in finally whether or not the dialog was built, and any close
            // error is ignored.
            if (zip != null) try {
                zip.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Inclusive hour ranges are 0–5 night, 6–12 morning, 13–18 afternoon, 19–22 evening and 23
     * night. So noon (12) counts as morning, and 18 counts as afternoon.
     */
    private String getPeriod(final int hourFormatted) {
        if (hourFormatted <= 5) return getString(R.string.night);
        if (hourFormatted <= 12) return getString(R.string.morning);
        if (hourFormatted <= 18) return getString(R.string.afternoon);
        if (hourFormatted <= 22) return getString(R.string.evening);
        return getString(R.string.night);
    }

    /**
     * Picks the suffix resource for the day. 11, 12 and 13 are tested first and take th; otherwise
     * the last digit decides. For example, 21 % 10 = 1 gives st, 22 gives nd, 23 gives rd, and 30
     * gives th.
     */
    private String getDayOfMonthWithSuffix(final int dayOfMonth) {
        if (dayOfMonth >= 11 && dayOfMonth <= 13) {
            return getString(R.string.dom_th_and_dom, dayOfMonth);
        }
        switch (dayOfMonth % 10) {
            case 1:
                return getString(R.string.dom_st_and_dom, dayOfMonth);
            case 2:
                return getString(R.string.dom_nd_and_dom, dayOfMonth);
            case 3:
                return getString(R.string.dom_rd_and_dom, dayOfMonth);
            default:
                return getString(R.string.dom_th_and_dom, dayOfMonth);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adjust.onResume here and Adjust.onPause in onPause bracket the resumed state for the
        // Adjust SDK's session tracking.
        Adjust.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreenSeen(getLocalClassName());
    }

    @Override
    protected void onPause() {
        // Adjust is paused before super.onPause, mirroring onResume, where it reports after super.
        Adjust.onPause();

        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Any key change sets the result code, so a caller that started this screen for a result
        // learns that settings changed.
        setResult(ActivityResultCodes.PREFERENCES_CHANGED);
        // Only the printNotification key also re-arms the alarm.
        if ("printNotification".equals(key)) {
            Analytics.trackButtonTapped("Preference");
            AlarmBroadcastReceiver.initAlarm();
        }
    }

    /**
     * For a non-guest user, sends one action on the user's features field through the RPC service:
     * ADD if the feature is currently allowed, REMOVE otherwise. Guests send nothing.
     * PreferencesActivity_ runs this on a background executor.
     */
    void syncPref(final User user, final String feature) {
        if (!user.isGuest()) {
            final Action.TYPE type = user.isAllowedFeature(feature) ? Action.TYPE.ADD : Action.TYPE.REMOVE;
            final Action action = new Action(type, feature, User.class, User.FIELD.features, user.getId());
            RPC.getRpcService().doActions(JCLASS.User, Lists.newArrayList(action));

        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, pairing the registration in onCreate, so the shared
        // preferences stop holding this activity as a listener.
        SharedPreferencesManager.sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        // Only the action-bar home item is handled, and it finishes the screen; any other item
        // returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
        }

        return result;
    }

    /**
     * PreferencesActivity_ overrides this to post the call onto the main looper.
     */
    void toast(final String string) {
        ToastManager.toast(string);
    }

    long lastVersionClick = 0;
    int nbVersionClick = 0;
}
