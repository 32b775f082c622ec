/*
 * Gallery adapter over device photos that are loaded once, when the adapter is built. A tap on a
 * thumbnail marks that holder checked and passes its photo to the listener. Binding reads whether
 * a photo is selected from CardSessionManager, so check marks come back when rows are recycled.
 */
package com.quarera.android.card.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.quarera.android.card.listeners.OnPhotoSelectedListener;
import com.quarera.android.card.managers.CardSessionManager;
import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.PhotoManager;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    /**
     * This initializer runs on each construction, before the constructor body; no method here
     * replaces the list afterwards.
     */
    private List<Photo> mPhotos = MediaManager.getDevicePhotos(null, null, "Cardiccino");
    private OnPhotoSelectedListener mListener;

    public ImageAdapter(OnPhotoSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_photo_gallery, parent, false);
        final ViewHolder vh = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = vh.getAdapterPosition();

                // NO_POSITION means the holder is no longer bound to an item, so the click is
                // ignored.
                if (position != RecyclerView.NO_POSITION) {
                    Photo photo = mPhotos.get(position);

                    // Only the tapped holder is checked here; other holders pick up their state
                    // from the session on their next bind.
                    setChecked(vh, true);

                    if (mListener != null) {
                        mListener.onPhotoClicked(photo);
                    }
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Photo photo = mPhotos.get(position);

        String url = PhotoManager.getPhotoUrl(photo);

        // image
        Glide.with(holder.mImageView.getContext())
                .load(url)
                .asBitmap()
                .into(holder.mImageView);

        // Selection comes from session state rather than the holder, so a recycled holder shows
        // its new photo's state.
        boolean selected = CardSessionManager.isPhotoSelected(photo);
        setChecked(holder, selected);
        // The image loads asynchronously, so the current drawable may still be an earlier one or
        // null; for an unselected photo any color filter on it is removed.
        if (!selected && holder.mImageView.getDrawable() != null) {
            holder.mImageView.getDrawable().clearColorFilter();
        }
    }

    @Override
    public int getItemCount() {
        return mPhotos.size();
    }

    public void setChecked(final ViewHolder holder, final boolean checked) {
        holder.mThumbOverlay.setVisibility(checked ? View.VISIBLE : View.GONE);
        holder.mThumbSelectedCheck.setVisibility(checked ? View.VISIBLE : View.GONE);

        if (checked) {
            scaleOverlay(holder);

            if (holder.mAnimate) {
                holder.mAnimate = false;
            }
        }
    }

    private void scaleOverlay(final ViewHolder holder) {

        // Same growth as the card overlay but to 20x, and over 150 ms when mAnimate is true.
        ObjectAnimator rippleScaleX = ObjectAnimator.ofFloat(holder.mThumbOverlay, "scaleX", 1f, 20f);
        ObjectAnimator rippleScaleY = ObjectAnimator.ofFloat(holder.mThumbOverlay, "scaleY", 1f, 20f);

        AnimatorSet rippleAnimator = new AnimatorSet();
        if (holder.mAnimate) {
            rippleAnimator.setDuration(150);
        } else {
            rippleAnimator.setDuration(0);
        }

        rippleAnimator.playTogether(rippleScaleX, rippleScaleY);
        rippleAnimator.start();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        private View mThumbOverlay;
        private View mThumbSelectedCheck;
        /**
         * Chooses between a 150 ms overlay scale and an instant one; setChecked clears it after
         * the first checked display.
         */
        private boolean mAnimate;

        public ViewHolder(View v) {
            super(v);

            mImageView = (ImageView) v.findViewById(R.id.thumb_img);
            mThumbOverlay = v.findViewById(R.id.thumb_overlay);
            mThumbSelectedCheck = v.findViewById(R.id.thumb_selected_check);

            //true if animate on the first use
            mAnimate = false;
        }
    }
}
