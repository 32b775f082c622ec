/*
 * Subclass that wires CelebrationFragment at runtime. During onCreate it registers itself with an
 * AndroidAnnotations view notifier and copies the card list and celebration out of the arguments.
 * After onViewCreated the notifier calls onViewChanged, which looks up the RecyclerView and runs
 * calledAfterViewInjection. goToNextActivity is moved onto the main thread when needed, and
 * FragmentBuilder_ creates instances with their arguments already set.
 */
package com.quarera.android.card.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarera.android.card.model.card.Card;
import com.quarera.android.card.model.celebration.Celebration;
import com.quarera.cardprint.R;

import java.util.ArrayList;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CelebrationFragment_
    extends CelebrationFragment
    implements HasViews, OnViewChangedListener
{

    public final static String M_CELEBRATIONS_CARDS_ARG = "mCelebrationsCards";
    public final static String M_CELEBRATION_ARG = "mCelebration";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this fragment's notifier is installed as the current one, init_ registers the
        // fragment as its listener. The previous notifier is put back afterwards so other
        // components' registrations are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups return null before onCreateView and after onDestroyView, when no content view is
        // held.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout fragment_celebration is inflated only when the superclass returns no view of
        // its own.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_celebration, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view here makes later findViewById calls return null until a new view is
        // created.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This triggers onViewChanged, so list binding and adapter setup happen only once the view
        // exists.
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The list view is looked up through this fragment's findViewById, so it comes from the
        // current content view.
        mListViewCards = ((RecyclerView) hasViews.findViewById(R.id.cards_list));
        calledAfterViewInjection();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Each field is set only when its key is present, so a missing key leaves that field
        // unchanged, null on a fresh instance.
        if (args!= null) {
            if (args.containsKey(M_CELEBRATIONS_CARDS_ARG)) {
                mCelebrationsCards = ((ArrayList) args.getSerializable(M_CELEBRATIONS_CARDS_ARG));
            }
            if (args.containsKey(M_CELEBRATION_ARG)) {
                mCelebration = ((Celebration) args.getSerializable(M_CELEBRATION_ARG));
            }
        }
    }

    @Override
    public void goToNextActivity() {
        // The activity is started directly when already on the main thread; otherwise the call is
        // posted to the main looper's handler.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.goToNextActivity();
        } else {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    CelebrationFragment_.super.goToNextActivity();
                }

            }
            );
        }
    }

    /**
     * Builder that stores the card list and celebration under the same keys
     * injectFragmentArguments_ reads, then returns a CelebrationFragment_ carrying those
     * arguments.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, CelebrationFragment>
    {


        @Override
        public CelebrationFragment build() {
            CelebrationFragment_ fragment_ = new CelebrationFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ mCelebrationsCards(ArrayList<Card> mCelebrationsCards) {
            args.putSerializable(M_CELEBRATIONS_CARDS_ARG, mCelebrationsCards);
            return this;
        }

        public FragmentBuilder_ mCelebration(Celebration mCelebration) {
            args.putSerializable(M_CELEBRATION_ARG, mCelebration);
            return this;
        }

    }

}
