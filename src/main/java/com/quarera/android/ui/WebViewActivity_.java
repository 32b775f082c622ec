/*
 * Subclass of WebViewActivity that copies the title and url extras into the parent's fields, then
 * runs afterViews each time content is set. onCreate installs this activity's notifier, reads the
 * extras and registers the listener before super.onCreate. After that, setContentView triggers
 * onViewChanged. IntentBuilder_ writes both extras and picks how the activity is launched.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebViewActivity_ extends WebViewActivity implements HasViews, OnViewChangedListener {
	/**
	 * Keys read by injectExtras_ and written by IntentBuilder_.title and IntentBuilder_.url.
	 */
	public static final String TITLE_EXTRA = "extra_title";
	public static final String URL_EXTRA = "extra_url";
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The previous notifier is saved and restored after super.onCreate, so a setContentView
		// call inside onCreate reaches this listener only.
		OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier_);
	}

	private void init_(Bundle savedInstanceState) {
		// The extras are read before any view callback, so title and url are already set when
		// afterViews runs.
		injectExtras_();
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every setContentView overload notifies, so each content change runs afterViews again.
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

	public static WebViewActivity_.IntentBuilder_ intent(Context context) {
		return new WebViewActivity_.IntentBuilder_(context);
	}

	public static WebViewActivity_.IntentBuilder_ intent(Fragment fragment) {
		return new WebViewActivity_.IntentBuilder_(fragment);
	}

	public static WebViewActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
		return new WebViewActivity_.IntentBuilder_(fragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On SDK levels below 5, a first press of the back key calls onBackPressed. The event
		// still goes to super.
		if ((((SdkVersionHelper.getSdkInt()) < (5))) &&
				(keyCode == (KeyEvent.KEYCODE_BACK)) &&
				(event.getRepeatCount() == (0))) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		if (extras_!= null) {
			// A field is overwritten only when its key is present. A missing key leaves the field
			// as it was, null at first.
			if (extras_.containsKey(TITLE_EXTRA)) {
				title = extras_.getString(TITLE_EXTRA);
			}
			if (extras_.containsKey(URL_EXTRA)) {
				url = extras_.getString(URL_EXTRA);
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		// Re-reading keeps title and url in step with the newly set intent.
		super.setIntent(newIntent);
		injectExtras_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// No view fields need binding here, so the callback only starts afterViews.
		afterViews();
	}

	public static class IntentBuilder_
			extends ActivityIntentBuilder<WebViewActivity_.IntentBuilder_> {
		/**
		 * At most one of these is set, depending on the constructor. With neither set, the context
		 * launches the activity.
		 */
		private Fragment fragment_;
		private android.support.v4.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, WebViewActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), WebViewActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(android.support.v4.app.Fragment fragment) {
			super(fragment.getActivity(), WebViewActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public void startForResult(int requestCode) {
			if (fragmentSupport_!= null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (fragment_!= null) {
					if (Build.VERSION.SDK_INT >= 16) {
						fragment_.startActivityForResult(intent, requestCode, lastOptions);
					} else {
						fragment_.startActivityForResult(intent, requestCode);
					}
				} else {
					if (context instanceof Activity) {
						ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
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
		 * Each setter stores its value under its key and returns the builder for chaining.
		 */
		public WebViewActivity_.IntentBuilder_ title(String title) {
			return super.extra(TITLE_EXTRA, title);
		}

		public WebViewActivity_.IntentBuilder_ url(String url) {
			return super.extra(URL_EXTRA, url);
		}

	}

}
