package com.quarera.android.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.quarera.android.tools.ViewUtils;
import com.quarera.android.ui.fragments.AllTabFragment;
import com.quarera.common.datamodel.SimpleUser;

/**
 * The user's photo sources (device photos, device albums, connected accounts), opened by the
 * new-photos notification through the home screen's nextActivity. Choosing one goes back to the
 * home screen. It is a SplashScreen, the host AllTabFragment refreshes, showing only the account
 * list in place of the home's tabs.
 */
public class AccountsMeActivity extends SplashScreen {

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected View getLayoutView() {
        FrameLayout container = new FrameLayout(this);
        container.setId(ViewUtils.generateViewId());
        getSupportFragmentManager().beginTransaction().add(container.getId(), AllTabFragment.get(this)).commit();
        return container;
    }

    /**
     * The home that opened this screen ran the main start-up already; its intent's nextActivity
     * names this screen.
     */
    @Override
    protected void onMainCreate() {
    }

    @Override
    public void onAccountSelected(SimpleUser user) {
        finish();
    }
}
