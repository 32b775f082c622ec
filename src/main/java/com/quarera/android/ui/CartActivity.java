/*
 * Shows the print order as a staggered grid of cards, with a toolbar summary of print count and
 * price, a coupon button, and a bottom bar that continues checkout. Setup happens in afterViews,
 * which needs mBottomBar assigned beforehand and closes the screen at once when nothing is
 * selected. It listens on the default EventBus for "refresh_selection" (re-render, close when
 * empty) and "refresh_crop" (redraw grid). The coupon callbacks work in sequence: started shows a
 * loading dialog, valid stores the percentage and locks the button, invalid offers a retry until
 * the third try. Continuing is blocked when the total exceeds 999 and any discounted total does
 * too.
 */
package com.quarera.android.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.Flavor;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.CouponManager;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.NetworkManager;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.Stores;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.widget.CartView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import de.greenrobot.event.EventBus;

public class CartActivity extends AbstractActivity implements CouponManager.ApplyCouponListener, CartAdapter.OnThumbCardImageClickListener
{
    private RecyclerView mRecyclerView;

    private RecyclerView.Adapter mAdapter;

    private StaggeredGridLayoutManager mLayoutManager;

    private MaterialDialog mLoadingDialog;

    private CartView appBarCart;

    private Button mApplyCouponButton;

    /**
     * Number of newly added items, read from the "nb_from_intent" extra (default 0); it is used
     * only to scroll the grid toward the new cards.
     */
    private int nbFromIntent;

