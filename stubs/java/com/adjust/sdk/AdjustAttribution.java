/*
 * Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android 4.x), which no registry here serves.
 * It only lets the app's code run: an attribution holds what an opened link carried.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
}
