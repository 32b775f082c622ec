/*
 * Lists a celebration's cards in a vertical RecyclerView. When the user picks a card that has an
 * image, it is stored in CardSessionManager and the card creation activity is opened. The card
 * list, the celebration and the list view are filled in by the CelebrationFragment_ subclass,
 * which then calls calledAfterViewInjection.
 */
package com.quarera.android.card.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.quarera.android.Quarera;
import com.quarera.android.card.activities.CardCreationActivity_;
import com.quarera.android.card.adapters.CardAdapter;
import com.quarera.android.card.listeners.OnCardSelectedListener;
import com.quarera.android.card.managers.CardSessionManager;
import com.quarera.android.card.model.card.Card;
import com.quarera.android.card.model.celebration.Celebration;

import java.util.ArrayList;

public class CelebrationFragment extends Fragment implements OnCardSelectedListener {

    RecyclerView mListViewCards;

    public ArrayList<Card> mCelebrationsCards;

    public Celebration mCelebration;

    CardAdapter mCardAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Requires mListViewCards to be set already. The adapter receives this fragment as its
     * selection listener and the card list as its data.
     */
    void calledAfterViewInjection() {
        mCardAdapter = new CardAdapter(this, mCelebrationsCards);
        mListViewCards.setLayoutManager(new LinearLayoutManager(Quarera.getAppContext()));
        mListViewCards.setHasFixedSize(true);
        mListViewCards.setAdapter(mCardAdapter);
    }

    /**
     * On Card selected by user (Celebration fragment)
     * @param selectedCard the selected card
     */
    @Override
    public void OnCardSelected(Card selectedCard) {

        // Null selections and cards without an image are ignored, so the creation screen only
        // opens for cards that have an image layout.
        if (selectedCard != null && (selectedCard == null || selectedCard.getImage() != null)) {
            CardSessionManager.setSelectedCard(selectedCard);
            goToNextActivity();
        }
    }

    void goToNextActivity() {
        CardCreationActivity_.intent(this).start();
    }

}
