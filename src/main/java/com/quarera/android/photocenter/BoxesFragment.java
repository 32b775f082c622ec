/*
 * Shows a single TextView reading "Boxes" that is built in code rather than inflated, so the
 * container and saved state passed to onCreateView go unused.
 */
package com.quarera.android.photocenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BoxesFragment extends Fragment {

    public BoxesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView v = new TextView(getContext());
        v.setText("Boxes");
        return v;
    }
}
