/*
 * Stand-in for the Appsee SDK (com.appsee:appsee-android), which no registry here serves.
 * It only lets the app's code run: events, the user id and generated ids are kept in memory; nothing is
 * recorded or uploaded.
 */
package com.appsee;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Appsee {

    /** Events the app added, oldest first: name, and properties (null for a plain event). */
    public static final List<Map.Entry<String, Map<String, Object>>> events =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, Object>>>());
    /** Ids generated for third-party systems, by system name. */
    public static final Map<String, String> thirdPartyIds = Collections.synchronizedMap(new HashMap<String, String>());

    private static final List<AppseeListener> listeners = new ArrayList<>();
    private static String apiKey;
    private static String userId;

    public static synchronized void start(String key) {
        apiKey = key;
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void addAppseeListener(AppseeListener listener) {
        listeners.add(listener);
    }

    /** A persistent id is made once per system; otherwise each call makes a new one. */
    public static synchronized String generate3rdPartyId(String systemName, boolean isPersistent) {
        String id = thirdPartyIds.get(systemName);
        if (id == null || !isPersistent) {
            id = UUID.randomUUID().toString();
            thirdPartyIds.put(systemName, id);
        }
        return id;
    }

    public static void addEvent(String eventName) {
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(eventName, null));
    }

    public static void addEvent(String eventName, Map<String, Object> properties) {
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(eventName, properties));
    }

    /** Nothing was recorded, so there is nothing to upload; the session ends. */
    public static synchronized void stopAndUpload() {
        apiKey = null;
    }
}
