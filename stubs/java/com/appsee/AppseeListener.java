/*
 * Stand-in for the Appsee SDK (com.appsee:appsee-android), which no registry here serves.
 * It only lets the app's code run: listeners are kept, but the stand-in records no sessions or screens,
 * so it never calls them.
 */
package com.appsee;

public interface AppseeListener {
    void onAppseeSessionStarting(AppseeSessionStartingInfo info);

    void onAppseeSessionStarted(AppseeSessionStartedInfo info);

    void onAppseeSessionEnding(AppseeSessionEndingInfo info);

    void onAppseeSessionEnded(AppseeSessionEndedInfo info);

    void onAppseeScreenDetected(AppseeScreenDetectedInfo info);
}
