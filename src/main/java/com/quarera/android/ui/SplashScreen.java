package com.quarera.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.photocenter.memories.MemoriesFragment;
import com.quarera.android.photocenter.timeline.TimelineFragment;
import com.quarera.android.tools.AccountsManager;
import com.quarera.android.tools.ActivityResultCodes;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.Users;
import com.quarera.android.ui.fastscroll.FastScroller;
import com.quarera.android.ui.fragments.AccountTabFragment;
import com.quarera.android.ui.fragments.AlbumsTabFragment;
import com.quarera.android.ui.fragments.AllTabFragment;
import com.quarera.android.ui.fragments.CrossPromoFragment;
import com.quarera.android.ui.fragments.PhotosTabFragment;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.SimpleUser;
import com.quarera.common.datamodel.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Home of the photo-print screens: one tab each for the device photos, the device albums, the
 * timeline, the order history, then one per connected account, the account list and the
 * cross-promotion page. Opening a photo, the cart button and the fast scroller come from
 * AbstractCartActivity and the layout.
 * <p>
 * As the main screen it runs onMainCreate() (deep link extra "nextActivity" included) and tracks
 * the notification it was opened from (extra "notificationType").
 */
public class SplashScreen extends AbstractCartActivity implements FastScroller.FastScrollActivity, AllTabFragment.AccountSelectionListener, CrossPromoFragment.OnReceivedTitleListener {

    private static final int TAB_PHOTOS = 0;
    private static final int TAB_ALBUMS = 1;
    private static final int TAB_TIMELINE = 2;
    private static final int TAB_ORDERS = 3;
    /**
     * Index of the first account tab; the account list and cross-promo tabs follow the accounts.
     */
    private static final int TAB_FIRST_ACCOUNT = 4;

    /**
     * Item ids of the FragmentPagerAdapter; account tabs use ACCOUNT_ITEM_ID + account index.
     */
    private static final long ALL_ITEM_ID = 10;
    private static final long CROSS_PROMO_ITEM_ID = 11;
    private static final long ACCOUNT_ITEM_ID = 100;

    private ViewPager mPager;
    private TabLayout mTabs;
    private TabsAdapter mTabsAdapter;
    private String mCrossPromoTitle = "More";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splashscreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onMainCreate();

