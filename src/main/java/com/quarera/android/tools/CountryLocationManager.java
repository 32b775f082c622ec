/*
 * Tests whether a point in degrees lies in a fixed rectangle of latitude and longitude for each
 * region, and gives fixed map centers for the US and the UK. Every bound is exclusive.
 */
package com.quarera.android.tools;

import com.google.android.gms.maps.model.LatLng;

public class CountryLocationManager {

    public static boolean isPuertoRico(double latitude, double longitude) {
        // A point exactly on an edge, for example latitude 19, gives false.
        return 17 < latitude && latitude < 19 && -68 < longitude && longitude < -64;
    }

    public static boolean isUSMainLand(double latitude, double longitude) {
        return 25 < latitude && latitude < 50 && -125 < longitude && longitude < -67;
    }

    public static boolean isHawai(double latitude, double longitude) {
        return 17 < latitude && latitude < 23 && -161 < longitude && longitude < -150;
    }

    public static boolean isUK(double latitude, double longitude) {
        return 50 < latitude && latitude < 59 && -12 < longitude && longitude < 2;
    }


    public static LatLng getUSCenter() {

        return new LatLng(39.0518678, -97.3469898);
    }

    public static LatLng getUKCenter() {
        return new LatLng(54.216017, -4.548561);
    }
}
