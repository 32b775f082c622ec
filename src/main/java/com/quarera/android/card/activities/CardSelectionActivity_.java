/*
 * Extends CardSelectionActivity to bind its view fields and to offer a builder for the intent that
 * starts it. onCreate makes its own notifier current while init_ registers this activity as a
 * listener, then restores the previous one. Each setContentView override fires that notifier after
 * inflation, so onViewChanged looks up the pager, tabs and toolbar and then calls afterViews. The
 * static intent methods return an IntentBuilder_ that remembers whether a context, a platform
 * fragment or a support fragment created it, and startForResult picks the matching launch call.
 */
package com.quarera.android.card.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.cardprint.R;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CardSelectionActivity_
    extends CardSelectionActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance alone; every setContentView override below fires it once the content
     * view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ attaches to whichever notifier is current, so this one must be
        // swapped in first; restoring the previous one afterwards keeps later registrations off
        // this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the notifier is restored. The override below then calls onViewChanged, so the
        // view fields are filled and afterViews runs before onCreate returns.
        setContentView(R.layout.activity_card_selection);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying only after super has inflated the layout lets findViewById in onViewChanged
        // find the views.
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

    public static CardSelectionActivity_.IntentBuilder_ intent(Context context) {
        return new CardSelectionActivity_.IntentBuilder_(context);
    }

    public static CardSelectionActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CardSelectionActivity_.IntentBuilder_(fragment);
    }

    public static CardSelectionActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
        return new CardSelectionActivity_.IntentBuilder_(fragmentSupport);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only on SDK levels before ECLAIR, and only for the first, non-repeated BACK press, is
        // onBackPressed called by hand. The event is still passed to super either way.
        if ((SdkVersionHelper.getSdkInt() < Build.VERSION_CODES.ECLAIR)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout's view with that id has that type; an id absent from the
        // layout leaves its field null.
        mMenuContent = ((ViewPager) hasViews.findViewById(R.id.menuContent));
        mMenuTabs = ((TabLayout) hasViews.findViewById(R.id.menuTabs));
        toolbar = ((Toolbar) hasViews.findViewById(R.id.toolbar));
        // Called last, so afterViews can rely on all three fields having been assigned.
        afterViews();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CardSelectionActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, CardSelectionActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CardSelectionActivity_.class);
            // Kept so that startForResult sends the result to this fragment rather than to its
            // activity.
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CardSelectionActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // Tried in order: support fragment, platform fragment, Activity context, then any
            // other context. In the last branch requestCode is dropped because a plain
            // startActivity is used.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The overload that takes an options bundle needs JELLY_BEAN or later; on
                    // older devices lastOptions is left out.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