    /**
     * Package-visible and not assigned in this class; it must be set before afterViews runs,
     * because afterViews dereferences it.
     */
    TextView mBottomBar;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_cart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // lock the activity in this case
        if (!getResources().getBoolean(R.bool.bb_bottom_bar_is_tablet_mode))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void afterViews()
    {
        // With nothing selected the screen finishes without wiring any views, so mAdapter and
        // mApplyCouponButton stay null; Stores.initStores below still runs.
        if (Cart.getNbSelected() <= 0)
        {
            finish();
        }
        else
        {
            mBottomBar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBottomBarClicked();
                }
            });

            nbFromIntent = getIntent().getIntExtra("nb_from_intent", 0);

            setUpRecyclerView();
            final Toolbar toolbar = (Toolbar) findViewById(R.id.order_preview_toolbar);
            // The toolbar title is set only when the layout contains this toolbar.
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);

                // Set the title
                if (Flavor.isShippingApp())
                {
                    getSupportActionBar().setTitle(getString(R.string.order_preview_shipping_screen_title));
                }
                else
                {
                    getSupportActionBar().setTitle(getString(R.string.order_preview_screen_title));
                }

                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // The built-in title is hidden after being set, so the inflated custom view below
                // is what actually shows on the action bar.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            getSupportActionBar().setDisplayShowCustomEnabled(true);
            final TextView tv = (TextView) getLayoutInflater().inflate(R.layout.view_toolbartitle_pictarinefont, null);
            tv.setText("Cart");
            getSupportActionBar().setCustomView(tv);

            appBarCart = (CartView) findViewById(R.id.cart_toolbar);
            renderCart();

            mApplyCouponButton = (Button) findViewById(R.id.apply_coupon);
            mApplyCouponButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showApplyCouponDialog();
                }
            });

            // Passes this screen to CouponManager as the listener, so any coupon callbacks it
            // triggers land in the methods below.
            CouponManager.reapplyCouponIfAny(this);
        }

        if (!Config.isKodak())
        {
            Stores.initStores();
        }
    }

    private void setUpRecyclerView()
    {
        mRecyclerView = (RecyclerView) findViewById(R.id.order_preview_recycler);
        mRecyclerView.setHasFixedSize(true);

        // Column count is screen width divided by the minimum card width, with a floor of 2. With
        // a 400 px minimum, a 1080 px screen gives 2 columns and a 1440 px screen gives 3. A 600
        // px screen would give 1 and is raised to 2.
        final int cartGridWidth = (int) this.getResources().getDimension(R.dimen.cart_grid_min_width);
        int columns = SizeManager.getScreenSize().x / cartGridWidth;
        if (columns < 2)
        {
            columns = 2;
        }
        mLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new CartAdapter(this, Cart.getPrintOrderMulti(), this, columns);
        mRecyclerView.setAdapter(mAdapter);

        // scroll to new items
        final int pos = mAdapter.getItemCount() - nbFromIntent;
        if (pos > 0)
        {
            // 24 dp converted to pixels with the system display density, e.g. 72 px at density 3.
            final int margin = (int) (24 * Resources.getSystem().getDisplayMetrics().density);
            mLayoutManager.scrollToPositionWithOffset(pos, margin);
        }
    }

    void goToNextActivity()
    {
        Flavor.startActivityAfterOrderPreview(this);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(String str)
    {
        if ("refresh_selection".equals(str))
        {
            // The toolbar summary is updated first, then the screen closes once the last selection
            // is removed.
            renderCart();
            if (Cart.getNbSelected() <= 0)
            {
                finish();
            }
        }
        else if ("refresh_crop".equals(str))
        {
            // Crop changes only redraw the cards; the count and price summary are not re-rendered.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showApplyCouponDialog()
    {
        // Connectivity is checked only before opening the dialog; the coupon request itself is
        // left to CouponManager.
        if (NetworkManager.isInternetAvailable())
        {
            DialogManager.showApplyCouponDialog(this, new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog ignored, DialogAction which)
                {
                    if (which == DialogAction.POSITIVE)
                    {
                        applyCouponRequested(ignored);
                    }
                }
            });
        }
        else
        {
            ToastManager.toast("There's no internet connection. Please try again later.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.menu_help);
        // The help item doubles as a label. It is blanked and disabled in the shipping flavor or
        // when a coupon is held. Otherwise, if the order has a discount, it shows text like "20%
        // off", built from the value stored under "discount_percent" and not from the order's own
        // percentage. When none of these apply, the item keeps its normal title and stays enabled.
        if (Flavor.isShippingApp() && item != null)
        {
            item.setTitle("");
            item.setEnabled(false);
        }
        else if (CouponManager.hasCoupon() && item != null)
        {
            item.setTitle("");
            item.setEnabled(false);
        }
        else if (Cart.getPrintOrderMulti().getDiscountPercentage() > 0 && item != null)
        {
            item.setTitle(SharedPreferencesManager.getIntProperty("discount_percent") + "% off");
            item.setEnabled(false);
        }

        return true;
    }

    private void applyCouponRequested(MaterialDialog ignored)
    {
        // The cast throws unless the dialog's custom view is an EditText.
        EditText inputEt = (EditText) ignored.getCustomView();
        // The code is sent as typed, without trimming, with this screen as the listener for the
        // result.
        CouponManager.applyCoupon(inputEt.getText().toString(), this);
    }

    @Override
    protected void onUserResume(boolean firstTime)
    {
        super.onUserResume(firstTime);
        // Runs on every resume: an emptied cart closes the screen, and otherwise only the first
        // resume forces a grid redraw. The order-preview analytics event is sent in both cases,
        // even right after finish() has been called.
        if (Cart.getNbSelected() <= 0)
        {
            finish();
        }
        else if (firstTime)
        {
            mAdapter.notifyDataSetChanged();
        }
        Analytics.trackUserOrderPreview();
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    protected void renderCart()
    {
        if (appBarCart != null)
        {
            // Skipped until afterViews has bound the toolbar cart view; the price is shown only
            // when an order exists, formatted for the order's country.
            appBarCart.setPrintsCount(Cart.getTotalPrintsCount() + "");
            final PrintOrderMulti order = Cart.getPrintOrderMulti();
            if (order != null)
            {
                appBarCart.setPrice(ToolString.getCurrencyPrice(order.getCountry(), order.getTotal()));
            }
        }
    }

    /**
     * Ceiling on the order total, checked in onBottomBarClicked and quoted in the limit message.
     */
    private static final int MAX_TOTAL_PRICE = 999;

    public void onBottomBarClicked()
    {
        final PrintOrderMulti printOrder = Cart.getPrintOrderMulti();
        if (printOrder == null)
        {
            finish();
        }
        else
        {
            // Blocked only when the computed total is over 999 and there is either no discounted
            // total or one that is also over 999. A total of 1200 with a discounted total of 950
            // proceeds; 1200 with no discount shows the limit message. The whole check is skipped
            // when Config.isKodak() is true.
            if (!Config.isKodak() && printOrder.computeTotal() > MAX_TOTAL_PRICE && (printOrder.getDiscountedTotal() == null || printOrder.getDiscountedTotal() > MAX_TOTAL_PRICE))
            {
                DialogManager.showMessage(activity, getResources().getString(R.string.order_preview_amount_limit_reached) + ToolString.getCurrencyPrice(printOrder.getCountry(), (double) MAX_TOTAL_PRICE));
            }
            else
            {
                goToNextActivity();
            }
        }
    }

    @Override
    public void requestOpenCropActivity(View cardView, PrintItem printItem)
    {
        // Cards open the crop screen only while the order is new; otherwise the tap does nothing.
        if (Cart.getPrintOrderMulti().isNew())
        {

            int[] location = new int[2];
            cardView.getLocationOnScreen(location);
            final int initialCardViewLeft = location[0];
            final int initialCardViewTop = location[1];

            // card area without the thumbnail margins
            final ImageView thumbImage = (ImageView) cardView.findViewById(R.id.thumb_img);
            final FrameLayout.LayoutParams thumbImageParams = (FrameLayout.LayoutParams) thumbImage.getLayoutParams();
            // The image area is the card size minus the thumbnail margins, and its screen origin
            // is the card position shifted by the left and top margins. A card at (100, 400) sized
            // 300x500 with 8 px margins gives a 284x484 area starting at (108, 408).
            final int cardViewHeight = cardView.getHeight() - (thumbImageParams.topMargin + thumbImageParams.bottomMargin);
            final int cardViewWidth = cardView.getWidth() - (thumbImageParams.rightMargin + thumbImageParams.leftMargin);
            final int cardImageLeftOnScreen = thumbImageParams.leftMargin + initialCardViewLeft;
            final int cardImageTopOnScreen = initialCardViewTop + thumbImageParams.topMargin;

            // The array is reused: it now holds the thumbnail's own screen position, which is
            // passed as location alongside the card-derived values.
            thumbImage.getLocationOnScreen(location);

            int orientation = getResources().getConfiguration().orientation;
            PreviewCropActivity.startActivity(this, printItem.getPhoto(), location, thumbImage, cardViewWidth, cardViewHeight, cardImageTopOnScreen, cardImageLeftOnScreen,
                    orientation, true, true, 0, printItem.getProductId());
            // Zero for both resources turns off the default window animation for this switch.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void itemUndoDeleted(int position)
    {
        // Scrolls the grid to the card restored at this position so it is back in view.
        mRecyclerView.scrollToPosition(position);
    }

    @Override
    public void onCouponCheckStarted()
    {
        // Stored so the valid and invalid callbacks can dismiss it.
        mLoadingDialog = DialogManager.showLoadingDialog(this, "Applying coupon...", false);
    }

    @Override
    public void onCouponValid(int discountPercent)
    {
        if (mLoadingDialog != null)
        {
            mLoadingDialog.dismiss();
        }
        DialogManager.showCouponValidDialog(this, discountPercent);
        // Persisted under "discount_percent", the same key onCreateOptionsMenu reads for its
        // discount label.
        SharedPreferencesManager.setIntProperty("discount_percent", discountPercent);
        mApplyCouponButton.setText(discountPercent + "% off");
        // The disabled button prevents applying another coupon from this screen.
        mApplyCouponButton.setEnabled(false);
    }

    @Override
    public void onCouponInvalid(int tries, String couponId, String errorMessage)
    {
        if (mLoadingDialog != null)
        {
            mLoadingDialog.dismiss();
        }
        // On tries one and two the user can retry through the same input dialog, whose positive
        // button runs applyCouponRequested again. From the third try on, a final dialog with the
        // given error message is shown instead.
        if (tries < 3)
        {
            DialogManager.showCouponInvalidDialog(this, new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog ignored, DialogAction which)
                {
                    if (which == DialogAction.POSITIVE)
                    {
                        DialogManager.showApplyCouponDialog(CartActivity.this, new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(MaterialDialog ignored, DialogAction which)
                            {
                                if (which == DialogAction.POSITIVE)
                                {
                                    applyCouponRequested(ignored);
                                }
                            }
                        });
                    }
                }
            });
        }
        else
        {
            DialogManager.showFinalCouponInvalidDialog(this, errorMessage);
        }
    }
}
