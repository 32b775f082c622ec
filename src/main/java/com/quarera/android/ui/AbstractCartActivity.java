/*
 * Base activity for screens with a cart floating button and a print-count label. Once content
 * views exist, it binds the button and label and shows the count from Cart. A tap goes to the next
 * screen, or shows a toast when nothing is selected. It registers on the default EventBus in
 * onCreate and unregisters in onDestroy. A "refresh_selection" string event re-reads the count and
 * shows or hides the button. Tapping a photo in an adapter opens the photo details screen with the
 * whole list.
 */
package com.quarera.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarera.android.Flavor;
import com.quarera.android.photocenter.photodetails.PhotoDetailsActivity;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.ui.adapters.PhotoAbstractAdapter;
import com.quarera.android.widget.CartFloatingActionButton;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;

import de.greenrobot.event.EventBus;

import java.util.List;

public abstract class AbstractCartActivity extends AbstractActivity implements PhotoAbstractAdapter.PhotoListSelectionInterface, CartFloatingActionButton.ActionClickListener
{
    @SuppressWarnings("UnusedDeclaration")
    protected long lastPopupDismiss = 0;

    private CartFloatingActionButton mCartFab;

    private TextView mCartCountView;

    @Override
    protected void afterContentView()
    {
        super.afterContentView();
        // Both views must exist in the subclass layout: if R.id.fab or R.id.fab_label is missing,
        // the setText and listener calls below fail on null.
        mCartFab = (CartFloatingActionButton) findViewById(R.id.fab);
        mCartCountView = (TextView) findViewById(R.id.fab_label);
        mCartCountView.setText(Cart.getTotalPrintsCount() + "");
        mCartFab.setActionClickedListener(this);
    }

    @Override
    public void onActionClicked() {
        // The gate uses selected photos, not total prints: with zero from Cart.getNbSelected the
        // user only gets a toast and no navigation happens.
        if (Cart.getNbSelected() <= 0)
        {
            ToastManager.toast(R.string.main_screen_select_photos_error_toast_message);
        }
        else
        {
            Flavor.startActivityAfterMainActivity(this);
            Analytics.trackFabUsage(getCurrentActivity().getLocalClassName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus delivers posted String events here on the main thread, so touching views is
     * allowed; any string other than "refresh_selection" is ignored.
     */
    public void onEventMainThread(String sticky)
    {
        if ("refresh_selection".equals(sticky))
        {
            onRefreshSelection();
        }
    }

    protected void onRefreshSelection()
    {
        // The label is null until afterContentView has run, so events that arrive earlier are
        // dropped instead of failing.
        if (mCartCountView != null)
        {
            animateFab();
            mCartCountView.setText(Cart.getTotalPrintsCount() + "");
        }
    }

    protected void animateFab()
    {
        if (mCartFab != null)
        {
            // Only transitions are applied: a count of 3 with the button GONE makes button and
            // label VISIBLE; a count of 0 with the button VISIBLE hides both. Any other
            // combination, including INVISIBLE, leaves visibility as it is. The label follows the
            // button's state, not its own.
            if (Cart.getTotalPrintsCount() > 0 && mCartFab.getVisibility() == View.GONE)
            {
                mCartFab.setVisibility(View.VISIBLE);
                mCartCountView.setVisibility(View.VISIBLE);
            }
            else if (Cart.getTotalPrintsCount() == 0 && mCartFab.getVisibility() == View.VISIBLE)
            {
                mCartFab.setVisibility(View.GONE);
                mCartCountView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy()
    {
        // Called before super.onDestroy(), matching the EventBus.getDefault().register(this) call made in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void openPhoto(View v, Photo photo, List<Photo> photoList)
    {
        // The view argument is not used; the clicked photo and its list are passed so the details
        // screen receives the whole list.
        PhotoDetailsActivity.startActivity(this, photoList, photo);
    }
}