        String notificationType = getIntent().getStringExtra("notificationType");
        if (notificationType != null) {
            Analytics.trackNotifOpened(notificationType);
        }
    }

    @Override
    protected void afterContentView() {
        super.afterContentView();

        mPager = (ViewPager) findViewById(R.id.pager);
        mTabsAdapter = new TabsAdapter(getSupportFragmentManager());
        mPager.setAdapter(mTabsAdapter);
        mTabs = (TabLayout) findViewById(R.id.tabs);
        mTabs.setupWithViewPager(mPager);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // the fast scroller only serves the device photos list
                getFastScroller().setVisibility(position == TAB_PHOTOS ? View.VISIBLE : View.GONE);
                Analytics.trackSplashScreenTabClick(String.valueOf(mTabsAdapter.getPageTitle(position)));
            }
        });
    }

    /**
     * Rebuilds the tabs after the connected accounts changed.
     */
    public void refreshTabs() {
        if (mTabsAdapter != null) {
            mTabsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEventMainThread(String sticky) {
        super.onEventMainThread(sticky);
        if ("open_history".equals(sticky) && mPager != null) {
            mPager.setCurrentItem(TAB_ORDERS);
        }
    }

    @Override
    protected void onRefreshSelection() {
        super.onRefreshSelection();
        // redraw the selection marks of the device photos
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PhotosTabFragment && fragment.getView() != null) {
                    ((PhotosTabFragment) fragment).updateContent();
                }
            }
        }
    }

    @Override
    public void onAccountSelected(SimpleUser user) {
        if (mPager == null || user == null) {
            return;
        }
        if (user.equals(AccountsManager.getLocalPhotoAccount())) {
            mPager.setCurrentItem(TAB_PHOTOS);
        } else if (user.equals(AccountsManager.getLocalAlbumsAccount())) {
            mPager.setCurrentItem(TAB_ALBUMS);
        } else {
            List<UserAccount> accounts = mTabsAdapter.mAccounts;
            for (int i = 0; i < accounts.size(); i++) {
                UserAccount account = accounts.get(i);
                if (account.getApp() == user.getApp() && account.getAppId() != null && account.getAppId().equals(user.getAppId())) {
                    mPager.setCurrentItem(TAB_FIRST_ACCOUNT + i);
                    break;
                }
            }
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        // only the tab text changes: rebuilding the tabs would load the page again
        if (title != null && title.length() > 0 && !title.equals(mCrossPromoTitle)) {
            mCrossPromoTitle = title;
            TabLayout.Tab tab = mTabs == null ? null : mTabs.getTabAt(mTabsAdapter.getCount() - 1);
            if (tab != null) {
                tab.setText(title);
            }
        }
    }

    @Override
    public FastScroller getFastScroller() {
        return (FastScroller) findViewById(R.id.fast_scroller);
    }

    @Override
    public void showResolutionWarning(int message_id, MaterialDialog.SingleButtonCallback dialogClickCallback) {
        DialogManager.showActionResolutionWarningDialog(this, message_id, dialogClickCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the photo details screen answers 798 when the photos changed
        if (requestCode == ActivityResultCodes.PHOTO_DETAILS_REQUEST && resultCode == ActivityResultCodes.PHOTO_DETAILS_RECREATE_RESULT) {
            refreshTabs();
        }
    }

    /**
     * Tabs in order: photos, albums, timeline, orders, one per account, account list, cross-promo.
     * Every tab is rebuilt on notifyDataSetChanged; fragments are kept by item id, and an account
     * tab reads its account by index when its view is made again.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        /**
         * The accounts shown, read again by notifyDataSetChanged: the user's list changes in the
         * background before "refresh_accounts" arrives, and the pager must not see it change before.
         */
        private List<UserAccount> mAccounts = getAccounts();

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        private List<UserAccount> getAccounts() {
            return Users.getUser() == null ? new ArrayList<UserAccount>() : new ArrayList<UserAccount>(Users.getUser().getUserAccounts());
        }

        @Override
        public void notifyDataSetChanged() {
            mAccounts = getAccounts();
            super.notifyDataSetChanged();
        }

        private int getAccountCount() {
            return mAccounts.size();
        }

        @Override
        public int getCount() {
            return TAB_FIRST_ACCOUNT + getAccountCount() + 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_PHOTOS:
                    return new PhotosTabFragment();
                case TAB_ALBUMS:
                    return new AlbumsTabFragment();
                case TAB_TIMELINE:
                    return TimelineFragment.getInstance();
                case TAB_ORDERS:
                    return new MemoriesFragment();
                default:
                    int accountIndex = position - TAB_FIRST_ACCOUNT;
                    if (accountIndex < getAccountCount()) {
                        return AccountTabFragment.newInstance(accountIndex);
                    } else if (accountIndex == getAccountCount()) {
                        return AllTabFragment.get(SplashScreen.this);
                    }
                    return CrossPromoFragment.instanciate(SplashScreen.this);
            }
        }

        @Override
        public long getItemId(int position) {
            int accountIndex = position - TAB_FIRST_ACCOUNT;
            if (accountIndex < 0) {
                return position;
            } else if (accountIndex < getAccountCount()) {
                return ACCOUNT_ITEM_ID + accountIndex;
            } else if (accountIndex == getAccountCount()) {
                return ALL_ITEM_ID;
            }
            return CROSS_PROMO_ITEM_ID;
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_PHOTOS:
                    return "Photos";
                case TAB_ALBUMS:
                    return "Albums";
                case TAB_TIMELINE:
                    return "Timeline";
                case TAB_ORDERS:
                    return "Orders";
                default:
                    int accountIndex = position - TAB_FIRST_ACCOUNT;
                    if (accountIndex < getAccountCount()) {
                        return mAccounts.get(accountIndex).getApp().getSimpleName();
                    } else if (accountIndex == getAccountCount()) {
                        return "Accounts";
                    }
                    return mCrossPromoTitle;
            }
        }
    }
}
