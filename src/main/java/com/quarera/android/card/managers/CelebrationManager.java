/*
 * Builds the celebrations shown for card selection by taking a fixed set of nine celebrations and
 * attaching to each the cards whose celebration id matches its id. The cards come from
 * CardManager.refreshCardList on first use and the result is kept in a static list, so later calls
 * reuse it without reading disk. A separate static variant returns fresh celebrations that carry
 * no cards.
 */
package com.quarera.android.card.managers;

import com.quarera.android.card.model.card.Card;
import com.quarera.android.card.model.celebration.Celebration;

import java.util.ArrayList;

/**
 * Celebration list is generated once the list of card are loaded and appropriate linkers exists.
 */
public class CelebrationManager {

    private static ArrayList<Celebration> mCelebrationList = new ArrayList<>();

    /**
     * Matches the Birthday entry of the static list.
     */
    public static final int DEFAULT_CELEBRATION_ID = 13;

    /**
     * The generated list always holds the nine static entries, so after the first call the cache
     * is never empty and cards are not reloaded.
     */
    public static ArrayList<Celebration> getCelebrationList() {
        if (mCelebrationList.isEmpty())
            mCelebrationList = generateCelebrations();

        return mCelebrationList;
    }

    /**
     * Creates new objects on every call, so they carry no cards and are distinct from the cached
     * celebrations.
     */
    public static ArrayList<Celebration> getStaticCelebrationList() {
        ArrayList<Celebration> celebrationList = new ArrayList<>();
        celebrationList.add(new Celebration(12, "Christmas", "CHRISTMAS", "#ec3d3d"));
        celebrationList.add(new Celebration(13, "Birthday", "BIRTHDAY", "#eb5f63"));
        celebrationList.add(new Celebration(16, "Baby Shower", "BABY_SHOWER", "#F48FB1"));
        celebrationList.add(new Celebration(4, "Easter", "EASTER", "#FF8818"));
        celebrationList.add(new Celebration(14, "Wedding", "WEDDING", "#fcaf3a"));
        celebrationList.add(new Celebration(15, "Thank you", "THANK_YOU", "#0074b8"));
        celebrationList.add(new Celebration(5, "Mother's day", "MOTHER_DAY", "#f05234"));
        celebrationList.add(new Celebration(2, "Valentine's day", "VALENTINE", "#f64480"));
        celebrationList.add(new Celebration(10, "Halloween", "HALLOWEEN", "#FF8818"));


        return celebrationList;
    }

    public static ArrayList<Celebration> generateCelebrations() {
        ArrayList<Card> cardList = CardManager.refreshCardList();

        ArrayList<Celebration> celebrationList = getStaticCelebrationList();

        // The card list is null when the Cards directory cannot be accessed
        if (cardList == null)
            return celebrationList;

        // A card whose celebration id matches none of the nine ids is left out of every
        // celebration.
        for (int i = 0; i < celebrationList.size(); i++) {
            for (int j = 0; j < cardList.size(); j++) {
                Celebration  c = celebrationList.get(i);
                Card cc = cardList.get(j);

                if (c.getId() == cc.getCelebrationId())
                    c.addCard(cc);
            }
        }
        return celebrationList;
    }

    /**
     * Triggers card loading on first use and returns null for an unknown id.
     */
    public static Celebration getCelebrationById(int id) {
        for (Celebration c : getCelebrationList()) {
            if (c.getId() == id)
                return c;
        }

        return null;
    }

    public static Celebration getStaticCelebrationById(int id) {
        for (Celebration celebration : getStaticCelebrationList()) {
            if ( celebration.getId() == id ) {
                return celebration;
            }
        }
        return null;
    }
}
