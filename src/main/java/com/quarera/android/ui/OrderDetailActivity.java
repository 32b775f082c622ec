/*
 * Shows one print order: its status with a progress disk, the price breakdown, the pick-up store
 * or shipping address, and a horizontal preview list. afterInject finds the order by id in the
 * Orders cache, and closes the screen if it is absent; otherwise it registers for EventBus events
 * and creates the Handler. afterViews then renders everything and must run after afterInject,
 * because it reads printOrderMulti and the status-step methods use mHandler. Later, EventBus
 * events swap in a newer copy of the order and re-render its status, and a repeating Handler task
 * moves the disk during printing.
 */
package com.quarera.android.ui;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.service.UploadGaeService;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.CrossPromoManager;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.NetworkManager;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.QuareraNotificationManager;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.ReorderManager;
import com.quarera.android.tools.Stores;
import com.quarera.android.tools.Utils;
import com.quarera.android.widget.ProgressDisk;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.datamodel.ShippingInfo;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderDetailActivity extends AbstractActivity {

    private static final Logger LOG = LoggerFactory.getLogger(OrderDetailActivity.class);

    /**
     * Step codes shared by both flows. Pick-up uses 1 to 5 and shipping uses 10 and 11; failures
     * are negative. renderSelectedStore relies on this ordering when it compares a step with
     * STATUS_READY.
     */
    private static final int STATUS_FAILED_PERM = -2;
    private static final int STATUS_FAILED_TEMP = -1;
    private static final int STATUS_PROCESSING = 1;
    private static final int STATUS_PROCESSING_PARTNER = 2;
    private static final int STATUS_PRINTING = 3;
    private static final int STATUS_READY = 4;
    private static final int STATUS_PICKED_UP = 5;
    private static final int STATUS_READY_FOR_SHIPPING = 10;
    private static final int STATUS_SHIPPED = 11;

    /**
     * Id used by afterInject to pick the matching order out of Orders.getOrders().
     */
    String printOrderMultiId;

    Boolean freshlyCreatedOrder;

    /**
     * When true, afterViews opens the contact-us dialog; null counts as false.
     */
    Boolean showNotCollectedDialog;

    Button mFindStore;

    Button mCallStore;

    Button mViewDetails;

    Button mReorderButton;

    View mHeaderSeparator;

    TextView mStatusLine;

    TextView mStatusText;

    TextView mEstimatedTime;

    ProgressDisk mProgressDisk;

    TextView mPrintsCount;

    TextView mOrderTotal;

    View mDetailLayout;

    View mScrollDownAnimatedView;

    View mCrossPromoSection;

    View mShippingInfoContainer;

    View mStoreInfoContainer;

    TextView mSubTotalPrice;

    TextView mCouponPrice;

    TextView mShippingPrice;

    TextView mTotalPrice;

    TextView mUserEmail;

    TextView mShippingName;

    TextView mShippingStreet;

    TextView mShippingCityPostcode;

    TableRow mShippingRow;

    TableRow mCouponRow;

    TextView mTaxesLabel;

    TextView mMethodInfoTitle;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Step computed once in afterViews. onEventMainThread re-renders without storing a new value
     * here, so renderSelectedStore keeps using this initial step.
     */
    private int mStatusStep;

    PrintOrderMulti printOrderMulti;

    /**
     * Stays 0 until the first layout pass measures mDetailLayout, so a slide triggered before then
     * moves by 0 pixels.
     */
    private int mDetailLayoutHeight;
    private static final int ANIM_DURATION = 300;
    private Handler mHandler;
    TextView mStoreName;
    TextView mStoreAddress;
    TextView mStoreCity;

    TableLayout mTableLayout;

    TableLayout mTableContainer;


    /**
     * Read once when the activity is constructed; it selects between the shipping flow and the
     * store pick-up flow for every later rendering step.
     */
    private boolean isShipping = Flavor.isShippingApp();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_orderdetail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the window background drawable so the layout's own background is the only one
        // drawn.
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Linear search of the cached orders; it skips null entries and stops at the first id match.
     */
    void afterInject() {
        for(PrintOrderMulti printOrderMulti: Orders.getOrders()) {
            if(printOrderMulti != null && printOrderMulti.getId().equals(printOrderMultiId)) {
                this.printOrderMulti = printOrderMulti;
                break;
            }
        }

        // With no matching order nothing else is set up, including the EventBus registration and
        // mHandler.
        if(this.printOrderMulti == null) {
            finish();
        } else {
            Analytics.trackOrderDetailOrderStatus(printOrderMulti.getStatus().toString());
            // Registration is paired with the unregister call in onDestroy; it delivers both
            // onEventMainThread overloads.
            de.greenrobot.event.EventBus.getDefault().register(this);
            mHandler = new Handler();
        }
    }

    /**
     * Replaces the default action bar title with an inflated custom title view.
     */
    private void setUpActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);


        View v = getLayoutInflater().inflate(R.layout.view_toolbartitle_pictarinefont, null);
        TextView title = (TextView) v.findViewById(R.id.text);
        title.setText(getString(R.string.order_detail_screen_title));
        getSupportActionBar().setCustomView(v);

    }

    void afterViews() {
        setUpActionBar();
        // Starts at 0; the status-step method called next sets the real progress value.
        mProgressDisk.setProgress(0);
        // The step methods also set the disk, and for pick-up they may start or stop the printing
        // timer, so this call has side effects beyond its return value.
        mStatusStep = isShipping? getShippingStatusStep() : getPickUpStoreStatusStep();

        Utils.Callback<PrintStore> printStoreCallback = new Utils.Callback<PrintStore>() {
            @Override
            public void onResult(PrintStore result) {
                // A null store leaves the store panel with its layout defaults and without click
                // listeners.
                if(result != null) {
                    renderSelectedStore(result);
                }
            }
        };

        Stores.getStore(printOrderMulti.getStoreId(), printStoreCallback);
        int numberOfPrints = Flavor.getTotalPrintsCount(printOrderMulti);
        // Chooses the singular string only when numberOfPrints is not above 1, so 0 and 1 both use
        // it and 2 uses the plural.
        mPrintsCount.setText(getResources().getString(numberOfPrints > 1 ? R.string.order_contact_prints_argument : R.string.order_contact_print_argument, numberOfPrints));

        // This uses the same rule as computeTotal. For example, a discounted total of 8 plus a
        // shipping cost of 3 shows 11 in the shipping app and 8 otherwise.
        Double discountedTotal = printOrderMulti.getDiscountedTotal();
        if(discountedTotal != null) {
            discountedTotal = isShipping ?
                    discountedTotal + printOrderMulti.getShippingCost()
                    : discountedTotal;
            mOrderTotal.setText(ToolString.getCurrencyPrice(printOrderMulti.getCountry(), discountedTotal));
        } else {
            double printsTotal = Flavor.getOrderTotal(printOrderMulti);
            printsTotal = isShipping ? printsTotal + printOrderMulti.getShippingCost() : printsTotal;
            mOrderTotal.setText(ToolString.getCurrencyPrice(printOrderMulti.getCountry(), printsTotal));
        }

        //Change texts / review texts for shipping app
        if(isShipping) {
            renderShippingStatusDescription(mStatusStep);
            //User email
            mUserEmail.setVisibility(View.VISIBLE);
            // append keeps the view's existing text in front of the email.
            mUserEmail.append(printOrderMulti.getEmail());

            //Replace Pricing
            mCouponRow.setVisibility(View.GONE);
            mTaxesLabel.setVisibility(View.GONE);
            mShippingRow.setVisibility(View.VISIBLE);
            mShippingPrice.setText(ToolString.getCurrencyPrice(printOrderMulti.getCountry(), printOrderMulti.getShippingCost()));

            //Replace title shipping panel
            //TODO translate
            mMethodInfoTitle.setText("Shipping info");
            mShippingInfoContainer.setVisibility(View.VISIBLE);
            mStoreInfoContainer.setVisibility(View.GONE);

            //Replace address info
            ShippingInfo shippingInfo = printOrderMulti.getShippingInfo();
            // First and last name joined with one space; the city and zip code below use the same
            // pattern.
            mShippingName.setText(printOrderMulti.getFirstName() + " " + printOrderMulti.getLastName());
            mShippingStreet.setText(shippingInfo.getAddress());
            mShippingCityPostcode.setText(shippingInfo.getCity() + " " + shippingInfo.getZipCode());

        } else {
            renderPickUpStoreStatusDescription(mStatusStep);
        }

        mViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Current visibility decides the direction. The separator is hidden while
                // expanding and shown again only when the slide-out animation ends.
                if(mDetailLayout.getVisibility() != View.VISIBLE) {
                    Analytics.trackButtonTapped("orderdetail_view_details");
                    slideInLayout(mDetailLayout, mDetailLayoutHeight);
                    mHeaderSeparator.setVisibility(View.INVISIBLE);
                    mViewDetails.setText(R.string.order_status_view_detail_title);
                } else {
                    Analytics.trackButtonTapped("orderdetail_hide_details");
                    slideOutLayout(mDetailLayout, mDetailLayoutHeight);
                    mViewDetails.setText(R.string.order_contact_view_detail_title);
                }
            }
        });

        // Must run before the detail layout is first drawn so its full height, including the
        // product rows added by computeReceiptPrices, can be measured.
        setUpDetailLayoutGlobalLayout();

        setUpRecyclerView();

        // Boolean.TRUE only; a null extra is treated as false.
        if(showNotCollectedDialog != null && showNotCollectedDialog) {
            DialogManager.showContactUsDialog(this, false);
        }

        if (Flavor.isReorderAllowed()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout when reordering is
            // not possible.
            mReorderButton.setVisibility(ReorderManager.canReorder(printOrderMulti)? View.VISIBLE : View.INVISIBLE);
            mReorderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackReorderPrints("orderdetail_order_preview");
                    ReorderManager.reorder(OrderDetailActivity.this, printOrderMulti, true);
                }
            });
        }
        mCrossPromoSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackButtonTapped("CrossPromo_OrderDetail");
                CrossPromoManager.launchCrossPromoLink(OrderDetailActivity.this, CrossPromoManager.ORDER_DETAIL_CARD_PRINT);
            }
        });

    }

    /**
     * The listener runs on the first global layout, while mDetailLayout is still visible. It
     * records the height and then removeGlobalLayout hides the view, so the height is known before
     * the first slide-in.
     */
    private void setUpDetailLayoutGlobalLayout() {
        mDetailLayoutHeight = 0;
        mDetailLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mDetailLayoutHeight = mDetailLayout.getHeight();
                // Removing the listener makes the height capture happen once; later layouts would
                // report 0 after the view becomes GONE.
                removeGlobalLayout(mDetailLayout,this);
            }
        });
        computeReceiptPrices();
    }

    private void setUpRecyclerView() {
        mRecyclerView = (RecyclerView) this.findViewById(R.id.preview_recycler_view);
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        mRecyclerView.setHasFixedSize(true);

        // Horizontal list of order previews fed from printOrderMulti.
        mLayoutManager = new PreCachingLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new OrderDetailPreviewAdapter(printOrderMulti);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void computeReceiptPrices() {

        // Product rows go right after the separator. If no separator is found, indexOfChild
        // returns -1 and rows start at index 0.
        int index = mTableContainer.indexOfChild(mTableContainer.findViewById(R.id.order_detail_item_separator)) + 1;

        // One row per product available for the order's country, including products with quantity
        // 0.
        for (PrintProduct printProduct : PrintProduct.getAll(printOrderMulti.getCountry(), "ANDROID", Quarera.getAppPackageName())) {
            View view = View.inflate(getBaseContext(), R.layout.item_orderproductdetail, null);

            int quantity = printOrderMulti.getTotalProductPrintsCount(printProduct);
            // For example, 3 prints at a price of 0.5 gives a row total of 1.5.
            double productTotal = quantity * printProduct.getPrice();

            ((TextView) view.findViewById(R.id.print_size_title)).setText(printProduct.getDisplaySize());
            ((TextView) view.findViewById(R.id.quantity)).setText(String.valueOf(quantity));
            ((TextView) view.findViewById(R.id.total_price)).setText(ToolString.getCurrencyPrice(printOrderMulti.getCountry(), productTotal));

            // Incrementing the index keeps rows in the same order as the product list.
            mTableContainer.addView(view, index++);
        }

        computeTotal();
    }

    /**
     * Fills the receipt rows. The subtotal is the undiscounted order total, the coupon line is the
     * difference to the discounted total, and the total adds shipping in the shipping app.
     */
    void computeTotal() {
        double baseTotal = Flavor.getOrderTotal(printOrderMulti);
        String sign = "-";
        // Default coupon text when no discount applies: a minus sign followed by a zero price.
        String discount = sign + ToolString.getCurrencyPrice(printOrderMulti.getCountry(), 0);

        mSubTotalPrice.setText(ToolString.getCurrencyPrice(printOrderMulti.getCountry(), baseTotal));

        Double total = baseTotal;

        if (printOrderMulti.getDiscountedTotal() != null) {
            total = printOrderMulti.getDiscountedTotal();
            // For example, a base total of 10 with a discounted total of 8 shows the coupon as
            // minus 2 and the total as 8.
            discount = sign + ToolString.getCurrencyPrice(printOrderMulti.getCountry(), baseTotal - total);
        }

        mCouponPrice.setText(discount);

        // Shipping cost is added only in the shipping app. With the example above and a shipping
        // cost of 3 the total becomes 11.
        total = isShipping ? total + printOrderMulti.getShippingCost() : total;
        mTotalPrice.setText(ToolString.getCurrencyPrice(printOrderMulti.getCountry(), total));

    }

    /**
     * Handles the listener removal method renamed in Jelly Bean, then also hides the view. That
     * hiding is what collapses the detail layout after its height has been measured.
     */
    private void removeGlobalLayout(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
        v.setVisibility(View.GONE);
    }

    /**
     * Grows the layout from its top edge while the view below starts slideHeight pixels higher and
     * slides down to its resting place, so both move together.
     */
    private void slideInLayout(View layout, int slideHeight) {
        layout.setVisibility(View.VISIBLE);
        layout.setPivotY(0);
        layout.setScaleY(0);
        layout.animate().setDuration(ANIM_DURATION).scaleY(1f).start();

        mScrollDownAnimatedView.setTranslationY(-slideHeight);
        mScrollDownAnimatedView.animate().setDuration(ANIM_DURATION).translationY(0).start();
    }

    /**
     * Reverse of slideInLayout. The layout shrinks toward its top while the view below rises by
     * slideHeight.
     */
    private void slideOutLayout(final View viewToSlideOut, int slideHeight) {
        viewToSlideOut.animate().setDuration(ANIM_DURATION).scaleY(0).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once GONE, the layout no longer takes space, so the translated view is reset to
                // 0 to avoid shifting it up twice.
                viewToSlideOut.setVisibility(View.GONE);

                mScrollDownAnimatedView.setTranslationY(0);
                // The animator object belongs to the view and is reused, so the listener is
                // cleared here; otherwise a later slide-in would hide the layout again when it
                // ends.
                viewToSlideOut.animate().setListener(null);
                mHeaderSeparator.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationCancel(Animator animator) {}
            @Override public void onAnimationRepeat(Animator animator) {}
        }).start();

        mScrollDownAnimatedView.animate().setDuration(ANIM_DURATION).translationY(-slideHeight).start();
    }

    public PrintOrderMulti getPrintOrderMulti() {
        return printOrderMulti;
    }

    /**
     * Fills the store panel and wires the call and map buttons. The store is captured by both
     * click listeners.
     */
    void renderSelectedStore(PrintStore store) {

        mStoreName.setText(store.getName());
        // capitalizeFully lowercases and then capitalizes each word, so MAIN STREET becomes Main
        // Street.
        mStoreAddress.setText(WordUtils.capitalizeFully(store.getAddress()));
        mStoreCity.setText(WordUtils.capitalizeFully(store.getCity()) + " " + store.getZipCode());

        // Estimated time shows only for steps below STATUS_READY, which includes both failure
        // codes. Shipping steps 10 and 11 hide it.
        if (mStatusStep < STATUS_READY) {
            mEstimatedTime.setText(PrintStore.formatDisplayDate(printOrderMulti.getPromiseTimeDisplayDate(), printOrderMulti.getCountry()));
        } else {
            mEstimatedTime.setVisibility(View.GONE);
        }
        // On devices without telephony the call button is hidden and an analytics event records
        // that.
        if (NetworkManager.isTelephonyEnabled(this)) {
            mCallStore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Analytics.trackButtonTapped("CallStore");
                    String encodedPhoneNumber = store.getPhone();
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", encodedPhoneNumber, null));
                    startActivity(intent);
                }
            });
        } else {
            mCallStore.setVisibility(View.INVISIBLE);
            Analytics.trackButtonTapped("CallButtonNotVisible");
        }
        mFindStore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Analytics.trackButtonTapped("FindStore");
                // Map query with the coordinates and the address as a label in parentheses.
                String uri = "http://maps.google.com/maps?q=loc:" + store.getLatitude() + ","+ store.getLongitude()+" ("+ store.getAddress()+")";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);

            }
        });
    }

    /**
     * Fetches the current server copy of the order and stores it in the Orders cache; this method
     * does not re-render anything itself.
     */
    void updateOrderStatus() {
        try {
            if (printOrderMulti.getStatus().ordinal() >= ORDER_STATUS.persisted.ordinal()) {//order was sent
                // The request uses a one-element id list, and only a result of exactly one order
                // is accepted.
                List<PrintOrderMulti> orders = RPC.getRpcService().getOrders(Lists.newArrayList(new String[]{printOrderMulti.getId()}));
                if(orders != null && orders.size() == 1) {
                    // save it in orders
                    Orders.updateCachedOrder(orders.get(0));
                } else {
                    LOG.warn("no order found for : " + printOrderMulti);
                }

            }
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
    }

    @Override
    protected void onUserResume(boolean userInteractionRestored) {
        super.onUserResume(userInteractionRestored);
        // Refreshes the order each time the user returns to the screen.
        updateOrderStatus();
    }
    @Override
    protected void onRestart() {
        super.onRestart();

        // Clears the order status notification when the activity comes back from being stopped.
        QuareraNotificationManager.cancelOrderStatusNotification();
    }

    void setPrintOrderMulti(PrintOrderMulti printOrderMulti) {
        LOG.debug("updating " + this.printOrderMulti + " => " + printOrderMulti);
        this.printOrderMulti = printOrderMulti;
    }

    /**
     * Accepts only a different object with the same id as the current order, then recomputes the
     * step, disk and status text from the new copy. The current order must be non-null here.
     */
    public void onEventMainThread(PrintOrderMulti newPrintOrderMulti) {
        if(printOrderMulti != newPrintOrderMulti && printOrderMulti.getId().equals(newPrintOrderMulti.getId())) {
            setPrintOrderMulti(newPrintOrderMulti);
            if(isShipping) {
                renderShippingStatusDescription(getShippingStatusStep());
            } else {
                renderPickUpStoreStatusDescription(getPickUpStoreStatusStep());
            }
        }
    }

    /**
     * Reacts only to the two upload event strings. The disk shows 20 plus a tenth of the upload
     * progress; for example, 50 adds (int) 5.0 = 5, giving 25.
     */
    public void onEventMainThread(String notif) {
        if ("upload_processed".equals(notif) || "upload_progress".equals(notif)) {
            int progress = 20;

            double realProgression = UploadGaeService.getCurrentProgress(printOrderMulti);
            //From 20 to 30% we get the upload's progression
            progress += (int) (realProgression * 0.1);

            mProgressDisk.setProgress(progress);
        }
    }
    public void onRefresh() {
        updateOrderStatus();
    }

    /**
     * Maps the order status to a pick-up step and sets the disk. Unknown statuses fall to 20 with
     * STATUS_PROCESSING. The terminal statuses also cancel pending timer callbacks, so this needs
     * mHandler to exist.
     */
    private int getPickUpStoreStatusStep() {
        ORDER_STATUS orderStatus = printOrderMulti.getStatus();
        int result = STATUS_PROCESSING;
        switch (orderStatus) {
            case persisted:
                mProgressDisk.setProgress(39);
                break;
            // Both statuses share one step and the same 45 percent.
            case posted:
            case ready_for_shipping:
                result = STATUS_PROCESSING_PARTNER;
                mProgressDisk.setProgress(45);
                break;
            case received:
                result = STATUS_PROCESSING_PARTNER;
                mProgressDisk.setProgress(55);
                break;
            case downloaded:
                result = STATUS_PRINTING;
                mProgressDisk.setProgress(60);

                // Only the downloaded status starts the printing timer, which moves the disk on
                // from 60.
                startTimerProgress();
                break;
            case ready_for_pickup:
                mHandler.removeCallbacksAndMessages(null);
                result = STATUS_READY;
                mProgressDisk.setProgress(100);
                break;
            // paid and shipped are both shown as picked up.
            case paid:
            case shipped:
                mHandler.removeCallbacksAndMessages(null);
                result = STATUS_PICKED_UP;
                mProgressDisk.setProgress(100);
                break;
            case failed:
                mHandler.removeCallbacksAndMessages(null);
                result = STATUS_FAILED_TEMP;
                mProgressDisk.setProgress(0);
                break;
            case failed_permanently:
                mHandler.removeCallbacksAndMessages(null);
                result = STATUS_FAILED_PERM;
                mProgressDisk.setProgress(0);
                break;
            default:
                mProgressDisk.setProgress(20);
                break;
        }
        return result;
    }

    /**
     * Shipping variant of the status mapping. It never touches mHandler, so no printing timer runs
     * in this flow.
     */
    private int getShippingStatusStep() {
        ORDER_STATUS orderStatus = printOrderMulti.getStatus();
        int result = STATUS_PROCESSING;
        switch (orderStatus) {
            case persisted:
                mProgressDisk.setProgress(50);
                break;
            case ready_for_shipping:
                result = STATUS_READY_FOR_SHIPPING;
                mProgressDisk.setProgress(100);
                break;
            case shipped:
                result = STATUS_SHIPPED;
                mProgressDisk.setProgress(100);
                break;
            case failed:
                result = STATUS_FAILED_TEMP;
                mProgressDisk.setProgress(0);
                break;
            case failed_permanently:
                result = STATUS_FAILED_PERM;
                mProgressDisk.setProgress(0);
                break;
            default:
                mProgressDisk.setProgress(20);
                break;
        }
        return result;
    }

    /**
     * Sets the two status texts for a pick-up step. Steps not listed, such as shipping codes,
     * leave the current texts unchanged.
     */
    private void renderPickUpStoreStatusDescription(int status) {
        switch (status) {
            case STATUS_PROCESSING:
                mStatusLine.setText(R.string.status_processing_line);
                mStatusText.setText(R.string.status_processing_text);
                break;
            case STATUS_PROCESSING_PARTNER:
                mStatusLine.setText(R.string.status_processing_partner_line);
                mStatusText.setText(R.string.status_processing_partner_text);
                break;

            case STATUS_PRINTING:
                mStatusLine.setText(R.string.status_printing_line);
                mStatusText.setText(R.string.status_printing_text);
                break;
            case STATUS_READY:
                mStatusLine.setText(R.string.status_ready_line);
                mStatusText.setText(R.string.status_ready_text);
                break;
            case STATUS_PICKED_UP:
                mStatusLine.setText(R.string.status_pickedup_line);
                mStatusText.setText(R.string.status_pickedup_text);
                break;
            case STATUS_FAILED_PERM:
                mStatusLine.setText(R.string.status_failed_permanently_line);
                // A non-blank error message from the order replaces the generic permanent-failure
                // text.
                if (ToolString.isBlank(printOrderMulti.getErrorMessage())) {
                    mStatusText.setText(R.string.status_failed_permanently_text);
                } else {
                    mStatusText.setText(printOrderMulti.getErrorMessage());
                }
                break;

            case STATUS_FAILED_TEMP:
                mStatusLine.setText(R.string.status_failed_temp_line);
                mStatusText.setText(R.string.status_failed_temp_text);
                break;
            default:
                break;
        }
    }
    //Shipping StatusDescriptions
    private void renderShippingStatusDescription(int status) {
        switch (status) {
            case STATUS_PROCESSING:
                mStatusLine.setText(R.string.status_processing_for_shipping_line);
                mStatusText.setText(R.string.status_processing_for_shipping_text);
                break;
            case STATUS_READY_FOR_SHIPPING:
                mStatusLine.setText(R.string.status_ready_for_shipping_line);
                mStatusText.setText(R.string.status_ready_for_shipping_text);
                break;
            case STATUS_SHIPPED:
                mStatusLine.setText(R.string.status_shipped_line);
                mStatusText.setText(R.string.status_shipped_text);
                break;

            case STATUS_FAILED_PERM:
                mStatusLine.setText(R.string.status_failed_permanently_line);
                if (ToolString.isBlank(printOrderMulti.getErrorMessage())) {
                    mStatusText.setText(R.string.status_failed_permanently_text);
                } else {
                    mStatusText.setText(printOrderMulti.getErrorMessage());
                }
                break;

            case STATUS_FAILED_TEMP:
                mStatusLine.setText(R.string.status_failed_shipping_temp_line);
                mStatusText.setText(R.string.status_failed_shipping_temp_text);
                break;
            default:
                break;
        }
    }

    /**
     * If the promise time is still ahead, it clears pending callbacks and starts the progress
     * loop, using the time remaining now as the full duration. If the promise time has passed, it
     * shows 95.
     */
    private void startTimerProgress() {
        try {
            long currentDate = new Date().getTime();
            long promiseDate = printOrderMulti.getPromiseTimeDisplayDate().getTime();
            if (currentDate < promiseDate) {
                mHandler.removeCallbacksAndMessages(null);
                computePrintingProgress(promiseDate, promiseDate - currentDate);
            } else {
                mProgressDisk.setProgress(95);
            }
        } catch (NullPointerException e) {
            if (printOrderMulti != null) {
                com.crashlytics.android.Crashlytics.setString("orderID", printOrderMulti.getId());
            } else {
                com.crashlytics.android.Crashlytics.setString("orderID", "null");
            }
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }
    /**
     * Re-posts itself every 5 seconds. Progress is the fraction of durationInMillis elapsed,
     * scaled into 35 points above 60. For example, a duration of 100000 ms with 50000 ms left
     * gives 0.5, which becomes (int) 17.5 + 60 = 77.
     */
    public void computePrintingProgress(final long promiseDate, final long durationInMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long currentDate = new Date().getTime();
                long timeLeft = promiseDate - currentDate;
                double progression = ((double) (durationInMillis - timeLeft) / (double) durationInMillis);
                // printing step fills the disk from 60% up to 95%
                int progressPercent = (int) (progression * 35) + 60;
                // Elapsed time can pass the promise date, so the fraction can exceed 1. The loop
                // stops only once the value reaches 100, which needs a fraction of at least 40/35.
                if (progressPercent < 100) {
                    mProgressDisk.setProgress(progressPercent);
                    computePrintingProgress(promiseDate, durationInMillis);
                }
            }
        }, 5000);
    }

    @Override
    protected void onPause() {
        // Drops the pending progress task so it does not run while the activity is paused.
        mHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in afterInject.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


}
