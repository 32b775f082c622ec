/*
 * Stand-in for android-maps-extensions (com.androidmapsextensions:android-maps-extensions), which no
 * registry here serves. It only lets the app's code run: the map asks it for each cluster it forms.
 */
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
