/*
 * Contract for a view that has to react when its host resumes.
 */
package com.quarera.android.ui.interfaces;

/**
 * Resume interface
 */
public interface ResumeView {
    public void onResume();
}
