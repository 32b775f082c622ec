/*
 * Stand-in for android-maps-extensions (com.androidmapsextensions:android-maps-extensions), which no
 * registry here serves. It only lets the app's code run: holds the icon and anchor a cluster marker gets.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {

    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;

    public ClusterOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
