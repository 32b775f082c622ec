/*
 * Contract for a view that has to react when its host pauses.
 */
package com.quarera.android.ui.interfaces;

/**
 * PauseView interface
 */
public interface PauseView {
    public void onPause();
}
