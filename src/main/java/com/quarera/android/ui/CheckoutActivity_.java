/*
 * Extends CheckoutActivity to wire up its views, Intent extras and threading. During onCreate this
 * instance registers for content notifications, so every setContentView call rebinds the view
 * fields and the select-store click handler and then runs afterViews. The poster bitmap extra is
 * read at creation and again whenever setIntent replaces the Intent. Several parent UI methods are
 * re-posted to the main thread, and postOrder runs on a background executor. The nested
 * IntentBuilder_ builds and launches the Intent that opens this screen.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quarera.cardprint.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CheckoutActivity_
  extends CheckoutActivity
  implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

  /**
   * Key of the bitmap extra. Both injectExtras_ and IntentBuilder_.posterBitmap use the same
   * literal.
   */
  public final static String POSTER_BITMAP_EXTRA = "posterBitmap";
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
   * them.
   */
  private android.os.Handler handler_ = new android.os.Handler(android.os.Looper.getMainLooper());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This instance's notifier is made current only while init_ and super.onCreate run, so the
    // registration in init_ lands on it. The previous notifier is then restored.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    // Extras are injected before this call, so posterBitmap is already set by the time any
    // setContentView made here leads to afterViews.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener((org.androidannotations.api.view.OnViewChangedListener) this);
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each setContentView overload notifies only after the parent has set the content, so the
    // lookups in onViewChanged find the new views.
    onViewChangedNotifier_.notifyViewChanged(((org.androidannotations.api.view.HasViews) this));
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(((org.androidannotations.api.view.HasViews) this));
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(((org.androidannotations.api.view.HasViews) this));
  }

  /**
   * Each overload returns a builder for an Intent that targets this class.
   */
  public static CheckoutActivity_.IntentBuilder_ intent(Context context) {
    return new CheckoutActivity_.IntentBuilder_(context);
  }

  public static CheckoutActivity_.IntentBuilder_ intent(android.app.Fragment supportFragment) {
    return new CheckoutActivity_.IntentBuilder_(supportFragment);
  }

  public static CheckoutActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
    return new CheckoutActivity_.IntentBuilder_(fragment);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only when SdkVersionHelper.getSdkInt() is below 5 and the press is not a repeat is onBackPressed called
    // here. super.onKeyDown still runs afterwards.
    if (org.androidannotations.api.SdkVersionHelper.getSdkInt() < 5
        && (keyCode == KeyEvent.KEYCODE_BACK)
        && (event.getRepeatCount() == 0)) {
      onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
    // Every field is rebound by id from the current content. findViewById returns null where the
    // layout lacks an id, and the field is then null.
    lastNameBox = ((EditText) hasViews.findViewById(R.id.last_name));
    mRegularPriceAnimable = ((TextView) hasViews.findViewById(R.id.regular_price_title_animable));
    mBottomBar = ((TextView) hasViews.findViewById(R.id.bottom_bar_view));
    printsCount = ((TextView) hasViews.findViewById(R.id.prints_count));
    firstNameBox = ((EditText) hasViews.findViewById(R.id.first_name));
    orderTos = ((TextView) hasViews.findViewById(R.id.order_tos));
    storeSelectedAddress = ((TextView) hasViews.findViewById(R.id.store_selected_address));
    mScrollMainLayout = ((ScrollView) hasViews.findViewById(R.id.scrollview_main_layout));
    storeEmptyContainer = hasViews.findViewById(R.id.store_empty_container);
    mDiscountPrice = ((TextView) hasViews.findViewById(R.id.discount_price_title));
    storeSelectedPickup = ((TextView) hasViews.findViewById(R.id.store_selected_pickup));
    storeEditButton = hasViews.findViewById(R.id.edit_store_button);
    storeName = ((TextView) hasViews.findViewById(R.id.store_name));
    storeSelectedContainer = hasViews.findViewById(R.id.store_selected_container);
    emailBox = ((EditText) hasViews.findViewById(R.id.email));
    mDiscountLayout = hasViews.findViewById(R.id.discount_price_layout);
    storeSelectedCity = ((TextView) hasViews.findViewById(R.id.store_selected_city));
    mRegularPrice = ((TextView) hasViews.findViewById(R.id.regular_price_title));
    headerPictures = hasViews.findViewById(R.id.header_pictures);
    phoneBox = ((EditText) hasViews.findViewById(R.id.phone));
    orderTosBox = ((CheckBox) hasViews.findViewById(R.id.order_tos_checkbox));
    mDiscountPriceTag = ((TextView) hasViews.findViewById(R.id.discount_price_tag));
    {
      // The select-store handler is attached only when the layout contains that button.
      View view = hasViews.findViewById(R.id.select_store_button);
      if (view != null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            CheckoutActivity_.this.onSelectStoreClicked();
          }
        });
      }
    }
    // afterViews runs last, after every field above has been assigned.
    afterViews();
  }

  private void injectExtras_() {
    // getExtras returns null when the Intent carries no extras. posterBitmap then keeps its
    // previous value.
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("posterBitmap")) {
        posterBitmap = ((Bitmap) extras_.getParcelable("posterBitmap"));
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Reads the extras again so posterBitmap follows the replacement Intent.
    injectExtras_();
  }

  @Override
  public void shakePrice() {
    // Posting always defers the call to a later main-loop turn, even when the caller is already on
    // the main thread. This method returns before the parent's shakePrice runs. The other posted
    // methods below behave the same way.
    handler_.post(new Runnable() {


      @Override
      public void run() {
        CheckoutActivity_.super.shakePrice();
      }
    });
  }

  @Override
  public void renderStoreSection() {
    handler_.post(new Runnable() {


      @Override
      public void run() {
        CheckoutActivity_.super.renderStoreSection();
      }
    });
  }

  @Override
  public void showErrors(final int nbCouponError, final String couponErrorMessage, final String defaultErrorMessage) {
    handler_.post(new Runnable() {


      @Override
      public void run() {
        CheckoutActivity_.super.showErrors(nbCouponError, couponErrorMessage, defaultErrorMessage);
      }
    });
  }

  @Override
  public void animatePriceChange() {
    handler_.post(new Runnable() {


      @Override
      public void run() {
        CheckoutActivity_.super.animatePriceChange();
      }
    });
  }

  @Override
  public void renderUserInfo() {
    handler_.post(new Runnable() {


      @Override
      public void run() {
        CheckoutActivity_.super.renderUserInfo();
      }
    });
  }

  @Override
  public void showRegularPrice() {
    handler_.post(new Runnable() {


      @Override
      public void run() {
        CheckoutActivity_.super.showRegularPrice();
      }
    });
  }

  @Override
  public void startOrdering() {
    // Unlike the methods above, this one runs immediately when called on the main thread and posts
    // only from other threads.
    if ((Thread.currentThread() == Looper.getMainLooper().getThread())) {
      super.startOrdering();
    } else {
      handler_.post(new Runnable() {


        @Override
        public void run() {
          CheckoutActivity_.super.startOrdering();
        }
      });
    }
  }

  @Override
  public void showTosDialog() {
    handler_.post(new Runnable() {


      @Override
      public void run() {
        CheckoutActivity_.super.showTosDialog();
      }
    });
  }

  @Override
  public void postOrder() {
    // The parent's postOrder runs off the main thread.
    org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {


      @Override
      public void execute() {
        try {
          CheckoutActivity_.super.postOrder();
        } catch (Throwable e) {
          // A failure is handed to the default uncaught-exception handler, so it is reported like
          // a crash instead of being lost inside the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Holds the optional fragment that launches the screen, so results return to that fragment and
   * not only to its activity.
   */
  public static class IntentBuilder_
      extends org.androidannotations.api.builder.ActivityIntentBuilder<CheckoutActivity_.IntentBuilder_> {

    private android.app.Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, CheckoutActivity_.class);
    }

    public IntentBuilder_(android.app.Fragment fragment) {
      super(fragment.getActivity(), CheckoutActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), CheckoutActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public void startForResult(int requestCode) {
      // A support fragment takes precedence, then a platform fragment, then the context. Before
      // Jelly Bean the platform calls lack an options argument, so lastOptions is dropped. A
      // context that is not an Activity cannot receive results, so it starts the screen plainly
      // and requestCode is unused.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.JELLY_BEAN)) {
            fragment_.startActivityForResult(intent, requestCode, lastOptions);
          } else {
            fragment_.startActivityForResult(intent, requestCode);
          }
        } else {
          if (context instanceof Activity) {
            android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.JELLY_BEAN)) {
              context.startActivity(intent, lastOptions);
            } else {
              context.startActivity(intent);
            }
          }
        }
      }
    }

    /**
     * Stores the bitmap under the same key that injectExtras_ reads.
     */
    public CheckoutActivity_.IntentBuilder_ posterBitmap(Bitmap posterBitmap) {
      return ((CheckoutActivity_.IntentBuilder_) super.extra("posterBitmap", posterBitmap));
    }

  }

}
