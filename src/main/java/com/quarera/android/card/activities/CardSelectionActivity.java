package com.quarera.android.card.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.android.card.adapters.CardPagerAdapter;
import com.quarera.android.card.fragments.CelebrationFragment_;
import com.quarera.android.card.managers.CelebrationManager;
import com.quarera.android.card.model.celebration.Celebration;
import com.quarera.android.tools.AdjustManager;
import com.quarera.android.tools.QuareraNotificationManager;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.android.ui.OrderDetailActivity_;
import com.quarera.android.ui.PreferencesActivity_;
import com.quarera.cardprint.R;

import java.util.ArrayList;

/**
 * Main screen of the card app: one tab per celebration that has cards, each page listing the
 * cards of that celebration. Picking a card opens the creation screen.
 */
public class CardSelectionActivity extends AbstractActivity {

    ViewPager mMenuContent;

    TabLayout mMenuTabs;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the main activity: version, orders, stores and the rating dialog start here.
        onMainCreate();
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent();
    }

    /**
     * A link's coupon or screen, and the order that a status notification names, whose detail
     * opens once.
     */
    private void handleIntent() {
        AdjustManager.handleDeepLinking(getIntent());
        String printOrderId = getIntent().getStringExtra(QuareraNotificationManager.INTENT_KEY_PRINT_ORDER_ID);
        if (printOrderId != null) {
            getIntent().removeExtra(QuareraNotificationManager.INTENT_KEY_PRINT_ORDER_ID);
            OrderDetailActivity_.intent(this).printOrderMultiId(printOrderId).start();
        }
    }

    @Override
    protected int getMenuLayoutId() {
        return R.menu.main_activity_menu;
    }

    @Override
    protected boolean handleOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            PreferencesActivity_.intent(this).start();
            return true;
        }
        return super.handleOptionsItemSelected(item);
    }

    /**
     * CardSelectionActivity_ already sets the layout in onCreate. AbstractActivity sets a content
     * view again on the first resume, so it is given the view already in place rather than a
     * second inflation of the layout; the view fields are then bound again to the same views.
     */
    @Override
    protected View getLayoutView() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        return content.getChildAt(0);
    }

    /**
     * Called each time the view fields are bound. Builds the celebration tabs from scratch, so a
     * second call gives the same screen.
     */
    void afterViews() {
        setSupportActionBar(toolbar);

        // Celebrations without any card get no tab. The list order is the display order.
        final ArrayList<Celebration> celebrations = new ArrayList<>();
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (Celebration celebration : CelebrationManager.getCelebrationList()) {
            if (celebration.getCardsCount() > 0) {
                celebrations.add(celebration);
                fragments.add(CelebrationFragment_.builder()
                        .mCelebration(celebration)
                        .mCelebrationsCards(celebration.getCards())
                        .build());
            }
        }

        // Page listeners of an earlier call, the tab strip's included, are dropped before the tabs
        // are set up again.
        mMenuContent.clearOnPageChangeListeners();
        mMenuContent.setAdapter(new CardPagerAdapter(getSupportFragmentManager(), fragments) {
            @Override
            public CharSequence getPageTitle(int position) {
                return celebrations.get(position).getName();
            }
        });
        mMenuTabs.setupWithViewPager(mMenuContent);

        // The tab indicator takes the colour of the celebration shown.
        mMenuContent.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCelebrationColor(celebrations.get(position));
            }
        });
        if (!celebrations.isEmpty()) {
            showCelebrationColor(celebrations.get(mMenuContent.getCurrentItem()));
        }
    }

    private void showCelebrationColor(Celebration celebration) {
        mMenuTabs.setSelectedTabIndicatorColor(Color.parseColor(celebration.getColorPreview()));
    }
}
