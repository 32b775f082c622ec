/*
 * Extends CardCreationActivity so that its view fields are bound after every setContentView, and
 * provides builders that start it. onCreate makes this activity's notifier current and registers
 * the activity as its listener. It then runs the parent onCreate and restores the earlier
 * notifier. Each setContentView variant notifies, which calls onViewChanged; that method looks up
 * every view by id and then calls afterViews. IntentBuilder_ keeps a context, platform fragment or
 * support fragment and starts the activity from it.
 */
package com.quarera.android.card.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quarera.cardprint.R;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CardCreationActivity_ extends CardCreationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * One notifier per activity instance; after init_ it holds this activity as its only listener.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is current while onCreate runs, so the listener registered in
        // init_ lands on it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run before super.onCreate, so the listener is registered before any
        // setContentView that the parent onCreate may make.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier stops listeners created later from registering on this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout comes from getLayoutId, set by AbstractActivity on the first resume. Each
        // setContentView variant then binds the view fields and runs afterViews.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Binds the same way as the layout-id variant, so the given view must contain every id
        // that onViewChanged looks up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each factory returns a builder for this subclass; callers finish it with start or
     * startForResult.
     */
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
        // Below Eclair the back key is routed to onBackPressed here, once per press.
        if (((SdkVersionHelper.getSdkInt()< Build.VERSION_CODES.ECLAIR)&&(keyCode == KeyEvent.KEYCODE_BACK))&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        // The key event still reaches the parent whether or not onBackPressed ran.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id absent from the current layout, so any field here
        // can be null. Each cast throws ClassCastException if the id names a view of another type.
        mCardShadow = hasViews.findViewById(R.id.card_shadow);
        mTipsPhoto = hasViews.findViewById(R.id.tips_photo);
        mToolbar = ((Toolbar) hasViews.findViewById(R.id.toolbar));
        mImageContainer = ((FrameLayout) hasViews.findViewById(R.id.image_container));
        mTextContainer = ((FrameLayout) hasViews.findViewById(R.id.text_container));
        mPagerContainer = ((RelativeLayout) hasViews.findViewById(R.id.pager_container));
        mFlakeContainer = ((LinearLayout) hasViews.findViewById(R.id.flake_container));
        mRecyclerView = ((RecyclerView) hasViews.findViewById(R.id.recycler_view));
        appBarLayout = ((AppBarLayout) hasViews.findViewById(R.id.app_bar_layout));
        // Runs last, so afterViews can rely on every field above being bound.
        afterViews();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CardCreationActivity_.IntentBuilder_>
    {

        /**
         * The constructor used sets at most one of the two fragment fields; both stay null for a
         * plain Context.
         */
        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, CardCreationActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), CardCreationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            // Like the platform-fragment constructor, this needs the support fragment to be
            // attached, or getActivity gives null.
            super(fragment.getActivity(), CardCreationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // The result goes to the most specific caller: support fragment first, then platform
            // fragment, then activity. A plain context cannot receive one.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // A platform fragment accepts launch options only from Jelly Bean on.
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        // ActivityCompat passes lastOptions on where the platform supports them.
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            // Below Jelly Bean, lastOptions is dropped, as it is on the
                            // platform-fragment path.
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }

    }

}
