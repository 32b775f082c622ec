/*
 * Holds one card template: its id, background image and thumbnail paths, text and image layout,
 * and the id of the celebration it belongs to. It is Serializable with a fixed serialVersionUID,
 * and two cards count as equal when their ids match.
 */
package com.quarera.android.card.model.card;

import android.text.TextUtils;

import java.io.Serializable;

public class Card implements Serializable {
    private static final long serialVersionUID = 6209824213664812726L;
    private String mId;
    private String mBackgroundPath;
    private String mBackgroundThumbPath;
    private CardText mText;

    private CardImage mImage;

    /**
     * Stays -1 until setCelebration_id is called.
     */
    private int mCelebrationId = -1;
    public static final int MIN_WIDTH = 700;
    public static final int MIN_HEIGHT = 500;
    /**
     * Equals MIN_HEIGHT / MIN_WIDTH, that is 500 / 700.
     */
    public static final float CARD_RATIO = 0.71428573f;

    public String getBackgroundPath() {
        return mBackgroundPath;
    }

    public String getBackgroundThumbPath() {
        return mBackgroundThumbPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.mBackgroundPath = backgroundPath;
    }

    public void setBackgroundThumbPath(String backgroundPath) {
        this.mBackgroundThumbPath = backgroundPath;
    }

    public CardText getText() {
        return mText;
    }

    public void setText(CardText mText) {
        this.mText = mText;
    }

    public CardImage getImage() {
        return mImage;
    }


    public void setImage(CardImage mImage) {
        this.mImage = mImage;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public int getCelebrationId() {
        return mCelebrationId;
    }

    public void setCelebration_id(int celebration_id) {
        this.mCelebrationId = celebration_id;
    }


    @Override
    public boolean equals(Object o) {
        // Compares ids only, through TextUtils.equals, so two cards whose ids are both null are
        // equal.
        return TextUtils.equals(((Card) o).getId(), mId);
    }
}
