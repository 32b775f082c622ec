/*
 * Hosts the order history grid. onCreateView inflates the layout and calls renderViews, which
 * builds a MemoriesAdapter with this fragment as its listener, sets up a grid sized by a minimum
 * column width, adds spacing, empty text and pull-to-refresh, and registers with EventBus. A
 * refresh comes from the swipe gesture or a "refresh_orders" string event, and each one reloads
 * the adapter and stops the spinner. Row taps open the order detail screen for that id, and
 * reorder taps go to ReorderManager.
 */
package com.quarera.android.photocenter.memories;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.android.tools.Orders;
import com.quarera.android.tools.ReorderManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.ui.OrderDetailActivity_;
import com.quarera.android.ui.SwipeRefreshRecyclerView;
import com.quarera.android.ui.VarColumnGridLayoutManager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintOrderMulti;

import de.greenrobot.event.EventBus;

public class MemoriesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MemoriesAdapter.OrderAdapterListener {

    private MemoriesAdapter mAdapter;
    private SwipeRefreshRecyclerView mSwipeRefreshRecyclerView;

    /**
     * The public no-argument constructor lets the system recreate the fragment after a
     * configuration change or process restart.
     */
    public MemoriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_memories, container, false);

        mSwipeRefreshRecyclerView = (SwipeRefreshRecyclerView) view.findViewById(R.id.listview);

        renderViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the EventBus.getDefault().register(this) registration made in renderViews.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {
        // load() returns only after the adapter has been notified, so the spinner can be stopped
        // straight away.
        mAdapter.load();
        mSwipeRefreshRecyclerView.setRefreshing(false);
    }

    void renderViews() {
        mAdapter = new MemoriesAdapter(getActivity(), this);
        // getDimension returns pixels, and the cast drops any fraction.
        int minWidth = (int) getResources().getDimension(R.dimen.order_history_grid_min_width);

        // 1 = vertical orientation
        VarColumnGridLayoutManager layoutManager = new VarColumnGridLayoutManager(getContext(), minWidth, 1);

        mSwipeRefreshRecyclerView.setAdapter(mAdapter);
        mSwipeRefreshRecyclerView.setOnRefreshListener(this);
        mSwipeRefreshRecyclerView.setColorSchemeResources(R.color.colorPrimary, R.color.white, R.color.colorPrimary, R.color.white);
        mSwipeRefreshRecyclerView.setEmptyViewText(getString(R.string.order_history_no_data));
        mSwipeRefreshRecyclerView.setLayoutManager(layoutManager);
        mSwipeRefreshRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The decoration needs the same column count as the layout manager, so that its first-row
        // and last-row tests match the real rows. The count is worked out from the screen width at
        // this moment.
        mSwipeRefreshRecyclerView.addItemDecoration(new SpacesItemDecoration(layoutManager.getSpanCount(SizeManager.getScreenSize().x)));

        // This registration is undone in onDestroyView.
        EventBus.getDefault().register(this);
    }

    public void scrollToTop() {
        mSwipeRefreshRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * greenrobot EventBus calls methods named onEventMainThread on the main thread for each posted
     * event of the parameter type. Any posted String arrives here, which is why the text is
     * checked.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void onEventMainThread(String event) {
        if ("refresh_orders".equals(event)) {
            // When the order list is empty, neither the reload nor the spinner stop happens.
            if (!Orders.getOrders().isEmpty()) {
                mAdapter.load();
                mSwipeRefreshRecyclerView.setRefreshing(false);
            }
        }
    }

    @Override
    public void onOrderClicked(String orderId) {
        // An intent carrying the order id is built and the order detail activity is started from
        // this fragment.
        OrderDetailActivity_.intent(this).printOrderMultiId(orderId).start();
    }

    @Override
    public void onReorderClicked(PrintOrderMulti printOrderMulti) {
        ReorderManager.reorder(getActivity(), printOrderMulti, false);
    }

    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * This converts 8dp to pixels with the display density, for example 16 pixels at density
         * 2.
         */
        private int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, MemoriesFragment.this.getResources().getDisplayMetrics());

        private int nbItems;

        /**
         * The argument is the number of columns, which the first-row and last-row tests divide by.
         */
        public SpacesItemDecoration(int nbItemPerLine) {
            nbItems = nbItemPerLine;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Items in the first row get top space and items in the last row get bottom space.
            // With nbItems 3 and getItemCount() of 7, position 6 is in the last row and positions 3 to 5 get
            // no space.
            if (parent.getChildAdapterPosition(view) < nbItems) {
                // The first-row test is checked first, so when all items fit in one row, for
                // example 2 items with 3 columns, they get top space and no bottom space.
                outRect.top = space;
                outRect.bottom = 0;
            } else if (parent.getChildAdapterPosition(view) >= ((state.getItemCount() - 1) / nbItems) * nbItems) {
                // last one position or last line position
                outRect.bottom = space;
                outRect.top = 0;
            } else {
                outRect.bottom = 0;
                outRect.top = 0;
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


}
