/*
 * Subclass, wired through AndroidAnnotations, that injects the albumFullAppId extra, binds the
 * grid view and calls the parent's hooks in a fixed order. onCreate installs this instance's
 * notifier, runs init_ before super.onCreate, then restores the previous notifier. init_ registers
 * the listener, injects the extras and calls afterInject. Every setContentView then notifies the
 * listener, whose onViewChanged binds R.id.gridview and runs afterViews. As a result, afterInject
 * sees the extras but no views, while afterViews sees both. IntentBuilder_ builds launch intents
 * that carry the extra and chooses how to start them for a result.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.cardprint.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhotosAlbumActivity_
        extends PhotosAlbumActivity
        implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one so that the registration in init_ lands
        // on it; the old one is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        // Any content view set during super.onCreate triggers onViewChanged, by which time
        // afterInject has already run.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((org.androidannotations.api.view.OnViewChangedListener) this);
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Listeners are notified only after the layout is in place, so their findViewById calls
        // can succeed.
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
        // When SdkVersionHelper.getSdkInt() is below 5, a first back press also calls onBackPressed(); the
        // super call still runs.
        if ((org.androidannotations.api.SdkVersionHelper.getSdkInt() < 5)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        photosAlbumGridView = ((SwipeRefreshRecyclerView) hasViews.findViewById(R.id.gridview));
        // afterViews runs right after the grid is bound, since it sets that grid up and starts
        // loading.
        afterViews();
    }

    private void injectExtras_() {
        // Missing extras or a missing key leave albumFullAppId unchanged, which is null on first
        // creation.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("albumFullAppId")) {
                albumFullAppId = extras_.getString("albumFullAppId");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras from the new intent; afterInject is not run again, so album keeps
        // the value loaded at creation.
        injectExtras_();
    }

    /**
     * The same key is used by injectExtras_ and by the builder's albumFullAppId method.
     */
    public static final String ALBUM_FULL_APP_ID_EXTRA = "albumFullAppId";

    public static class IntentBuilder_ extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PhotosAlbumActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PhotosAlbumActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PhotosAlbumActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // The support fragment is tried first, then the platform fragment (launch options only
            // on API 16+), then an Activity context through ActivityCompat. Any other context uses
            // plain startActivity, so no result comes back.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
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

        public IntentBuilder_ albumFullAppId(String albumFullAppId) {
            // Stores the id under the key that injectExtras_ reads.
            return super.extra("albumFullAppId", albumFullAppId);
        }
    }
}
