/*
 * Shows the stores in a ListView through StoreAdapter, ordered by distance from the current
 * location with the selected store pinned first. The views are bound from outside, and then
 * afterViews sets the empty view and the adapter and replays any selection or location that
 * arrived earlier. An auto-complete pick hides the list behind a loading view, and onFreshStores
 * loads the new results and fades the list back in. Tapping a row records the selected store,
 * tells the listener and redraws the rows, whose text, icon, distance and background renderStore
 * fills in.
 */
package com.quarera.android.ui;

import android.animation.Animator;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.android.tools.Cart;
import com.quarera.android.tools.Utils;
import com.quarera.android.widget.LoadingStoreListView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.tool.ToolDate;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectStoreListFragment extends SelectStoreFragment implements android.view.View.OnClickListener {
    private static final Logger LOG = LoggerFactory.getLogger(SelectStoreListFragment.class);

    /**
     * Shown while results load; fadeInStoreList acts only while this view is visible.
     */
    LoadingStoreListView mLoadingStoreListView;

    View mEmptyNoResultView;
    ListView mListView;
    View mEmptyNoPlayServicesInitView;
    View mEmptyInitView;

    /**
     * Kept across adapter refreshes so it stays at the top and highlighted, and also kept when the
     * list is cleared.
     */
    private PrintStore mSelectedStore;
    private StoreAdapter mAdapter;
    /**
     * Theme's selectable-item background, read once in afterViews and used for every unselected
     * row; 0 if the theme does not resolve it.
     */
    private int mItemBackgroundResource;

    /**
     * Two fixed decimals: for example, 1.234 miles displays as "1.23 miles".
     */
    DecimalFormat df = new DecimalFormat("0.00");
    private Location mCurrentLocation;

    /**
     * The adapter must exist before afterViews calls setAdapter and before any selection or
     * location change reaches it.
     */
    void calledAfterInjection() {
        mAdapter = new StoreAdapter();
    }

    protected void afterViews() {


        // The Play Services check is guarded so that a throw there does not stop the adapter from
        // being attached; after a throw, no empty view is set at this step.
        try {
            if (!Utils.isGooglePlayServiceAvailable()) {
                mListView.setEmptyView(mEmptyNoPlayServicesInitView);
            } else {
                mListView.setEmptyView(mEmptyInitView);
            }
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }

        mListView.setAdapter(mAdapter);
        // Selection and location may arrive before the views exist; replaying them here applies
        // them again now that the list shows the adapter.
        if (mSelectedStore != null) {
            onSelectedStoreChanged(mSelectedStore);
        }
        if (mCurrentLocation != null) {
            onLocationChanged(mCurrentLocation);
        }
        mItemBackgroundResource = getItemBackgroundResource();
    }

    private int getItemBackgroundResource() {
        int[] attr = new int[]{R.attr.selectableItemBackground};
        // obtainStyledAttributes resolves the attribute against the context's theme, and the array
        // must be recycled after it is read.
        TypedArray typedArray = getContext().obtainStyledAttributes(attr);
        int backgroundResource = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return backgroundResource;
    }

    public void onFreshStores(List<PrintStore> resultPrintStores) {

        // For null or empty results, the empty view switches to the no-result view and the adapter
        // is cleared down to the selected store, if there is one.
        if (resultPrintStores == null || resultPrintStores.isEmpty()) {
            setNoResultView();
            setStores(null);
        } else {
            setStores(resultPrintStores);
        }
        // Runs in both cases, so a loading view that is still showing gives way to the list or to
        // its empty view.
        fadeInStoreList();
    }

    @Override
    public void onSelectedStoreChanged(PrintStore printStore) {
        this.mSelectedStore = printStore;
        if (mAdapter != null) {
            this.mAdapter.setSelectedStore(mSelectedStore);
        }
    }

    @Override
    public void onLocationChanged(Location currentLocation) {
        // Distances of the current stores are recomputed and the list is sorted again; renderStore
        // also uses this location for rows drawn later.
        this.mCurrentLocation = currentLocation;
        if (mAdapter != null) {
            mAdapter.sortStoreList(currentLocation);
        }
    }

    @Override
    public void onAutoCompleteSelected(com.quarera.common.datamodel.Location location) {

        // INVISIBLE keeps the list's layout space while the loading view is shown.
        mEmptyInitView.setVisibility(View.GONE);
        mListView.setVisibility(View.INVISIBLE);
        mLoadingStoreListView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        Object storeObject = v.getTag();
        // Only rows bound in getView carry a PrintStore tag; clicks on anything else are ignored.
        if (storeObject != null && storeObject instanceof PrintStore) {
            // Without a listener the tap changes nothing, not even the selection.
            if (mListener != null) {
                mSelectedStore = (PrintStore) storeObject;
                mListener.onStoreSelected(mSelectedStore, false);
                // Redraws the rows so the highlight moves to the new selection; the list order is
                // not changed here.
                notifyListAdapter();
            }

        }
    }

    private void notifyListAdapter() {
        // Goes through the list view's adapter, so it does nothing before afterViews attaches one.
        if (mListView != null && mListView.getAdapter() != null) {
            ((StoreAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void clearAdapter() {
        if (mListView != null && mListView.getAdapter() != null) {
            ((StoreAdapter) mListView.getAdapter()).clearAdapter();
        }
    }

    void renderStore(View storeView) {
        // Rows are drawn from their tag, which getView sets just before this call.
        if (storeView.getTag() instanceof PrintStore) {

            PrintStore printStore = (PrintStore) storeView.getTag();
            ImageView storeIcon = (ImageView) storeView.findViewById(R.id.store_detail_icon);
            // isDuane chooses both the circle background and the logo.
            storeIcon.setBackgroundResource(printStore.isDuane() ? R.drawable.all_circlebackground_black : R.drawable.all_circle_red);
            storeIcon.setImageResource(printStore.isDuane() ? R.drawable.all_duanereadelogo : R.drawable.all_wlogo);

            ((TextView) storeView.findViewById(R.id.store_detail_address)).setText(WordUtils.capitalizeFully(printStore.getAddress()));
            TextView storeEstimatedPickup = (TextView) storeView.findViewById(R.id.store_detail_estimated_pickup);
            // Offline stores, and stores lacking magnets while the cart holds magnets, get the
            // closed-service icon; the text separates the two cases, and offline takes priority.
            if (printStore.isOffline() ||
                    (Cart.contains(PrintProduct.TYPE.magnet) && !printStore.support(PrintProduct.TYPE.magnet))) {
                storeEstimatedPickup.setText(printStore.isOffline() ? "No photo service" : "Magnets unavailable");
                Drawable picAlarmPickup = getDrawable(R.drawable.selectstore_photoserviceclosed);
                if (picAlarmPickup != null) {
                    storeEstimatedPickup.setCompoundDrawables(picAlarmPickup, null, null, null);
                }
            } else {
                if (isInMaintenance(printStore)) {
                    storeEstimatedPickup.setText("Ready within 48h");
                } else {
                    if (ToolString.isBlank(printStore.getEstimatedPickupTime())) {
                        // Fills a blank pickup time on the store object itself with the country's
                        // promise date, so later reads of this store see that date too.
                        printStore.setEstimatedPickupTime(ToolDate.getPromiseDate(Config.getCountry()));
                    }
                    storeEstimatedPickup.setText("Anytime after " + printStore.getPickupTimeDisplay(Config.getCountry()));
                }
                Drawable picAlarmPickup = getDrawable(R.drawable.selectstore_alarmpickup);
                if (picAlarmPickup != null) {
                    storeEstimatedPickup.setCompoundDrawables(picAlarmPickup, null, null, null);
                }
            }

            TextView storeDistance = (TextView) storeView.findViewById(R.id.store_detail_distance);
            if (mCurrentLocation != null) {
                // The computed distance is stored on the store, and sortStoreList orders stores by
                // it.
                printStore.setDistance(getDistanceMiles(mCurrentLocation, printStore));
                storeDistance.setText(df.format(printStore.getDistance()) + " miles");
            } else {
                storeDistance.setText("Waiting for location...");
            }

            // Selection is tested with equals against the stored selected store.
            if (printStore.equals(mSelectedStore)) {
                storeView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.storeListStoreSelectedColor));
            } else {
                storeView.setBackgroundColor(Color.WHITE);
                // setBackgroundResource replaces the white color just set, so unselected rows end
                // up with the themed item background.
                storeView.setBackgroundResource(mItemBackgroundResource);
            }
        }
    }

    void setNoResultView() {
        mListView.setEmptyView(mEmptyNoResultView);
    }

    protected void fadeInStoreList() {

        // Acts only while the loading view is showing, so calls made after the list is already
        // visible do nothing.
        if (mLoadingStoreListView.getVisibility() == View.VISIBLE) {
            mListView.setVisibility(View.VISIBLE);
            // Starting the list at alpha 0 lets its 300 ms fade-in overlap the loading view's 300
            // ms fade-out.
            mListView.setAlpha(0f);
            mListView.animate().alpha(1.0f).setDuration(300).start();
            mLoadingStoreListView.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hidden and then reset to full alpha, so the next onAutoCompleteSelected
                    // shows it opaque.
                    mLoadingStoreListView.setVisibility(View.INVISIBLE);
                    mLoadingStoreListView.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }



    void setStores(List<PrintStore> resultPrintStores) {
        // A null list clears the adapter down to the selected store instead of replacing its
        // contents.
        if (resultPrintStores != null) {
            mAdapter.setStoreList(resultPrintStores);
        }else{
            clearAdapter();
        }
    }

    class StoreAdapter extends BaseAdapter {

        /**
         * The adapter's own list: setStoreList copies entries into it, so sorting does not reorder
         * the caller's list.
         */
        List<PrintStore> mPrintStores = new ArrayList<PrintStore>();


        public StoreAdapter() {
        }

        public void setStoreList(List<PrintStore> printStores) {
            mPrintStores.clear();
            mPrintStores.addAll(printStores);
            // Sorting also moves the selected store back to the top and notifies the list.
            sortStoreList();
        }

        public void setSelectedStore(PrintStore selectedStore) {
            insertSelectedStoreOnTop(selectedStore);
        }

        @Override
        public int getCount() {
            return mPrintStores.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions out of range return null instead of throwing, unlike getView.
            return position >= 0 && position < mPrintStores.size() ? mPrintStores.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PrintStore printStore = mPrintStores.get(position);

            // Recycled rows keep their click listener and only get a new tag, so the listener is
            // attached once per inflated row.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_store_list, null);
                convertView.setOnClickListener(SelectStoreListFragment.this);
            }
            convertView.setTag(printStore);
            renderStore(convertView);

            return convertView;
        }

        public void clearAdapter() {
            mPrintStores.clear();
            // The selected store survives a clear, so it stays visible as the only row.
            if (mSelectedStore != null) {
                mPrintStores.add(mSelectedStore);
            }
            notifyDataSetChanged();
        }

        private void insertSelectedStoreOnTop(PrintStore defaultStore) {
            if (defaultStore != null) {
                // Removing by equals first avoids a duplicate row: for example, [A, B, C] with B
                // selected becomes [B, A, C].
                if (mPrintStores.contains(defaultStore)) {
                    mPrintStores.remove(defaultStore);
                }
                mPrintStores.add(0, defaultStore);
            }
            // Notifies even when nothing was inserted, so setSelectedStore(null) still refreshes
            // the rows.
            notifyDataSetChanged();
        }

        public void sortStoreList() {
            Collections.sort(mPrintStores, new Comparator<PrintStore>() {
                @Override
                public int compare(PrintStore lhs, PrintStore rhs) {
                    // Null distances sort ahead of known ones, and known ones sort ascending:
                    // distances [2.0, null, 0.5] order as [null, 0.5, 2.0].
                    return lhs.getDistance() == null ? (rhs.getDistance() == null ? 0 : -1) : rhs.getDistance() == null ? 1 : lhs.getDistance().compareTo(rhs.getDistance());
                }
            });
            // The selected store is moved to the top after sorting, which overrides its distance
            // rank.
            insertSelectedStoreOnTop(mSelectedStore);
        }

        public void sortStoreList(Location currentLocation) {

            for (PrintStore printStore : mPrintStores) {
                printStore.setDistance(getDistanceMiles(currentLocation, printStore));
            }
            sortStoreList();
        }
    }

    /**
     * Distance in miles from loc1 to the store, computed with the platform's distanceBetween.
     */
    public double getDistanceMiles(Location loc1, PrintStore printStore) {
        // This -1 is returned unchanged only when a throwable is caught below.
        float distance = -1;
        try {
            // distanceBetween writes the distance in metres to index 0: for example, 1609.34 m
            // times the factor gives about 1.0 mile.
            float[] results = new float[3];

            // With no location the results array stays zeroed, so the distance comes out as 0
            // miles, not -1.
            if (loc1 != null) {
                Location.distanceBetween(printStore.getLatitude(), printStore.getLongitude(), loc1.getLatitude(), loc1.getLongitude(), results);
            }
            // meters to miles
            distance = results[0] * 0.000621371f;
        } catch (Throwable t) {
            LOG.warn(t.getClass().getSimpleName() + " : " + t.getMessage());
        }
        return distance;
    }

}
