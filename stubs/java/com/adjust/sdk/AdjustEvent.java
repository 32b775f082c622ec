/*
 * Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android 4.x), which no registry here serves.
 * It only lets the app's code run: an event holds its token and revenue; Adjust.trackEvent keeps it.
 */
package com.adjust.sdk;

public class AdjustEvent {

    final String eventToken;
    Double revenue;
    String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return eventToken + (revenue == null ? "" : " " + revenue + " " + currency);
    }
}
