package com.quarera.android.card.listeners;

import com.quarera.common.datamodel.Photo;

/**
 * Default photo selection listener.
 */
public interface OnPhotoSelectedListener {
    /**
     * Called with the photo the user tapped in a photo list.
     */
    void onPhotoClicked(Photo photo);
}
