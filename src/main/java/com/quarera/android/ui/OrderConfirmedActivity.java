/*
 * Shows the order-confirmed screen as a chain of timed animations, where each step starts from the
 * callback of the step before it, so their order is fixed. One second after the views are bound, a
 * SmallBang burst plays around the thank-you text. Its start reveals that text and hides the logo
 * 500 ms later. Its end fades and slides in the text block, and one second after that the buttons
 * block and the close control appear. The close control and the cross-promo button both leave
 * through finish, which adds a slide-out-to-bottom exit.
 */
package com.quarera.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.CrossPromoManager;
import com.quarera.android.ui.animations.SmallBang;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;

public class OrderConfirmedActivity extends AbstractActivity {

    ImageView mQuareraLogo;
    TextView mThankYouTextView;
    private TextView mOrderConfirmed;
    private View mCloseScreen;

    /**
     * Builds an intent with no extras, so the screen shows no order details and only needs a
     * calling activity.
     */
    public static void startActivity(Activity activity) {
        Intent activityIntent = new Intent(activity, OrderConfirmedActivity.class);
        activity.startActivity(activityIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_orderconfirmed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void afterContentView() {
        super.afterContentView();

        mThankYouTextView = (TextView) findViewById(R.id.thank_you_text);
        mQuareraLogo = (ImageView) findViewById(R.id.quarera_logo);
        // The close listener is attached now, but the control is only made visible and faded in at
        // the end of the chain, in animateButtonsIn.
        mCloseScreen = findViewById(R.id.imageview_orderconfirmed_close);
        mCloseScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }

        });

        mOrderConfirmed = (TextView) findViewById(R.id.end_of_order_text);

        // The font is loaded from the app assets each time the screen is built, and both headline
        // texts share the one instance.
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/GrandHotel-Regular.ttf");
        mOrderConfirmed.setTypeface(typeface);
        mThankYouTextView.setTypeface(typeface);

        animatePopUpIn();


    }

    private void animatePopUpIn() {

        // A Handler created on the main thread posts to the main looper, so the burst starts on
        // the UI thread after a one-second pause.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateThankYou();
            }
        }, 1000);
    }

    private void animateThankYou() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The burst radius is half the shorter screen side less 50 px. For example, a 1080x1920
        // display gives 1080 / 2 - 50 = 490 px.
        int distance = Math.min(width, height) / 2 - 50;

        SmallBang mSmallBang = SmallBang.attach2Window(this);
        mSmallBang.setColors(new int[]{
                ContextCompat.getColor(this, R.color.quarera_christmas_red),
                ContextCompat.getColor(this, R.color.quarera_red),
                ContextCompat.getColor(this, R.color.quarera_halloween_orange),
                ContextCompat.getColor(this, R.color.quarera_blue),
                ContextCompat.getColor(this, R.color.amber),
                ContextCompat.getColor(this, R.color.device_albums_background),
                ContextCompat.getColor(this, R.color.quarera_valentine_pink)
        });
        // The listener drives the rest of the chain. Burst start shows the thank-you text and
        // schedules the logo removal, and burst end brings in the text block.
        mSmallBang.bang(mThankYouTextView, distance, new SmallBang.SmallBangListener() {
            @Override
            public void onAnimationStart() {
                mThankYouTextView.setVisibility(View.VISIBLE);
                animateLogoOut();
            }

            @Override
            public void onAnimationEnd() {
                animateTextIn();
            }
        });
    }

    private void animateLogoOut() {
        // GONE rather than INVISIBLE removes the logo from layout, 500 ms after the burst begins.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mQuareraLogo.setVisibility(View.GONE);
            }
        }, 500);
    }

    private void animateTextIn() {
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.text_ll);
        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(linearLayout, View.ALPHA, 0, 1);
        // The text block fades from 0 to 1 while moving from 100 px above into place, with both
        // changes running together over 600 ms. It is made visible only when the set starts.
        ObjectAnimator animTransition = ObjectAnimator.ofFloat(linearLayout, View.TRANSLATION_Y, -100, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(600);
        animatorSet.playTogether(animAlpha, animTransition);
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                linearLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Waits one second after the text settles before the buttons come in.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateButtonsIn();
                    }
                }, 1000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void animateButtonsIn() {
        Button button = (Button) findViewById(R.id.button_orderconfirmed_crosspromo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackButtonTapped("CrossPromo_OrderConfirmed");
                CrossPromoManager.launchCrossPromoLink(OrderConfirmedActivity.this, CrossPromoManager.ORDER_CONFIRMED_CARD_PRINT);
                finish();
            }
        });
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buttons_ll);
        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(linearLayout, View.ALPHA, 0, 1);
        // The buttons use the mirror motion of the text, rising from 100 px below.
        ObjectAnimator animTransition = ObjectAnimator.ofFloat(linearLayout, View.TRANSLATION_Y, 100, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(600);
        animatorSet.playTogether(animAlpha, animTransition);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                linearLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
        mCloseScreen.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 before the fade, so the close control appears gradually rather than
        // flashing in at full opacity.
        mCloseScreen.setAlpha(0);
        mCloseScreen.animate().alpha(1).start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The tap is logged after the superclass has handled the back press.
        Analytics.trackButtonTapped("OrderConfirmedActivity_onBackPressed");
    }

    @Override
    public void finish() {
        super.finish();
        // Runs right after super.finish so the transition applies to this exit. The 0 gives no
        // enter animation, and this screen slides down.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }
}
