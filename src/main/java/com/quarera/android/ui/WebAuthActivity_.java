/*
 * Subclass of WebAuthActivity that fills the parent's view fields and its app extra, and reroutes
 * a set of the parent's methods. During onCreate, injectExtras_ reads the app extra and
 * afterInject runs before super.onCreate. Each setContentView then triggers onViewChanged, which
 * looks up the views, attaches the click handler and calls afterViews. Some UI methods are posted
 * to a main-thread Handler, some of them after a fixed delay, while doDataCallback,
 * loadAuthorizationUrl and loadEmails run on BackgroundExecutor. IntentBuilder_ builds the
 * launching intent and picks the starting component.
 */
package com.quarera.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarera.cardprint.R;
import com.quarera.common.enums.APP;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebAuthActivity_ extends WebAuthActivity implements HasViews, OnViewChangedListener {
	/**
	 * This notifier belongs to this activity. It is installed as the current one only while
	 * onCreate runs, so that the registration in init_ attaches to it.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Bound to the main Looper, so every post and postDelayed below runs the parent method on the
	 * UI thread, whichever thread made the call.
	 */
	private Handler handler_ = new Handler(Looper.getMainLooper());
	/**
	 * Key of the APP value in the intent extras. IntentBuilder_.app writes it and injectExtras_
	 * reads it.
	 */
	public static final String APP_EXTRA = "extra_app";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The previous notifier is saved and restored after super.onCreate, so any setContentView
		// call made inside onCreate reaches this activity's listener and no other.
		OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier_);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectExtras_();
		// Runs after app has been read from the extras but before any view field is assigned.
		afterInject();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every content change re-binds the view fields and runs afterViews again.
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
	 * The chosen overload decides which component startForResult uses to launch the activity.
	 */
	public static WebAuthActivity_.IntentBuilder_ intent(Context context) {
		return new WebAuthActivity_.IntentBuilder_(context);
	}

	public static WebAuthActivity_.IntentBuilder_ intent(Fragment fragment) {
		return new WebAuthActivity_.IntentBuilder_(fragment);
	}

	public static WebAuthActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
		return new WebAuthActivity_.IntentBuilder_(fragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On SDK levels below 5, a first press of the back key also calls onBackPressed. The event
		// is passed to super in all cases.
		if ((((SdkVersionHelper.getSdkInt()) < (5))) &&
				(keyCode == (KeyEvent.KEYCODE_BACK)) &&
				(event.getRepeatCount() == (0))) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// findViewById returns null for an id that is missing from the layout. Of these fields,
		// only next is checked before use.
		show_webview = ((TextView) hasViews.findViewById(R.id.show_webview));
		progressDescription = ((TextView) hasViews.findViewById(R.id.progress_description));
		progressBar = ((ProgressBar) hasViews.findViewById(R.id.progress_bar));
		loginContainer = hasViews.findViewById(R.id.login_container);
		login = ((EditText) hasViews.findViewById(R.id.login));
		password = ((EditText) hasViews.findViewById(R.id.password));
		progressContainer = hasViews.findViewById(R.id.progress_container);
		progressText = ((TextView) hasViews.findViewById(R.id.progress_text));
		description = ((TextView) hasViews.findViewById(R.id.description));
		webViewContainer = ((LinearLayout) hasViews.findViewById(R.id.web_view_container));
		next = ((TextView) hasViews.findViewById(R.id.next));
		if (next != null) {
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WebAuthActivity_.this.onNextClick(view);
				}
			});
		}
		// afterViews is called only after every field above has been assigned.
		afterViews();
	}

	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		if (extras_!= null) {
			// The field changes only when the key is present, so an intent without the key keeps
			// the earlier value.
			if (extras_.containsKey(APP_EXTRA)) {
				app = ((APP) extras_.getSerializable(APP_EXTRA));
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		// Re-reading the extras makes app follow the newly set intent.
		super.setIntent(newIntent);
		injectExtras_();
	}

	@Override
	public void renderTitle() {
		// Even a call made on the main thread is deferred to a later pass of the loop, so the
		// title is not yet rendered when this method returns.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.renderTitle();
			}
		});
	}

	@Override
	public void hideSlowNetworkDialog() {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.hideSlowNetworkDialog();
			}
		});
	}

	@Override
	public void printCurrentPageToFile(final String type) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.printCurrentPageToFile(type);
			}
		});
	}

	@Override
	public void renderProgressDescription() {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.renderProgressDescription();
			}
		});
	}

	@Override
	public void setEmailField(final String email) {
		// The parent call runs 1000 ms later. The email is captured in a final variable for the
		// delayed runnable.
		handler_.postDelayed(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.setEmailField(email);
			}
		}, 1000);
	}

	@Override
	public void setState(final WebAuthActivity.STATE state) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.setState(state);
			}
		});
	}

	@Override
	public void onFail(final WebAuthActivity.ERROR error) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.onFail(error);
			}
		});
	}

	@Override
	public void updateProgress() {
		// Each call schedules its own update 100 ms later, so repeated calls produce repeated
		// updates.
		handler_.postDelayed(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.updateProgress();
			}
		}, 100);
	}

	@Override
	public void showAnomalyDialog(final WebAuthActivity.ERROR error) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.showAnomalyDialog(error);
			}
		});
	}

	@Override
	public void clearCache() {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.clearCache();
			}
		});
	}

	@Override
	public void checkState() {
		// The parent check runs 1000 ms after each call.
		handler_.postDelayed(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.checkState();
			}
		}, 1000);
	}

	@Override
	public void loadUrl(final String url) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.loadUrl(url);
			}
		});
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		// The parent setup runs 300 ms later, so any call that depends on it must come after that
		// delay.
		handler_.postDelayed(new Runnable() {
			@Override
			public void run() {
				WebAuthActivity_.super.initWebView();
			}
		}, 300);
	}

	@Override
	public void doDataCallback(final String url) {
		// Runs off the main thread. Any Throwable is handed to the default uncaught-exception
		// handler instead of being dropped inside the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					WebAuthActivity_.super.doDataCallback(url);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void loadAuthorizationUrl() {
		// Same background routing and error handling as doDataCallback.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					WebAuthActivity_.super.loadAuthorizationUrl();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void loadEmails() {
		// Same background routing and error handling as doDataCallback.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					WebAuthActivity_.super.loadEmails();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public static class IntentBuilder_
			extends ActivityIntentBuilder<WebAuthActivity_.IntentBuilder_> {
		/**
		 * At most one of these two is set, depending on which constructor was used. With neither
		 * set, the context launches the activity.
		 */
		private Fragment fragment_;
		private android.support.v4.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, WebAuthActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), WebAuthActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(android.support.v4.app.Fragment fragment) {
			super(fragment.getActivity(), WebAuthActivity_.class);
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
		 * Stores app under APP_EXTRA and returns the builder so calls can be chained.
		 */
		public WebAuthActivity_.IntentBuilder_ app(APP app) {
			return super.extra(APP_EXTRA, app);
		}

	}

}
