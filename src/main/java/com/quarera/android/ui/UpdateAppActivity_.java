/*
 * Extends UpdateAppActivity and wires it up at runtime through the AndroidAnnotations API. During
 * onCreate it installs its own OnViewChangedNotifier and registers itself as a listener, so each
 * setContentView overload leads to onViewChanged, which binds the go_to_market button to
 * onUpdateClick. The static intent methods return an IntentBuilder_ aimed at this class from a
 * Context, a platform Fragment or a support Fragment, and startForResult sends the launch through
 * whichever of these the builder was made from.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.cardprint.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UpdateAppActivity_ extends UpdateAppActivity
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

  /**
   * One notifier per instance. Each setContentView overload calls notifyViewChanged on it after
   * the content is set, so views are looked up only once they exist.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The value returned by replaceNotifier is put back after super.onCreate, limiting the swap to this
    // call.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  private void init_(Bundle savedInstanceState) {
    // Registers with whichever notifier is installed at that moment, which onCreate has just set
    // to onViewChangedNotifier_. That is why init_ runs before super.onCreate.
    OnViewChangedNotifier.registerOnViewChangedListener((org.androidannotations.api.view.OnViewChangedListener) this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifies only after super has set the content, so findViewById in onViewChanged can see the
    // new views.
    this.onViewChangedNotifier_.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    this.onViewChangedNotifier_.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    this.onViewChangedNotifier_.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
  }

  public static UpdateAppActivity_.IntentBuilder_ intent(Context context) {
    return new UpdateAppActivity_.IntentBuilder_(context);
  }

  public static UpdateAppActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new UpdateAppActivity_.IntentBuilder_(fragment);
  }

  public static UpdateAppActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new UpdateAppActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Calls onBackPressed only for the first BACK key-down (repeat count 0) when SdkVersionHelper.getSdkInt()
    // is below 5. The event still goes to super.
    if ((org.androidannotations.api.SdkVersionHelper.getSdkInt() < 5)
        && (keyCode == KeyEvent.KEYCODE_BACK)
        && (event.getRepeatCount() == 0)) {
      onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
    // A layout without go_to_market gets no click binding, and both layouts that getLayoutId can
    // choose are searched the same way.
    View view_go_to_market = hasViews.findViewById(R.id.go_to_market);
    if (view_go_to_market!= null) {
      view_go_to_market.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          UpdateAppActivity_.this.onUpdateClick(view);
        }
      });
    }
  }

  public static class IntentBuilder_
      extends org.androidannotations.api.builder.ActivityIntentBuilder<UpdateAppActivity_.IntentBuilder_> {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, UpdateAppActivity_.class);
    }

    /**
     * Uses the fragment's activity as the context but keeps the fragment, so a launch for result
     * made here reports back to that fragment.
     */
    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), UpdateAppActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), UpdateAppActivity_.class);
      fragmentSupport_ = fragment;
    }

    /**
     * The order of choice is the support fragment, then the platform fragment, then an Activity
     * context. Any other context starts the activity without a request code, so no result comes
     * back.
     */
    @Override
    public void startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          // Passing lastOptions needs API 16 (JELLY_BEAN), and older versions drop the options.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fragment_.startActivityForResult(intent, requestCode, lastOptions);
          } else {
            fragment_.startActivityForResult(intent, requestCode);
          }
        } else {
          if (context instanceof Activity) {
            android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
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
