/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android:fabric), which no registry here serves.
 * It only lets the app's code run: a kit is something Fabric.with registers.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
