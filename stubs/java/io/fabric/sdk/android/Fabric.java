/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android:fabric), which no registry here serves.
 * It only lets the app's code run: with() registers the kits it is given, in memory, and sends
 * nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                singleton.kits.put(kit.getClass(), kit);
                // Crashlytics is a group of kits, as in the real SDK.
                if (kit instanceof Crashlytics) {
                    singleton.kits.put(((Crashlytics) kit).core.getClass(), ((Crashlytics) kit).core);
                    singleton.kits.put(((Crashlytics) kit).answers.getClass(), ((Crashlytics) kit).answers);
                }
            }
        }
        return singleton;
    }

    /**
     * Throws before with() was called, as the real SDK does; null for a kit that was not given.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> cls) {
        if (singleton == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        return cls.cast(singleton.kits.get(cls));
    }
}
