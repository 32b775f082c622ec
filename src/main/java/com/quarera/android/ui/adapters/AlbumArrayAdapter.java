/*
 * Shows a list of albums as thumbnail cards in a RecyclerView and opens an album when its card is
 * tapped. The adapter holds the activity and the album list, and refreshDataset swaps the list and
 * redraws every row. Each bind fills a card's title, size value and thumbnail from the album at
 * that position, or blanks the card for a null entry. A tap caches the album in MemoryCache under
 * its full app id and then starts the album activity with only that id, so the cache entry has to
 * be written before the activity starts.
 */
package com.quarera.android.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.ui.PhotosAlbumActivity_;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Album;

import java.util.List;

public class AlbumArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be non-null, since getItemCount and each bind read it directly; null entries inside it
     * are allowed and show as blank cards.
     */
    private List<Album> mDataset;
    private Activity mActivity;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView titleTextView;
        public TextView size;
        public View mBlurredOverlay;

        public ViewHolder(View v) {
            super(v);

            mImageView = (ImageView)v.findViewById(R.id.thumb_img);
            titleTextView = (TextView) v.findViewById(R.id.title);
            size = (TextView)v.findViewById(R.id.size);
            mBlurredOverlay = v.findViewById(R.id.album_blurred_overlay);
        }
    }

    /**
     * The refreshDataset call also sets mDataset, so the adapter has a list before any layout pass
     * asks for a count.
     */
    public AlbumArrayAdapter(Activity context, List<Album> dataset) {
        mActivity = context;
        refreshDataset(dataset);
    }

    public void refreshDataset(List<Album> dataset) {
        mDataset = dataset;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_thumb, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final Album item = mDataset.get(position);
        final ViewHolder holder = (ViewHolder) viewHolder;

        // The thumbnail is requested at the full screen width, with the scaled value of 170 passed
        // as the cap.
        Point thumbSize = SizeManager.getScreenSize();
        int size = thumbSize.x;
        int cap = SizeManager.getScaledSize(170.0F);

        if (item != null) {
            holder.titleTextView.setText(MediaManager.cleanAlbumTitle(item, true));
            holder.titleTextView.setVisibility(View.VISIBLE);
            holder.size.setText(String.valueOf(item.getSize()));

            holder.mImageView.setVisibility(View.VISIBLE);
            ImageLoaderManager.loadSplashAlbumPhoto(holder.mImageView, item, size, cap);
        } else {
            holder.titleTextView.setText("");
            holder.size.setText("");
            holder.mImageView.setVisibility(View.INVISIBLE);
        }

        // The tag is the bound album and is null for a blank card.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured from position, because the holder may
                // have moved since binding; NO_POSITION means it is detached or a layout is
                // pending.
                int clickedPosition = holder.getAdapterPosition();
                if (clickedPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                Album album_clicked = mDataset.get(clickedPosition);
                if (album_clicked != null) {
                    // The album goes into the cache under the same id the intent carries, so the
                    // opened activity can find it by that id alone.
                    MemoryCache.get().putObject(album_clicked.getFullAppId(), album_clicked);

                    Intent i = PhotosAlbumActivity_.intent(mActivity).albumFullAppId(album_clicked.getFullAppId()).get();
                    mActivity.startActivityForResult(i, 0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
