/*
 * Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android 4.x), which no registry here serves.
 * It only lets the app's code run: the listener is called only from Adjust.appWillOpenUrl, that is when the
 * app's own code opens an attribution link.
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
