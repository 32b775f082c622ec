/*
 * Stand-in for Fabric Answers (com.crashlytics.sdk.android:answers), which no registry here
 * serves. It only lets the app's code run: logged events are kept in memory.
 */
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    /** Events the app logged, oldest first. */
    public static final List<Object> loggedEvents = Collections.synchronizedList(new ArrayList<Object>());

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logPurchase(PurchaseEvent event) {
        loggedEvents.add(event);
    }
}
