/*
 * Supplies the layout for SelectStoreNoMapFragment. onCreateView inflates fragment_storenomap
 * unless the base class already returned a view, and keeps it in contentView_ for findViewById
 * until onDestroyView clears it. onCreate installs this fragment's notifier only around
 * super.onCreate, and onViewCreated fires it once the view exists. Instances come from
 * builder().build(), which attaches the builder's arguments.
 */
package com.quarera.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.cardprint.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates fragment_storenomap for SelectStoreNoMapFragment.
 */
public final class SelectStoreNoMapFragment_
    extends SelectStoreNoMapFragment
    implements HasViews
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Gives null before onCreateView and after onDestroyView, so lookups work only while the
        // view exists.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Passing false for attachToRoot leaves attaching the view to the container to the
            // fragment machinery.
            contentView_ = inflater.inflate(R.layout.fragment_storenomap, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SelectStoreNoMapFragment>
    {


        @Override
        public SelectStoreNoMapFragment build() {
            // The subclass is built rather than the base, so the layout inflation above runs.
            SelectStoreNoMapFragment_ fragment_ = new SelectStoreNoMapFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
