/*
 * Wraps the checkout screen so that its views are bound, some of its methods run on the right
 * thread, and the screen can be launched through a fluent intent builder. During onCreate this
 * class becomes the current view-change listener, so any later setContentView call makes
 * onViewChanged look up every view field and the submit bar's click handler, and only then run
 * afterViews. The rendering and dialog methods are always posted to the main looper. postOrder
 * runs on a background executor, while startOrdering runs on the main thread, inline if already
 * there. IntentBuilder_ chooses how to start the activity for a result from whichever context or
 * fragment built it.
 */
package com.quarera.android.card.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.quarera.android.card.view.SelectCardQuantityView;
import com.quarera.cardprint.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CardCheckoutActivity_ extends CardCheckoutActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Local notifier that holds this activity as listener; every setContentView overload fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier as the current one so that the registration in init_
        // lands on it, then restores the previous notifier afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration happens before super.onCreate so that a content view set there already
        // triggers onViewChanged.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying here binds the view fields right after the layout exists, whichever of the
        // three overloads the subclass uses.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On SDK levels below ECLAIR, a first (non-repeated) back key press is routed to
        // onBackPressed; the event still reaches super.onKeyDown either way.
        if (((SdkVersionHelper.getSdkInt()< Build.VERSION_CODES.ECLAIR)&&(keyCode == KeyEvent.KEYCODE_BACK))&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the layout lacks that id, and the field is then left null.
        storeSelectedPickup = ((TextView) hasViews.findViewById(R.id.store_selected_pickup));
        storeSelectedCity = ((TextView) hasViews.findViewById(R.id.store_selected_city));
        phoneBox = ((EditText) hasViews.findViewById(R.id.phone));
        mDiscountLabel = ((TextView) hasViews.findViewById(R.id.textview_cardcheckout_discountlabel));
        storeSelectedContainer = hasViews.findViewById(R.id.store_selected_container);
        mOverlayView = hasViews.findViewById(R.id.overlay);
        orderTosBox = ((CheckBox) hasViews.findViewById(R.id.order_tos_checkbox));
        toolbar = ((Toolbar) hasViews.findViewById(R.id.toolbar));
        orderTos = ((TextView) hasViews.findViewById(R.id.order_tos));
        lastNameBox = ((EditText) hasViews.findViewById(R.id.last_name));
        firstNameBox = ((EditText) hasViews.findViewById(R.id.first_name));
        imageContainer = ((RelativeLayout) hasViews.findViewById(R.id.viewPagerContainer));
        mSelectQuantityView = ((SelectCardQuantityView) hasViews.findViewById(R.id.select_quantity_view));
        emailBox = ((EditText) hasViews.findViewById(R.id.email));
        scrollContainer = ((LinearLayout) hasViews.findViewById(R.id.scrollContainer));
        margin = hasViews.findViewById(R.id.margin);
        storeName = ((TextView) hasViews.findViewById(R.id.store_name));
        mScrollView = ((ObservableScrollView) hasViews.findViewById(R.id.scroll));
        storeSelectedAddress = ((TextView) hasViews.findViewById(R.id.store_selected_address));
        {
            View view = hasViews.findViewById(R.id.bottom_bar_view);
            // The submit click handler is attached only when the bottom bar exists in the inflated
            // layout.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CardCheckoutActivity_.this.onSubmitOrderClicked(view);
                    }

                }
                );
            }
        }
        // Runs last, so afterViews can rely on every field above being assigned.
        afterViews();
    }

    @Override
    public void renderUserInfo() {
        // Always posted, even when called on the main thread, so the real rendering happens on a
        // later message loop pass and not before this method returns.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CardCheckoutActivity_.super.renderUserInfo();
            }

        }
        );
    }

    @Override
    public void renderSelectedStore() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CardCheckoutActivity_.super.renderSelectedStore();
            }

        }
        );
    }

    @Override
    public void startOrdering() {
        // Unlike the other UI methods, this one runs synchronously when the caller is already on
        // the main thread and is posted only from other threads.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.startOrdering();
        } else {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    CardCheckoutActivity_.super.startOrdering();
                }

            }
            );
        }
    }

    @Override
    public void showTosDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CardCheckoutActivity_.super.showTosDialog();
            }

        }
        );
    }

    @Override
    public void postOrder() {
        // The superclass order submission runs off the UI thread with an empty id and serial and
        // zero delay, so this call returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CardCheckoutActivity_.super.postOrder();
                } catch (Throwable e) {
                    // Any throwable from the order call is handed to the default uncaught
                    // exception handler with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CardCheckoutActivity_ .IntentBuilder_>
    {

        /**
         * At most one of the two fragment fields is set, by the matching constructor, and it
         * decides where results are delivered.
         */
        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, CardCheckoutActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity is the launch context, and the fragment is kept so
            // startForResult can return the result to it.
            super(fragment.getActivity(), CardCheckoutActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CardCheckoutActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // Priority is support fragment, then platform fragment, then an Activity context; a
            // plain Context falls back to startActivity, which delivers no result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The options bundle is passed only on JELLY_BEAN and later; older platforms
                    // get the overload without options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }

    }

}
