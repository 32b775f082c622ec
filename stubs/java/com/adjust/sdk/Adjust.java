/*
 * Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android 4.x), which no registry here serves.
 * It only lets the app's code run: tracked events are kept in memory, nothing is sent anywhere,
 * and attribution comes only from the adjust_* parameters of a link the app opens.
 */
package com.adjust.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Adjust {

    /** Events tracked after onCreate, oldest first. */
    public static final List<AdjustEvent> trackedEvents = Collections.synchronizedList(new ArrayList<AdjustEvent>());

    private static AdjustConfig config;
    private static AdjustAttribution attribution;
    /** Whether an activity is in the foreground, as onResume/onPause tell it. */
    private static boolean resumed;

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        // As in the real SDK, a second onCreate is ignored.
        if (config == null) {
            config = adjustConfig;
        }
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    /**
     * Like the real SDK, drops events before onCreate and events without a token.
     */
    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null || event == null || event.eventToken == null || event.eventToken.isEmpty()) {
            return;
        }
        trackedEvents.add(event);
    }

    /**
     * A link carrying adjust_tracker (the tracker token) and optionally adjust_campaign,
     * adjust_adgroup, adjust_creative and adjust_label gives a new attribution; the listener
     * hears of it when it differs from the current one.
     */
    public static void appWillOpenUrl(Uri url) {
        OnAttributionChangedListener listener;
        AdjustAttribution changed;
        synchronized (Adjust.class) {
            if (config == null || url == null || !url.isHierarchical() || url.getQueryParameter("adjust_tracker") == null) {
                return;
            }
            changed = new AdjustAttribution();
            changed.trackerToken = url.getQueryParameter("adjust_tracker");
            changed.campaign = url.getQueryParameter("adjust_campaign");
            changed.adgroup = url.getQueryParameter("adjust_adgroup");
            changed.creative = url.getQueryParameter("adjust_creative");
            changed.clickLabel = url.getQueryParameter("adjust_label");
            if (attribution != null && Objects.equals(attribution.trackerToken, changed.trackerToken)
                    && Objects.equals(attribution.campaign, changed.campaign)
                    && Objects.equals(attribution.adgroup, changed.adgroup)
                    && Objects.equals(attribution.creative, changed.creative)
                    && Objects.equals(attribution.clickLabel, changed.clickLabel)) {
                return;
            }
            attribution = changed;
            listener = config.onAttributionChangedListener;
        }
        if (listener != null) {
            listener.onAttributionChanged(changed);
        }
    }
}
