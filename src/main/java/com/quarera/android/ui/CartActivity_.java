/*
 * Concrete cart screen class: it binds views and triggers setup once content is set, provides an
 * intent builder for launching, and keeps goToNextActivity on the main thread. During onCreate its
 * own OnViewChangedNotifier is swapped in, so this instance registers as a view-change listener.
 * Each setContentView then notifies it, and onViewChanged binds mBottomBar and calls afterViews.
 * As a result afterViews runs after every content change, with the bottom bar already assigned.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarera.cardprint.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CartActivity_ extends CartActivity
		implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new  OnViewChangedNotifier();

	/**
	 * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
	 * them.
	 */
	private Handler handler_ = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The value returned here is passed back to OnViewChangedNotifier.replaceNotifier after super.onCreate, so the swap covers
		// only init_ and super.onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		// Registration has to happen while this instance's notifier is installed, which is before
		// the swap back below.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		 OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier
				.registerOnViewChangedListener((org.androidannotations.api.view.OnViewChangedListener) this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The notification comes after super, so views from the new layout exist when
		// onViewChanged looks them up.
		onViewChangedNotifier_.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
	}

    /**
     * Starter for CartActivity
     */
    public static class IntentBuilder_ extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_> {

        /**
         * The constructor used sets at most one of these fields, and startForResult picks the
         * launcher based on them.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CartActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), CartActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CartActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // The launcher is chosen in order: a support fragment, then a framework fragment (with
            // options only from Jelly Bean on), then an activity context through ActivityCompat.
            // Any other context falls back to startActivity, where requestCode is not used.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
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

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static IntentBuilder_ intent(android.app.Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	public static IntentBuilder_ intent(
			android.support.v4.app.Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below 5 from SdkVersionHelper.getSdkInt(), a non-repeated BACK press calls onBackPressed() first. The event
		// still reaches super either way.
		if (org.androidannotations.api.SdkVersionHelper.getSdkInt() < 5) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        // Looked up from the content just set; afterViews needs this field assigned before it
        // runs.
        mBottomBar = (TextView) hasViews
                .findViewById(R.id.bottom_bar_view);
        afterViews();
    }

	@Override
	public void goToNextActivity() {
		// On the main thread the call runs at once; from any other thread it is posted to handler_
		// and runs later, so the caller does not wait.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.goToNextActivity();
		} else {
			handler_.post(new Runnable() {
				@Override
				public void run() {
					CartActivity_.super.goToNextActivity();
				}
			});
		}
	}

}
