/*
 * Pager adapter that serves fragments from a list the caller supplies; setData swaps the list and
 * notifies the pager.
 */
package com.quarera.android.card.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class CardPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> listCards;

    public CardPagerAdapter(FragmentManager fm, ArrayList<Fragment> listCards) {
        super(fm);

        this.listCards = listCards;
    }

    public void setData(ArrayList<Fragment> listCards) {
        this.listCards = listCards;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return this.listCards.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every object marks every page as changed, so after each
        // notifyDataSetChanged the pager rebuilds all its positions.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return listCards.size();
    }
}
