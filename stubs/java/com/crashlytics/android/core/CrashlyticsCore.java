/*
 * Stand-in for the Crashlytics SDK core (com.crashlytics.sdk.android:crashlytics-core), which no
 * registry here serves. It only lets the app's code run: reports are kept in memory.
 */
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    /** Throwables given to Crashlytics.logException, oldest first. */
    public static final List<Throwable> loggedExceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    /** Custom keys set by the app. */
    public static final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Last user id set by the app. */
    public static volatile String userIdentifier;

    CrashlyticsCore() {
    }

    public void setString(String key, String value) {
        keys.put(key, value);
    }

    public static class Builder {

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
