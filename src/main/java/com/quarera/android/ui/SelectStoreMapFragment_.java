/*
 * Extends SelectStoreMapFragment with view binding and main-thread dispatch. onCreate installs
 * this fragment's own notifier while init_ registers the fragment as listener and runs
 * calledAfterInjection. onCreateView keeps the root view, inflating fragment_storemap when the
 * base gives none; onViewCreated then notifies, and onViewChanged looks up the panel views, wires
 * the store view click and calls afterViews. displayStores and renderStore are posted to the main
 * looper, and the builder makes this subclass with its arguments.
 */
package com.quarera.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarera.cardprint.R;

import java.util.HashMap;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the store detail panel and the loading panel of fragment_storemap into
 * SelectStoreMapFragment, and moves the marker and panel rendering, which addStores reaches from a
 * background executor, onto the main thread.
 */
public final class SelectStoreMapFragment_
    extends SelectStoreMapFragment
    implements org.androidannotations.api.view.HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Gives null before onCreateView and after onDestroyView, so lookups made outside the
        // view's lifetime find nothing.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_storemap, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the super call, so lookups during teardown no longer reach the old
        // hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Goes to the notifier installed in onCreate, so only this fragment's own
        // notifyViewChanged calls onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Runs during onCreate, before super.onCreate: the maps and the icon factories are ready
        // before any view is bound.
        calledAfterInjection();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super.onViewCreated, when contentView_ already holds the inflated layout.
        onViewChangedNotifier_.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        storeDetailIcon = ((ImageView) hasViews.findViewById(R.id.store_detail_icon));
        storeDetailAddress = ((TextView) hasViews.findViewById(R.id.store_detail_address));
        storeDetailDistance = ((TextView) hasViews.findViewById(R.id.store_detail_distance));
        storeDetailPickup = ((TextView) hasViews.findViewById(R.id.store_detail_pickup));
        mStoreView = hasViews.findViewById(R.id.store_view);
        mLoadingView = hasViews.findViewById(R.id.loading_view);
        // The click is wired only when the layout has a store_view.
        if (mStoreView!= null) {
            mStoreView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SelectStoreMapFragment_.this.onStoreViewClicked();
                }

            }
            );
        }
        // Called last, so every field above is assigned (or null when its id is absent) before
        // afterViews reads it.
        afterViews();
    }

    @Override
    public void displayStores(final HashMap<String, com.androidmapsextensions.MarkerOptions> markerOptionsMap) {
        // Map markers and views may only be touched on the main thread; addStores builds the
        // options on a background executor and hands them over here.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // Calls the base directly so the work is not posted a second time.
                SelectStoreMapFragment_.super.displayStores(markerOptionsMap);
            }

        }
        );
    }

    @Override
    public void renderStore() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SelectStoreMapFragment_.super.renderStore();
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SelectStoreMapFragment>
    {


        @Override
        public SelectStoreMapFragment build() {
            SelectStoreMapFragment_ fragment_ = new SelectStoreMapFragment_();
            // The builder's arguments are set before the fragment is returned, so they can be read
            // from onCreate on.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
