/*
 * Stand-in for the Crashlytics SDK (com.crashlytics.sdk.android:crashlytics), which no registry
 * here serves. It only lets the app's code run: what the app reports is kept in memory in
 * CrashlyticsCore (exceptions, keys, user id) and nothing is sent anywhere.
 */
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final Answers answers;
    public final CrashlyticsCore core;

    Crashlytics(Answers answers, CrashlyticsCore core) {
        this.answers = answers;
        this.core = core;
    }

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    /**
     * Kept even before Fabric.with (the real SDK would throw), so the app's error paths never
     * fail on the report itself.
     */
    public static void logException(Throwable throwable) {
        if (throwable != null) {
            CrashlyticsCore.loggedExceptions.add(throwable);
        }
    }

    public static void setString(String key, String value) {
        CrashlyticsCore.keys.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        CrashlyticsCore.userIdentifier = identifier;
    }

    public static class Builder {

        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(new Answers(), core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
