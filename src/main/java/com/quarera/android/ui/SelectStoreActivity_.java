/*
 * Starts and sets up the store-selection screen on top of SelectStoreActivity. Callers build the
 * launch intent with IntentBuilder_ and can attach a poster bitmap. onCreate copies that extra
 * into posterBitmap before the base onCreate runs, and setIntent repeats the copy for later
 * intents. Every setContentView variant tells the view-changed notifier, so listeners registered
 * for this instance can bind views. setLoading and setAutoComplete are queued onto the main
 * looper, while load, fetchAutoComplete and createBitmap run the base method on
 * BackgroundExecutor, so none of these five runs the base code on the calling thread.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.common.datamodel.Location;

import java.util.List;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Opening the activity goes through IntentBuilder_, and creation injects the poster bitmap extra
 * before the base class runs. Selected calls are re-routed: UI updates are posted to the main
 * looper, and loads are handed to BackgroundExecutor.
 */
public final class SelectStoreActivity_
    extends com.quarera.android.ui.SelectStoreActivity
    implements org.androidannotations.api.view.HasViews
{

    /**
     * Per-instance notifier that onCreate makes current only while init_ and the base onCreate
     * run, so listeners registered during that time attach to this activity and not to another
     * instance.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final static String POSTER_BITMAP_EXTRA = "posterBitmap";
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread whichever
     * thread calls setLoading or setAutoComplete.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is kept and put back after super.onCreate, so this activity's
        // notifier is current only during its own creation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, so posterBitmap is already set for any code
        // the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the layout is attached lets listeners look up views that now exist; each
        // setContentView overload does the same.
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
     * Entry point for launching: for example, intent(ctx).posterBitmap(bmp).startForResult(code)
     * produces an intent whose extra onCreate reads back.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below ECLAIR, where the system does not call onBackPressed itself, the first back
        // press (repeat count 0) is mapped to onBackPressed; the key event still goes to super
        // afterwards.
        if ((org.androidannotations.api.SdkVersionHelper.getSdkInt() < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // getExtras gives null for an intent that carries no extras, and in that case nothing is
        // injected.
        if (extras_!= null) {
            // The field is replaced only when the key is present, so an intent without the extra
            // leaves any earlier bitmap in place.
            if (extras_.containsKey(POSTER_BITMAP_EXTRA)) {
                posterBitmap = ((Bitmap) extras_.getParcelable("posterBitmap"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // super stores newIntent first, so getIntent inside injectExtras_ already returns the new
        // intent and posterBitmap follows it.
        injectExtras_();
    }

    @Override
    public void setLoading(final boolean loading) {
        // Posting defers the base call even when the caller is already on the main thread, so it
        // runs after the current message instead of immediately.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SelectStoreActivity_.super.setLoading(loading);
            }

        }
        );
    }

    @Override
    public void setAutoComplete(final List<Location> result, final boolean animate) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SelectStoreActivity_.super.setAutoComplete(result, animate);
            }

        }
        );
    }

    @Override
    public void load(final double bornLatitude, final double bornLongitude) {
        // The base load runs off the main thread, and any throwable is handed to the default
        // uncaught exception handler so it is not lost inside the executor.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SelectStoreActivity_.super.load(bornLatitude, bornLongitude);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void fetchAutoComplete(final boolean animate) {
        // Same background pattern as load, so the caller never waits for the auto-complete fetch.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SelectStoreActivity_.super.fetchAutoComplete(animate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void createBitmap(final LayerDrawable layerDrawable) {
        // Bitmap creation from the layered drawable also runs in the background; the base method
        // receives the same drawable reference the caller passed.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SelectStoreActivity_.super.createBitmap(layerDrawable);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Collects extras and options for the launch intent; the constructor that was used decides, in
     * startForResult, what starts the activity.
     */
    public static class IntentBuilder_
        extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, com.quarera.android.ui.SelectStoreActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the intent's context, so the fragment must be
            // attached when the builder is created.
            super(fragment.getActivity(), com.quarera.android.ui.SelectStoreActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), com.quarera.android.ui.SelectStoreActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // The order is support fragment, then framework fragment, then an Activity context; a
            // plain non-Activity context only starts the activity, and requestCode is then
            // ignored.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    // The overload that takes an options bundle needs JELLY_BEAN or later; on
                    // older versions lastOptions is dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        // ActivityCompat passes the options bundle through on versions that
                        // support it.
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

        /**
         * Stores the bitmap under the same key injectExtras_ reads, and returns this builder for
         * chaining.
         */
        public IntentBuilder_ posterBitmap(Bitmap posterBitmap) {
            return super.extra("posterBitmap", posterBitmap);
        }

    }

}
