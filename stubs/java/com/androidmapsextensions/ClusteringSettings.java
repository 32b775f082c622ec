/*
 * Stand-in for android-maps-extensions (com.androidmapsextensions:android-maps-extensions), which no
 * registry here serves. It only lets the app's code run: holds the settings the map clusters its markers with.
 */
package com.androidmapsextensions;

public class ClusteringSettings {

    boolean addMarkersDynamically;
    ClusterOptionsProvider clusterOptionsProvider;
    double clusterSize = 180.0;

    /** The stand-in map only ever draws the markers in view, so this needs nothing more. */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider clusterOptionsProvider) {
        this.clusterOptionsProvider = clusterOptionsProvider;
        return this;
    }

    /** Size in dp of the grid cells whose markers form one cluster. */
    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }
}
