package com.quarera.android.card.managers;

import android.graphics.Bitmap;

import com.quarera.android.card.model.card.Card;
import com.quarera.common.datamodel.Photo;

/**
 * Manager of the last card selected. Also photo selected and
 * the rendered card.
 */
public class CardSessionManager {
    /**
     * Static fields, so the selection is shared by every screen in the process until it is
     * replaced.
     */
    private static Bitmap mTemporaryCard = null;
    private static Card mSelectedCard = null;
    private static Photo mSelectedPhoto = null;

    public static void setSelectedCard(Card card) {
        mSelectedCard = card;
    }

    public static void setSelectedPhoto(Photo photo) {
        mSelectedPhoto = photo;
    }

    public static void setTemporaryCard(Bitmap card) {
        mTemporaryCard = card;
    }

    public static Card getSelectedCard() {
        return mSelectedCard;
    }

    public static Photo getSelectedPhoto() {
        return mSelectedPhoto;
    }

    public static Bitmap getTemporaryCard() {
        return mTemporaryCard;
    }

    /**
     * Defines whether a card is selected or not.
     */
    public static boolean isCardSelected(Card card) {
        // With nothing selected, no card counts as selected, including null.
        if (mSelectedCard == null)
            return false;

        // Uses Card.equals, so the result depends on how Card defines equality.
        return mSelectedCard.equals(card);
    }

    /**
     * Defines whether a photo is selected or not.
     */
    public static boolean isPhotoSelected(Photo photo) {
        if (mSelectedPhoto == null)
            return false;

        return mSelectedPhoto.equals(photo);
    }
}
