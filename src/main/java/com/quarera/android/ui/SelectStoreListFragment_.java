/*
 * Wires SelectStoreListFragment to its layout. It inflates the store-list layout when the base
 * creates no view, binds the list, loading and empty views by id once the view exists, and then
 * calls afterViews. onCreate registers this fragment with its own notifier and creates the adapter
 * before any view is made. setNoResultView, setStores and fadeInStoreList are posted to the main
 * looper, so the sequence that onFreshStores issues runs there in the same order.
 */
package com.quarera.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarera.android.widget.LoadingStoreListView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintStore;

import java.util.List;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectStoreListFragment_
    extends SelectStoreListFragment
    implements org.androidannotations.api.view.HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current only while init_ and the base onCreate run, so the
        // registration in init_ lands on it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups work only while the
        // view exists.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to the store-list layout when the base class returns no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_storelist, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that findViewById stops returning views from the destroyed
        // hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Creates the adapter here, before onViewChanged calls afterViews, which sets it on the
        // list.
        calledAfterInjection();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment, which binds the fields once the view hierarchy
        // is in place.
        onViewChangedNotifier_.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        mLoadingStoreListView = ((LoadingStoreListView) hasViews.findViewById(R.id.loading_store_list_view));
        mEmptyNoResultView = hasViews.findViewById(R.id.empty_no_result);
        mListView = ((ListView) hasViews.findViewById(R.id.listview));
        mEmptyNoPlayServicesInitView = hasViews.findViewById(R.id.empty_init_no_play_services);
        mEmptyInitView = hasViews.findViewById(R.id.empty_init_play_services);
        // afterViews runs only after all five fields are assigned, because it uses the list and
        // empty views.
        afterViews();
    }

    @Override
    public void setNoResultView() {
        // Deferring to the main thread lets these three methods be called from any thread; each
        // one runs later, in the order it was called.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SelectStoreListFragment_.super.setNoResultView();
            }

        }
        );
    }

    @Override
    public void setStores(final List<PrintStore> resultPrintStores) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SelectStoreListFragment_.super.setStores(resultPrintStores);
            }

        }
        );
    }

    @Override
    public void fadeInStoreList() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SelectStoreListFragment_.super.fadeInStoreList();
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SelectStoreListFragment>
    {


        @Override
        public SelectStoreListFragment build() {
            // The builder's arguments are attached to a new instance of this subclass, so the view
            // wiring above applies to it.
            SelectStoreListFragment_ fragment_ = new SelectStoreListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
