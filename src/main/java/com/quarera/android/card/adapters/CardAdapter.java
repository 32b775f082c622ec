/*
 * RecyclerView adapter that shows one thumbnail per card from a list it holds by reference. A tap
 * on a row reads the row's current adapter position and passes that card to the callback. A touch
 * listener shrinks the row slightly while it is pressed. setChecked shows an overlay and a check
 * mark and scales the overlay up, either animated or at once.
 */
package com.quarera.android.card.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.quarera.android.card.listeners.OnCardSelectedListener;
import com.quarera.android.card.model.card.Card;
import com.quarera.android.widget.foreground.ForegroundImageView;
import com.quarera.cardprint.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardAdapter
        extends RecyclerView.Adapter<CardAdapter.ViewHolder>
        implements View.OnTouchListener {
    /**
     * Overlay scale duration in milliseconds, used only when the holder's mAnimate is true.
     */
    private static final int ANIMATION_DURATION = 300;

    private List<Card> mListCards;
    private OnCardSelectedListener mCallback;

    public CardAdapter(OnCardSelectedListener callback, ArrayList<Card> listCards) {
        super();
        // The caller's list is stored, not copied, so its later changes show up here once the
        // adapter is notified.
        mListCards = listCards;
        mCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_card_selection, parent, false);

        final ViewHolder vh = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read at click time rather than bind time, so the index follows inserts and
                // removals made since binding.
                int position = vh.getAdapterPosition();

                Card card = mListCards.get(position);

                mCallback.OnCardSelected(card);
            }
        });
        // onTouch returns false, so this listener only adds the press scaling and the click
        // listener still fires.
        view.setOnTouchListener(this);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(holder != null) {
            final Card card = mListCards.get(position);

            // A card without a thumbnail path starts no image request for this holder.
            if (card.getBackgroundThumbPath() != null) {
                // The file is decoded at 700x500 and then center-cropped to fill the preview.
                Glide.with(holder.mCardPreview.getContext())
                        .load(new File(card.getBackgroundThumbPath()))
                        .override(700, 500)
                        .centerCrop()
                        .into(holder.mCardPreview);
            }

            // Every bound card starts unchecked, which clears any checked state left on a recycled
            // holder.
            setChecked(holder, false);
        }
    }

    @Override
    public int getItemCount() {
        return mListCards.size();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Only DOWN, UP and CANCEL change the scale: DOWN shrinks the view to 98% over 200 ms, and
        // UP or CANCEL brings it back to 100%.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //Selection Preview
                v.animate().scaleX(0.98f).scaleY(0.98f).setDuration(200).start();

                break;
            case MotionEvent.ACTION_UP:
                //Selection Preview
                v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();

                break;
            case MotionEvent.ACTION_CANCEL: {
                //Selection Preview
                v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();

                break;
            }
        }
        return false;
    }

    public void setChecked(final ViewHolder holder, final boolean checked) {
        holder.mThumbOverlay.setVisibility(checked ? View.VISIBLE : View.GONE);
        holder.mThumbSelectedCheck.setVisibility(checked ? View.VISIBLE : View.GONE);

        // Unchecking only hides the overlay; its scale stays at whatever the last animation left
        // it.
        if (checked) {
            scaleOverlay(holder);

            // After one checked display the flag is cleared, so later checks of the same holder
            // scale with no duration.
            if (holder.mAnimate) {
                holder.mAnimate = false;
            }
        }
    }

    private void scaleOverlay(final ViewHolder holder) {

        // The overlay grows from 1x to 30x on both axes, so a small overlay spreads over the whole
        // thumbnail.
        ObjectAnimator rippleScaleX = ObjectAnimator.ofFloat(holder.mThumbOverlay, "scaleX", 1f, 30f);
        ObjectAnimator rippleScaleY = ObjectAnimator.ofFloat(holder.mThumbOverlay, "scaleY", 1f, 30f);

        AnimatorSet rippleAnimator = new AnimatorSet();
        if (holder.mAnimate) {
            rippleAnimator.setDuration(ANIMATION_DURATION);
        } else {
            // A duration of 0 makes the overlay jump straight to its final 30x scale.
            rippleAnimator.setDuration(0);
        }

        rippleAnimator.playTogether(rippleScaleX, rippleScaleY);
        rippleAnimator.start();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ForegroundImageView mCardPreview;
        private View mThumbOverlay;
        private View mThumbSelectedCheck;
        private boolean mAnimate;

        public ViewHolder(View v) {
            super(v);

            mThumbOverlay = v.findViewById(R.id.thumb_overlay);
            mThumbSelectedCheck = v.findViewById(R.id.thumb_selected_check);
            mCardPreview = (ForegroundImageView) v.findViewById(R.id.card_preview);

            mAnimate = false;
        }
    }
}
