/*
 * Shows the timeline as one shared fragment instance. It builds a SwipeRefreshRecyclerView with a
 * variable-column grid and a TimelineAdapter over the device's photos. The span lookup gives
 * header and special-moment rows the full width and photo cells one column each. Pull-to-refresh
 * and recreateDataset reload the photos, rebuild the adapter's list, then update the sticky
 * header. refreshItem and scrollToTop use the adapter and view without a null check, so they need
 * onCreateView to have run first.
 */
package com.quarera.android.photocenter.timeline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.ui.SplashScreen;
import com.quarera.android.ui.SwipeRefreshRecyclerView;
import com.quarera.android.ui.VarColumnGridLayoutManager;
import com.quarera.android.ui.fragments.PhotosTabFragment;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = PhotosTabFragment.class.getSimpleName();
    private static final Logger LOG = LoggerFactory.getLogger(PhotosTabFragment.class);

    private TimelineAdapter mAdapter;
    private SwipeRefreshRecyclerView mSwipeRefreshRecyclerView;
    private static TimelineFragment instance;

    /**
     * Creates the fragment on first call and returns the same one on later calls until it is destroyed.
     */
    public static TimelineFragment getInstance(){
        // Lazily creates the shared instance on first call.
        if (instance == null) {
            instance = new TimelineFragment();
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only clears the static field when it still points to this fragment, so destroying an
        // older instance does not drop a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        List<Photo> photos = getDevicePhotos();

        // Create SwipeRefreshLayout
        mSwipeRefreshRecyclerView = new SwipeRefreshRecyclerView(getContext());

        // Create layout manager
        int gridItemSize = (int) getResources().getDimension(R.dimen.photo_grid_min_width);
        // The column count varies with screen width and is derived from the minimum grid item
        // width resource.
        VarColumnGridLayoutManager layoutManager = new VarColumnGridLayoutManager(getContext(), gridItemSize, 3);

        // Set span size lookup for layout manager
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // mAdapter is read when the lookup runs, not when it is created; it is assigned
                // below, before the view is returned and laid out.
                return mAdapter.isFullRow(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        // Number of columns
        int nbColumns = layoutManager.getSpanCount(SizeManager.getScreenSize().x);

        // Create Adapter
        mAdapter = new TimelineAdapter(mSwipeRefreshRecyclerView, photos, (SplashScreen) getActivity(), nbColumns);

        // Initialize PhotoCenter
        mSwipeRefreshRecyclerView.fastInitPhotoCenter(this, mAdapter, getString(R.string.no_photo), layoutManager);

        return mSwipeRefreshRecyclerView;
    }

    @Override
    public void onRefresh() {
        // Rebuilds the data first, then stops the refresh spinner.
        recreateDataset();
        mSwipeRefreshRecyclerView.setRefreshing(false);
    }

    public void refreshItem(int positionInList){
        // Rebinds one cell, which re-reads its Cart quantity and badges.
        mAdapter.notifyItemChanged(positionInList);
    }

    public void scrollToTop(){
        mSwipeRefreshRecyclerView.smoothScrollToPosition(0);
    }

    public void updateContent(){
        if (mAdapter != null) {
            // Rebinds every cell without recomputing the list, unlike recreateDataset, which also
            // reloads the photos.
            mAdapter.notifyDataSetChanged();
        }
    }

    public void recreateDataset() {
        // The null checks let this be called before onCreateView has created the adapter and view.
        if (mAdapter != null) {
            List<Photo> photos = getDevicePhotos();
            mAdapter.recreateDataset(photos);
        }
        if (mSwipeRefreshRecyclerView != null){
            mSwipeRefreshRecyclerView.updateTimelineStickyHeader();
        }
    }

    public List<Photo> getDevicePhotos() {
        // Every load goes through MediaManager with the same fixed arguments.
        return MediaManager.getDevicePhotos(null, null, "PhotoBook");
    }
}
