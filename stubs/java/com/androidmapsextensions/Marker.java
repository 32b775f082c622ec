/*
 * Stand-in for android-maps-extensions (com.androidmapsextensions:android-maps-extensions), which no
 * registry here serves. It only lets the app's code run: a marker the map holds and draws, or a cluster of such markers.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Marker {

    private final GoogleMap map;
    final LatLng position;
    final float anchorU;
    final float anchorV;
    volatile BitmapDescriptor icon;
    private volatile Object data;
    /** The markers of a cluster; null for a plain marker. */
    private final List<Marker> markers;

    Marker(GoogleMap map, LatLng position, BitmapDescriptor icon, float anchorU, float anchorV, Object data, List<Marker> markers) {
        this.map = map;
        this.position = position;
        this.icon = icon;
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        this.data = data;
        this.markers = markers;
    }

    public boolean isCluster() {
        return markers != null;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.view.postInvalidate();
    }
}
