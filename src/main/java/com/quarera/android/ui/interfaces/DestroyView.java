package com.quarera.android.ui.interfaces;

/**
 * Interface used for the destruction of a view
 */
public interface DestroyView {
    /**
     * Lifecycle hook invoked when the implementing view is destroyed.
     */
    void onDestroy();
}
