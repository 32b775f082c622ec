/*
 * Groups cards under one celebration, with an id, display name, log name and preview color string.
 * Cards come in one at a time through addCard or as a whole list through addCards, and two
 * celebrations count as equal when their ids match.
 */
package com.quarera.android.card.model.celebration;

import com.quarera.android.card.model.card.Card;

import java.io.Serializable;
import java.util.ArrayList;

public class Celebration implements Serializable {
    private int mId;
    private String mName;
    private ArrayList<Card> mListCards = new ArrayList<Card>();
    private String mColorPreview;
    private String mLogName;

    public Celebration(int id, String name, String log, String colorPreview) {
        this.mId = id;
        this.mName = name;
        this.mLogName = log;
        this.mColorPreview = colorPreview;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getColorPreview() {
        return mColorPreview;
    }

    public void setColorPreview(String colorPreview) {
        this.mColorPreview = colorPreview;
    }

    public int getCardsCount() {
        return mListCards.size();
    }

    /**
     * Returns the held list itself, so a caller that changes it also changes this celebration and
     * its count.
     */
    public ArrayList<Card> getCards() {
        return mListCards;
    }

    /**
     * Replaces the whole list with the one given and keeps that list object; nothing is appended.
     */
    public void addCards(ArrayList<Card> cards) {
        this.mListCards = cards;
    }

    public void addCard(Card location) {
        mListCards.add(location);
    }

    public String getLogName() {
        return mLogName;
    }

    @Override
    public boolean equals(Object o) {
        // Celebrations match on id alone.
        return ((Celebration) o).getId() == mId ;
    }
}
