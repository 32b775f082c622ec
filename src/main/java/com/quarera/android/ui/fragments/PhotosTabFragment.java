/*
 * Shows the device photos in a swipe-to-refresh grid, with the data set rebuilt from MediaManager
 * on creation, on each pull-to-refresh and on each configuration change. onCreateView sets the
 * view and adapter fields that onRefresh, refreshItem and onConfigurationChanged use without null
 * checks, so it must run first; only updateContent tolerates a missing adapter. On a configuration
 * change a new adapter is built and the list is scrolled so the photo that sat mid-screen stays in
 * view, then the fast scroller from the host activity is attached again.
 */
package com.quarera.android.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.android.tools.MediaManager;
import com.quarera.android.ui.ItemOffsetDecoration;
import com.quarera.android.ui.SplashScreen;
import com.quarera.android.ui.SwipeRefreshRecyclerView;
import com.quarera.android.ui.adapters.PhotoAbstractAdapter;
import com.quarera.android.ui.adapters.PhotoArrayRatioAdapter;
import com.quarera.android.ui.fastscroll.FastScroller;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local device photo screen
 */
public class PhotosTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = PhotosTabFragment.class.getSimpleName();
    private static final Logger LOG = LoggerFactory.getLogger(PhotosTabFragment.class);

    /**
     * Replaced by a new instance on each configuration change, while onRefresh refills the current
     * one in place.
     */
    private PhotoAbstractAdapter mAdapter;
    private SwipeRefreshRecyclerView mSwipeRefreshRecyclerView;
    private FastScroller mFastScroller;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Initialize the adapter with the device photos

        final List<Photo> photos = computeDataSet();
        // The recycler view is built in code and returned as the fragment's whole view, and the
        // adapter is given it as well.
        mSwipeRefreshRecyclerView = new SwipeRefreshRecyclerView(getContext());
        // The host activity is cast to SplashScreen, so hosting this fragment in any other
        // activity throws ClassCastException.
        mAdapter = new PhotoArrayRatioAdapter(photos, getActivity(), (SplashScreen) getActivity(), mSwipeRefreshRecyclerView);
        mSwipeRefreshRecyclerView.fastInitPhotoList(this, mAdapter, getString(R.string.no_photo));

        final ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.item_offset);
        mSwipeRefreshRecyclerView.addItemDecoration(itemDecoration);

        // false attaches a scroller only if none is held yet.
        refreshFastScroller(false);
        return mSwipeRefreshRecyclerView;
    }

    @Override
    public void onRefresh() {
        // Recompute the photo list
        final List<Photo> photos = computeDataSet();
        mAdapter.recreateDataSet(photos);
        // Stops the refresh indicator once the new list is in the adapter.
        mSwipeRefreshRecyclerView.setRefreshing(false);
    }

    /**
     * Attach a fast scroller to the recycleView
     * @param forceChange Force to refresh the fast scroller
     */
    public void refreshFastScroller(final boolean forceChange) {
        // The activity is asked for a scroller only when none is held or forceChange is set, and
        // only if it implements FastScrollActivity; otherwise the current one is kept.
        if ((mFastScroller == null || forceChange) && getActivity() instanceof FastScroller.FastScrollActivity) {
            mFastScroller = ((FastScroller.FastScrollActivity)getActivity()).getFastScroller();
            // The activity may return null, and then no scroller is attached.
            if (mFastScroller != null) {
                mSwipeRefreshRecyclerView.setFastScroller(mFastScroller);
                mFastScroller.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refresh an item from its grid position
     * @param gridPosition The grid position
     */
    public void refreshItem(final int gridPosition) {
        mAdapter.refreshItem(gridPosition);
    }

    /**
     * Refresh the images in the current dataSet
     */
    public void updateContent() {
        if (mAdapter != null) {
            final int position = mSwipeRefreshRecyclerView.getLayoutManager().findFirstVisibleItemPosition();
            mAdapter.updateContent(position);
        }
    }

    /**
     * Compute the data set of device photos
     * @return list of photos
     */
    public List<Photo> computeDataSet() {
        // Each call runs a fresh query, so create, refresh and rotation all see the current device
        // photos.
        final List<Photo> photos = MediaManager.getDevicePhotos(null, null, "PhotoBook");
        return photos;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Redraw the activity
        final List<Photo> photos = computeDataSet();
        
        final int firstPos = mSwipeRefreshRecyclerView.getLayoutManager().findFirstVisibleItemPosition();
        final int lastPos = mSwipeRefreshRecyclerView.getLayoutManager().findLastVisibleItemPosition();
        // Middle of the visible range, rounded up: first 4 and last 11 give ceil(7.5) = 8.
        final int  middlePos = (int) Math.ceil((firstPos+lastPos)/2.0);
        // Read from the old adapter before it is replaced, so the index matches the grid the user
        // was looking at.
        final int indexAtPos = mAdapter.getIndexAtPosition(middlePos);

        mAdapter = new PhotoArrayRatioAdapter(photos, getActivity(), (SplashScreen) getActivity(), mSwipeRefreshRecyclerView);
        mSwipeRefreshRecyclerView.fastInitPhotoList(this, mAdapter, getString(R.string.no_photo));

        // The new adapter maps the same photo index back to its own grid position.
        final int posAtIndex = mAdapter.getPositionAtIndex(indexAtPos);
        mSwipeRefreshRecyclerView.getLayoutManager().scrollToPosition(posAtIndex);

        // Forced so the scroller is fetched again and attached to the rebuilt list.
        refreshFastScroller(true);
    }
}
