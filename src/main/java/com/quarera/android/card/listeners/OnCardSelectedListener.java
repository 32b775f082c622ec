package com.quarera.android.card.listeners;

import com.quarera.android.card.model.card.Card;

/**
 * Listener that is necessary on every class that will want to display card.
 */
public interface OnCardSelectedListener {
    /**
     * Called with the card the user picked; implementers decide how to show it.
     */
    void OnCardSelected(Card card);
}
