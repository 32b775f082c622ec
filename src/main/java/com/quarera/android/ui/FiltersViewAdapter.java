/*
 * Lists colour-matrix filters as RecyclerView rows, each showing the same thumbnail recoloured by
 * that filter's matrix with the filter name below it. One highlighted index, selectedPos, is
 * shared by the constructor, setSelectedPos, the row click handler and binding, which reads it to
 * style each row. Each way of changing the selection reports the filter and its index to a
 * FilterChangeListener, and taps and reaching the last row are reported to Analytics.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.cardprint.R;
import com.quarera.common.enums.COLOR_MATRIX;
import com.quarera.common.interfaces.Thumbable;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FiltersViewAdapter extends RecyclerView.Adapter<FiltersViewAdapter.ViewHolder> {

    /**
     * Index into mDataSet of the highlighted row; it defaults to 0 and is read on every bind to
     * pick the selected or unselected styling.
     */
    private int selectedPos;

    // Provide a suitable constructor (depends on the kind of dataset)
    public FiltersViewAdapter(List<COLOR_MATRIX> myDataset, Thumbable baseThumbable, Activity context, FilterChangeListener listener, COLOR_MATRIX currentFilter) {
        mDataSet = myDataset;
        this.mThumbable = baseThumbable;
        this.mListener = listener;
        this.context = context;

        // initSelectedPos calls mListener, so it must run after the fields above are assigned.
        initSelectedPos(myDataset, currentFilter);
    }

    /**
     * Matches by getSimpleName rather than by identity, e.g. dataset [A, B, C] with current B
     * gives selectedPos 1 and onFilterChange(B, 1); if no name matches, selectedPos stays 0 but
     * the listener still receives currentFilter with 0.
     */
    private void initSelectedPos(List<COLOR_MATRIX> myDataset, COLOR_MATRIX currentFilter) {
        if (currentFilter != null) {
            for (int i = 0; i < myDataset.size(); i++) {
                if (myDataset.get(i).getSimpleName().equals(currentFilter.getSimpleName())) {
                    selectedPos = i;
                    break;
                }
            }
            mListener.onFilterChange(currentFilter, selectedPos);
        } else {
            selectedPos = 0;
        }
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * Only stores the index and notifies the listener without redrawing rows; an index outside the
     * list makes List.get throw.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        COLOR_MATRIX color_matrix = mDataSet.get(selectedPos);
        mListener.onFilterChange(color_matrix, selectedPos);
    }

    // Create new views (invoked by the layout manager)

    @Override
    public FiltersViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter, parent, false);
        return new ViewHolder(v);
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.mTextView.setText(mDataSet.get(position).getSimpleName());
        // Thumbnails are requested as squares of the scaled size of 56.
        int size = SizeManager.getScaledSize(56);
        ImageLoaderManager.loadCropScreenFiltersPhoto(holder.mImageView, mThumbable, size, size);
        // Every row loads the same thumbnail, so only this colour filter tells the rows apart.
        holder.mImageView.setColorFilter(new ColorMatrixColorFilter(mDataSet.get(position).getMatrixTab()));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at tap time instead of using the bound position, so it follows
                // items that moved after binding.
                final int newSelectedPos = holder.getAdapterPosition();
                final COLOR_MATRIX colorMatrix = mDataSet.get(newSelectedPos);
                mListener.onFilterChange(colorMatrix, newSelectedPos);
                // The old row is invalidated before selectedPos changes and the new one after,
                // e.g. moving from 2 to 5 rebinds rows 2 and 5, and row 2 then draws unselected.
                notifyItemChanged(selectedPos);
                selectedPos = newSelectedPos;
                notifyItemChanged(selectedPos);
                Analytics.trackFilterTapped(colorMatrix.name());
            }
        });
        int color;
        // The selected row shows the selector background with no border and accent text, while the
        // others get white text and a border of the scaled size of 1.
        if (selectedPos == position) {
            holder.selectedBackground.setVisibility(View.VISIBLE);
            holder.mImageView.setBorderWidth(0);
            color = context.getResources().getColor(R.color.colorAccent);
        } else {
            holder.selectedBackground.setVisibility(View.INVISIBLE);
            holder.mImageView.setBorderWidth(SizeManager.getScaledSize(1));
            color = Color.WHITE;
        }
        holder.mTextView.setTextColor(color);
        // binding the last item means the user scrolled through all filters
        if(position==mDataSet.size()-1){
            // Fires each time the last row is bound, including rebinds after scrolling back, not
            // only once.
            Analytics.trackFiltersAllSeen();
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public CircleImageView mImageView;
        public View selectedBackground;
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
            mTextView = (TextView) v.findViewById(R.id.filter_name);
            mImageView = (CircleImageView) v.findViewById(R.id.filter_image_view);
            selectedBackground = v.findViewById(R.id.filter_selector);
        }
    }

    private List<COLOR_MATRIX> mDataSet;
    private Thumbable mThumbable;
    private FilterChangeListener mListener;
    private SeekBar mSeekBar;
    private Context context;

    /**
     * Receives the chosen filter and its index from the constructor, setSelectedPos and row taps.
     */
    public interface FilterChangeListener {
        void onFilterChange(COLOR_MATRIX colorMatrix, int pos);
    }
}
