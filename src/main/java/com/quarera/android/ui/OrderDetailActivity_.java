/*
 * Extends OrderDetailActivity to bind its views and intent extras and to run some of its
 * overridden calls on a set thread. In onCreate it makes its own notifier current, registers
 * itself, copies extras into the inherited fields and calls afterInject, all before super.onCreate
 * runs. Each later setContentView call fires onViewChanged, which looks up every view field and
 * then calls afterViews. computeTotal and renderSelectedStore are always posted to the main
 * thread, setPrintOrderMulti is posted only when called from another thread, and updateOrderStatus
 * runs through BackgroundExecutor; IntentBuilder_ builds and starts the launching intent.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quarera.android.widget.ProgressDisk;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintStore;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderDetailActivity_
    extends OrderDetailActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * injectExtras_ and IntentBuilder_ write these key values as literals rather than using the
     * constants, so a changed key must be changed in all three places.
     */
    public static final String FRESHLY_CREATED_ORDER_EXTRA = "freshlyCreatedOrder";
    public static final String PRINT_ORDER_MULTI_ID_EXTRA = "printOrderMultiId";
    public static final String SHOW_NOT_COLLECTED_DIALOG_EXTRA = "showNotCollectedDialog";
    /**
     * Owned by this instance; the setContentView overrides use it to fire onViewChanged once the
     * content view is in place.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current first lets the static register call in init_ attach to it;
        // the previous notifier is put back once super.onCreate has returned.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the extras are set and afterInject has run before the
        // parent's onCreate and any setContentView call made there.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Order matters: register for view callbacks, read extras, then call afterInject, which can
     * rely on the extra fields.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifies only after super has inflated the layout, so findViewById in onViewChanged can
        // find the new views.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Static entry points that return a builder tied to a Context, a platform Fragment or a
     * support Fragment.
     */
    public static OrderDetailActivity_.IntentBuilder_ intent(Context context) {
        return new OrderDetailActivity_.IntentBuilder_(context);
    }

    public static OrderDetailActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new OrderDetailActivity_.IntentBuilder_(fragment);
    }

    public static OrderDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
        return new OrderDetailActivity_.IntentBuilder_(fragmentSupport);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK 5 a first back key press, with repeat count 0, is sent to onBackPressed; the
        // event is still passed to super in every case.
        if ((SdkVersionHelper.getSdkInt() <(5))&&(keyCode == KeyEvent.KEYCODE_BACK)) {
            if (event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null, and a view of a different type
        // throws ClassCastException here.
        mProgressDisk = ((ProgressDisk) hasViews.findViewById(R.id.progress_disk));
        mPrintsCount = ((TextView) hasViews.findViewById(R.id.status_prints_count));
        mStatusText = ((TextView) hasViews.findViewById(R.id.status_text));
        mStoreCity = ((TextView) hasViews.findViewById(R.id.status_store_city));
        mShippingPrice = ((TextView) hasViews.findViewById(R.id.shipping_price));
        mStoreAddress = ((TextView) hasViews.findViewById(R.id.status_store_address));
        mCrossPromoSection = ((View) hasViews.findViewById(R.id.linearlayout_orderdetail_crosspromo));
        mUserEmail = ((TextView) hasViews.findViewById(R.id.email_text));
        mSubTotalPrice = ((TextView) hasViews.findViewById(R.id.sub_total_price));
        mCouponRow = ((TableRow) hasViews.findViewById(R.id.reduction_row));
        mTableLayout = ((TableLayout) hasViews.findViewById(R.id.table_container));
        mStoreName = ((TextView) hasViews.findViewById(R.id.status_store_name));
        mStoreInfoContainer = ((View) hasViews.findViewById(R.id.store_selected_container));
        mEstimatedTime = ((TextView) hasViews.findViewById(R.id.status_estimated_time));
        mMethodInfoTitle = ((TextView) hasViews.findViewById(R.id.method_info_title));
        mCouponPrice = ((TextView) hasViews.findViewById(R.id.coupon_price));
        mHeaderSeparator = ((View) hasViews.findViewById(R.id.header_separator));
        mFindStore = ((Button) hasViews.findViewById(R.id.status_find_store));
        mShippingName = ((TextView) hasViews.findViewById(R.id.shipping_info_name));
        mTaxesLabel = ((TextView) hasViews.findViewById(R.id.taxes_label));
        mDetailLayout = ((View) hasViews.findViewById(R.id.detail_layout));
        mTotalPrice = ((TextView) hasViews.findViewById(R.id.total_price));
        // Both fields refer to the same TableLayout instance.
        mTableContainer = mTableLayout;
        mScrollDownAnimatedView = ((View) hasViews.findViewById(R.id.scroll_down_animated_layout));
        mStatusLine = ((TextView) hasViews.findViewById(R.id.status_line));
        mShippingCityPostcode = ((TextView) hasViews.findViewById(R.id.shipping_info_city_postcode));
        mViewDetails = ((Button) hasViews.findViewById(R.id.status_view_details));
        mCallStore = ((Button) hasViews.findViewById(R.id.status_call_store));
        mShippingInfoContainer = ((View) hasViews.findViewById(R.id.shipping_info_container));
        mShippingRow = ((TableRow) hasViews.findViewById(R.id.shipping_row));
        mOrderTotal = ((TextView) hasViews.findViewById(R.id.status_order_total));
        mShippingStreet = ((TextView) hasViews.findViewById(R.id.shipping_info_street));
        mReorderButton = ((Button) hasViews.findViewById(R.id.reorder_button));
        // Called only after every view field above is assigned.
        afterViews();
    }

    private void injectExtras_() {
        // Each key is read only if it is present, so a missing key leaves the field with its
        // current value; a Boolean extra stored as null becomes null.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("showNotCollectedDialog")) {
                showNotCollectedDialog = ((Boolean) extras_.getSerializable("showNotCollectedDialog"));
            }
            if (extras_.containsKey("printOrderMultiId")) {
                printOrderMultiId = extras_.getString("printOrderMultiId");
            }
            if (extras_.containsKey("freshlyCreatedOrder")) {
                freshlyCreatedOrder = ((Boolean) extras_.getSerializable("freshlyCreatedOrder"));
            }
        }
    }

    /**
     * Re-reads extras from the new intent; fields whose keys are missing from it keep the values
     * they already had.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void computeTotal() {
        // Posted even when the caller is already on the main thread, so super.computeTotal runs
        // later, after the current message finishes, not before this returns.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                OrderDetailActivity_.super.computeTotal();
            }

        }
        );
    }

    @Override
    public void setPrintOrderMulti(final PrintOrderMulti printOrderMulti) {
        // On the main thread the parent method runs at once and has finished on return; from any
        // other thread it is queued and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.setPrintOrderMulti(printOrderMulti);
        } else {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    OrderDetailActivity_.super.setPrintOrderMulti(printOrderMulti);
                }

            }
            );
        }
    }

    @Override
    public void renderSelectedStore(final PrintStore store) {
        // Always queued on the main looper, so the store is rendered after this call returns.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                OrderDetailActivity_.super.renderSelectedStore(store);
            }

        }
        );
    }

    @Override
    public void updateOrderStatus() {
        // Runs the parent update off the main thread; any Throwable it throws is passed to the
        // default uncaught exception handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    OrderDetailActivity_.super.updateOrderStatus();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Fills an Intent aimed at OrderDetailActivity_ and chooses how to start it, based on what it
     * was built from.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<OrderDetailActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, by the matching constructor; both stay null when
         * built from a Context.
         */
        private android.app.Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, OrderDetailActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's host activity becomes the builder's context, so the fragment must be
            // attached when the builder is made.
            super(fragment.getActivity(), OrderDetailActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), OrderDetailActivity_.class);
            this.fragmentSupport = fragmentSupport;
        }

        @Override
        public void startForResult(int requestCode) {
            // Order of preference: support fragment, then platform fragment, then an Activity
            // context; any other context falls back to startActivity, which drops requestCode, so
            // no result comes back. lastOptions is passed to the platform fragment and to
            // startActivity only on SDK 16 and up.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= 16) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }

        /**
         * The three setters below store their argument under the same keys that injectExtras_
         * reads and return the builder for chaining.
         */
        public OrderDetailActivity_.IntentBuilder_ showNotCollectedDialog(Boolean showNotCollectedDialog) {
            return super.extra("showNotCollectedDialog", showNotCollectedDialog);
        }

        public OrderDetailActivity_.IntentBuilder_ printOrderMultiId(String printOrderMultiId) {
            return super.extra("printOrderMultiId", printOrderMultiId);
        }

        public OrderDetailActivity_.IntentBuilder_ freshlyCreatedOrder(Boolean freshlyCreatedOrder) {
            return super.extra("freshlyCreatedOrder", freshlyCreatedOrder);
        }

    }

}
