/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which no registry
 * here serves in a usable form. It only lets the app's code run: sent hits are kept in memory.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** Hits sent by every tracker, oldest first, with the measurement-protocol keys ("&ec", "&ea", ...). */
    public static final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final int configResId;
    private boolean exceptionReporting;
    private boolean autoActivityTracking;
    private long sessionTimeout = 30;
    private String clientId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (clientId != null) {
            hit.put("&cid", clientId);
        }
        sentHits.add(hit);
    }
}
