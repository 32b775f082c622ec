package com.quarera.android.ui;

import android.support.v4.app.Fragment;

/**
 * First page of the store screen when no map can be shown (no Play Services, or the Kodak
 * configuration): its layout only tells the user to use the list page. It gets no listener and
 * no stores.
 */
public class SelectStoreNoMapFragment extends Fragment {
}
