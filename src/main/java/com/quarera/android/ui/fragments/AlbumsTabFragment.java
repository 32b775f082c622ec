/*
 * Shows the device's albums from MediaManager in a swipe-to-refresh grid. The list is read
 * synchronously on the UI thread, once when the view is created and again on each pull to refresh,
 * so there is no background loading or caching.
 */
package com.quarera.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.android.tools.MediaManager;
import com.quarera.android.ui.ItemOffsetDecoration;
import com.quarera.android.ui.SwipeRefreshRecyclerView;
import com.quarera.android.ui.adapters.AlbumArrayAdapter;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Album;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlbumsTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = AlbumsTabFragment.class.getSimpleName();

    private static final Logger LOG = LoggerFactory.getLogger(AlbumsTabFragment.class);

    private AlbumArrayAdapter mAdapter;
    private SwipeRefreshRecyclerView mSwipeRefreshRecyclerView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        List<Album> myDataset = computeDataSet();
        mAdapter = new AlbumArrayAdapter(getActivity(), myDataset);
        mSwipeRefreshRecyclerView = new SwipeRefreshRecyclerView(getContext());
        // The empty-view text is fixed to no_photo and never changes.
        mSwipeRefreshRecyclerView.fastInit(R.dimen.album_grid_min_width, 1, this, mAdapter, getString(R.string.no_photo));

        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(getContext(), R.dimen.item_offset);
        mSwipeRefreshRecyclerView.addItemDecoration(itemOffsetDecoration);
        return mSwipeRefreshRecyclerView;
    }


    /**
     * Must only be called after onCreateView, because the view is null before then.
     */
    public void scrollToTop() {
        mSwipeRefreshRecyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onRefresh() {
        List<Album> myDataset = computeDataSet();
        // The spinner is stopped at once, since the reload has already finished synchronously.
        mSwipeRefreshRecyclerView.setRefreshing(false);
        mAdapter.refreshDataset(myDataset);
    }

    /**
     * Public, so the same device album list can also be read from outside the fragment.
     */
    public List<Album> computeDataSet() {
        return MediaManager.getDeviceAlbums();
    }

}
