/*
 * Wraps PreferencesAdvancedActivity so that every setContentView variant tells an
 * OnViewChangedNotifier once the content is in place, moves render onto the main looper, and
 * offers intent builders that start this subclass. During onCreate its own notifier is the current
 * one, so anything registered by init_ or by the base onCreate is tied to this activity. The
 * builder chooses how to start the screen from whichever of a support fragment, a platform
 * fragment or a context it was made with.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that runs render on the main thread, since the cache clearing calls it from a
 * background executor. Start it through intent(...) so this class, not the base, is launched.
 */
public final class PreferencesAdvancedActivity_
    extends PreferencesAdvancedActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper when the activity is constructed, so whatever is posted through it
     * runs on the UI thread, whichever thread posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is installed only for the duration of onCreate, and the
        // previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so listeners it registers are in place before the base class
        // sets its content view.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Registers nothing here, so notifyViewChanged has no listener of this activity to call.
     */
    private void init_(Bundle savedInstanceState) {
    }

    /**
     * HasViews needs a plain findViewById; from API 26 the framework one is generic.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notification follows the super call, so listeners find the new view tree through
        // findViewById.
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

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    void render() {
        // Posted to the main looper, because preference summaries must be set from the UI thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches the base render; calling render() here would
                // post again and again.
                PreferencesAdvancedActivity_.super.render();
            }


        });
    }

    public static class IntentBuilder_
        extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PreferencesAdvancedActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity is read once, here, so the fragment must already be attached for the
            // intent to get its context.
            super(fragment.getActivity(), PreferencesAdvancedActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PreferencesAdvancedActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // Order of preference: the support fragment, then the platform fragment, then an
            // Activity context; a plain context cannot get a result back, so the activity is only
            // started and requestCode goes unused.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // lastOptions is passed only from JELLY_BEAN on, the level that added the
                        // Bundle overload of this call.
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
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
