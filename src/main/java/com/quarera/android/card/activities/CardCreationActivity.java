/*
 * Drives the card editing screen: it sizes an image area, a text field and a single-page card
 * pager to the screen width, fills a three-column photo gallery, and lets the user pick a photo,
 * place it and type text. Picking a photo stores it in CardSessionManager and redraws the current
 * CardFragment with a bitmap sized to the pager. The next and share menu actions validate photo
 * and text, read the image's pan matrix as percentages of the pager size and start
 * GenerateCardService. A plain next also snapshots the pager container and opens store selection.
 * afterViews must run once the view fields are bound, and it builds the image and text containers
 * before the pager, whose touch and layout callbacks use mImage.
 */
package com.quarera.android.card.activities;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.card.adapters.CardPagerAdapter;
import com.quarera.android.card.adapters.ImageAdapter;
import com.quarera.android.card.fragments.CardFragment;
import com.quarera.android.card.listeners.OnPhotoSelectedListener;
import com.quarera.android.card.managers.CardSessionManager;
import com.quarera.android.card.managers.CelebrationManager;
import com.quarera.android.card.model.card.Card;
import com.quarera.android.card.model.card.CardImage;
import com.quarera.android.card.utils.CardUtils;
import com.quarera.android.card.utils.GenerateCardService;
import com.quarera.android.tools.ViewUtils;
import com.quarera.android.ui.ItemOffsetDecoration;
import com.quarera.android.card.view.CardTouchImageView;
import com.quarera.android.card.view.FlakeView;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.ui.SelectStoreActivity_;
import com.quarera.android.widget.ViewPager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;

import java.util.ArrayList;

/**
 * Receives gallery taps through OnPhotoSelectedListener and fills the image, text and pager fields
 * that the base activity shares with CardFragment.
 */
public class CardCreationActivity extends AbstractCardCreationActivity implements OnPhotoSelectedListener {

    private static final String TAG = "CardCreationActivity";

    View mCardShadow;
    View mTipsPhoto;

    Toolbar mToolbar;

    FrameLayout mImageContainer;

    FrameLayout mTextContainer;

    RelativeLayout mPagerContainer;

    LinearLayout mFlakeContainer;

    private ArrayList<Fragment> mListFragmentsCards;
    private CardPagerAdapter mPagerAdapter;

    RecyclerView mRecyclerView;

    AppBarLayout appBarLayout;

    private FlakeView mFlakeView;
    private ImageAdapter mAdapter;
    private Photo mPhoto;

    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Called only from generateCard after a non-share generation has been started.
     */
    void goToNextActivity() {
        SelectStoreActivity_.intent(this).start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card_creation_screen_new;
    }

    @Override
    protected int getMenuLayoutId() {
        return R.menu.menu_card_creation_activity_new;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the falling-flake animation while the screen is not in front; onResumeFragments
        // resumes it.
        mFlakeView.pause();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mFlakeView.resume();
        // Without a selected card there is nothing to edit, and later steps such as the tip
        // alignment and generateCard dereference the selected card, so the screen closes.
        if (CardSessionManager.getSelectedCard() == null) finish();
    }

    protected void afterViews() {
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            setUpActionBar();
        }

        mFlakeView = new FlakeView(this);
        mFlakeContainer.addView(mFlakeView);

        // Card geometry: the card spans the screen minus a margin on each side, in a 5:7
        // height-to-width ratio, plus twice the margin. With a 1080 px screen and a 16 px margin,
        // the width is 1048 and the height is 32 + round(748.57) = 781.
        int marginDp = (int) getResources().getDimension(R.dimen.card_margin);
        int screenWidth = SizeManager.getScreenSize().x - (marginDp * 2);
        int cardHeight = (marginDp * 2) + Math.round(5 / 7f * screenWidth);

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cardHeight);
        LinearLayout.LayoutParams pagerLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cardHeight);
        FrameLayout.LayoutParams cardLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cardHeight);

        // The image and text containers share the same size, so text coordinates line up with the
        // photo beneath.
        generateCardImageContainer(layout, cardLayoutParams);
        generateCardTextContainer(layout, cardLayoutParams);

        generateCardViewPager(pagerLayout, layout);
        createGalleryPhoto();

        // Puts the shadow's top at the card's bottom edge minus one margin, for example 781 - 16 =
        // 765.
        mCardShadow.setY(cardHeight - marginDp);

        alignPhotoTip(screenWidth, cardHeight, marginDp);
    }

    private void setUpActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // A custom title view replaces the default title, which setUpActionBar hides.
        TextView tText = (TextView) getLayoutInflater().inflate(R.layout.view_toolbartitle_pictarinefont, null);
        tText.setTextColor(ContextCompat.getColor(this, R.color.transparentwhite85));
        tText.setText(R.string.card_edition_activity_title);

        getSupportActionBar().setCustomView(tText);
    }

    @Override
    public void onPhotoClicked(Photo photo) {
        // Clears the tip, shows the card area again and resets the previous pan and zoom before
        // the new photo is stored in the session and drawn.
        mPhoto = photo;
        mTipsPhoto.setVisibility(View.GONE);
        appBarLayout.setExpanded(true);
        if (mImage != null) {
            mImage.resetImageTransformation();
        }
        CardSessionManager.setSelectedPhoto(photo);
        displaySelectedPhoto(photo);

        if (mAdapter != null) {
            // The gallery is redrawn so its items reflect the new selection.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean handleOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Next and share both fall through to the superclass handler, whose result is returned;
        // only help returns true immediately without calling it.
        if (R.id.next == item.getItemId()) {
            craftingCardMenuAction(false);
        } else if (R.id.share_card == item.getItemId()) {
            craftingCardMenuAction(true);
        } else if (R.id.help == item.getItemId()) {
            DialogManager.showFaqDialog(activity);
            return result;
        }
        result = super.handleOptionsItemSelected(item);
        return result;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    private void alignPhotoTip(final int screenWidth, final int cardHeight, final int marginDp) {
        // The placement tip is shown only when no photo is chosen yet. Its listener removes itself
        // on the first layout, once the tip's own size is known, so the positioning runs once.
        if (CardSessionManager.getSelectedPhoto() == null) {
            mTipsPhoto.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mTipsPhoto.removeOnLayoutChangeListener(this);
                    CardImage defaultImage = CardSessionManager.getSelectedCard().getImage();
                    // CardImage values are percentages of the card. The tip is centred
                    // horizontally in the image slot, and its bottom sits at half the slot's
                    // height: with a 781 px card and a 60% slot height, (int)468.6 / 2 = 234,
                    // minus a 40 px tip gives 194.
                    int yTips = (int) (cardHeight * defaultImage.getHeight() / 100.) / 2 - mTipsPhoto.getHeight();
                    int xTips = (int) (screenWidth * defaultImage.getWidth() / 100.) / 2 - mTipsPhoto.getWidth() / 2;

                    // Offset of the slot itself, for example a y of 10% gives (int)(16 + 78.1) =
                    // 94, so the tip's top lands at 288.
                    int yImage = (int) (marginDp + cardHeight * defaultImage.getY() / 100.);
                    int xImage = (int) (marginDp + screenWidth * defaultImage.getX() / 100.);
                    mTipsPhoto.setY(yTips + yImage);
                    mTipsPhoto.setX(xTips + xImage);
                    mTipsPhoto.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mTipsPhoto.setVisibility(View.GONE);
        }
    }

    private void createGalleryPhoto() {
        mRecyclerView.setHasFixedSize(true);

        // Three photos per row, with spacing from item_offset applied by the decoration.
        mLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Item Decoration
        ItemOffsetDecoration itemDecoration =
                new ItemOffsetDecoration(this, R.dimen.item_offset);
        mRecyclerView.addItemDecoration(itemDecoration);

        mAdapter = new ImageAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void generateCardViewPager(LinearLayout.LayoutParams pagerLayout, RelativeLayout.LayoutParams layout) {
        // The pager is built in code, so it needs an id; View.generateViewId exists only from
        // JELLY_BEAN_MR1, so a helper supplies ids on older versions.
        mTemplatePager = new ViewPager(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mTemplatePager.setId(ViewUtils.generateViewId());
        } else {
            mTemplatePager.setId(View.generateViewId());
        }
        // Creating a fragment list which will be the pager adapter
        mListFragmentsCards = new ArrayList<>();
        Card currentCard = CardSessionManager.getSelectedCard();
        // The pager holds just the selected card's fragment, and paging is disabled below, so
        // getCurrentItem stays at 0.
        mListFragmentsCards.add(CardFragment.newInstance(currentCard));

        mTemplatePager.setLayoutParams(layout);
        mTemplatePager.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        mPagerContainer.setLayoutParams(pagerLayout);
        // Inserted at child index 2 to set its stacking order; the container must already have at
        // least two children or addView throws.
        mPagerContainer.addView(mTemplatePager, 2);

        mPagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), mListFragmentsCards);

        mTemplatePager.setPagingEnabled(false);
        mTemplatePager.setAdapter(mPagerAdapter);
        mTemplatePager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches on the pager are forwarded to the image view for panning and zooming;
                // returning false leaves the event unconsumed.
                mImage.onTouchEvent(motionEvent);
                return false;
            }
        });
        mTemplatePager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {

                // Waits for the first layout because displaySelectedPhoto sizes the bitmap from
                // the pager's width and height, which are 0 before that. The listener removes
                // itself, so a restored photo and text are drawn once.
                mTemplatePager.removeOnLayoutChangeListener(this);

                if (CardSessionManager.getSelectedPhoto() != null)
                    displaySelectedPhoto(CardSessionManager.getSelectedPhoto());

                // display already saved text
                CardFragment fragmentCardTemplate = (CardFragment) mListFragmentsCards
                        .get(mTemplatePager.getCurrentItem());
                if (fragmentCardTemplate != null) fragmentCardTemplate.redrawText();

            }
        });

    }

    private void generateCardTextContainer(RelativeLayout.LayoutParams layout, FrameLayout.LayoutParams textLayout) {
        // A borderless, unpadded EditText without font padding keeps typed text flush with the
        // area the card template reserves for it.
        mTextCard = new EditText(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTextCard.setBackground(null);
        } else {
            mTextCard.setBackgroundDrawable(null);
        }
        //On genere le text ici
        mTextCard.setPadding(0, 0, 0, 0);
        mTextCard.setIncludeFontPadding(false);

        mTextCard.setHint(getResources().getString(R.string.add_text_to_card));

        mTextContainer.setLayoutParams(layout);
        mTextContainer.addView(mTextCard, textLayout);

        mTextContainer.setFocusable(true);
        mTextContainer.setFocusableInTouchMode(true);

        // The field is left out of its parent's state saving but keeps its own saved state.
        mTextCard.setSaveFromParentEnabled(false);
        mTextCard.setSaveEnabled(true);
        mTextCard.clearFocus();

        mTextCard.setInputType(InputType.TYPE_CLASS_TEXT);

        // The action id set here is KEYCODE_ENTER, which is why the editor listener below also
        // accepts that value as an action id.
        mTextCard.setImeActionLabel("Done", KeyEvent.KEYCODE_ENTER);

        mTextCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is hidden while editing and restored when focus leaves an empty or
                    // filled field.
                    mTextCard.setHint("");
                } else {
                    mTextCard.setHint(getResources().getString(R.string.add_text_to_card));
                }
            }
        });

        mTextCard.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == KeyEvent.KEYCODE_ENTER) {

                    if (mTextCard != null) {
                        mTextCard.clearFocus();
                        hideSoftKeyboard();
                        // Focus and keyboard are dropped, but false is returned so the default
                        // action handling still runs.
                        handled = false;
                    }
                }
                return handled;
            }
        });

        // This replaces the input type set a few lines earlier; only this combination is in
        // effect.
        mTextCard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        mTextCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Works only after layout, when the width is known. If the text no longer fits,
                // characters are dropped from the end one at a time until CardUtils.isTooLarge is
                // false: a 20 character text whose first 18 characters fit ends with i = 2. The
                // shortened text fires this listener again, and this time it fits.
                if (mTextCard != null && mTextCard.getWidth() > 0) {
                    String text = sequence.toString();
                    if (text != null
                            && CardUtils.isTooLarge(mTextCard, mTextCard.getWidth(), text)) {
                        int i = 1;

                        while (CardUtils.isTooLarge(mTextCard, mTextCard.getWidth(),
                                text.substring(0, sequence.length() - i))) {
                            i++;
                        }

                        mTextCard.setTextKeepState(text.substring(0, sequence.length() - i));
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * this is to create the best size for the image for all phones
     *
     * @param layout
     * @param pagerLayout
     */
    private void generateCardImageContainer(RelativeLayout.LayoutParams layout, FrameLayout.LayoutParams pagerLayout) {
        // The MATRIX scale type lets the touch view's transformation matrix alone position the
        // photo; index 0 keeps the image beneath the container's other children.
        mImage = new CardTouchImageView(this);
        mImage.setScaleType(ImageView.ScaleType.MATRIX);
        mImage.setScaleX(1);
        mImage.setScaleY(1);

        mImageContainer.setLayoutParams(layout);
        mImageContainer.addView(mImage, 0, pagerLayout);
    }

    private void displaySelectedPhoto(final Photo photo) {
        // The bitmap is scaled to the pager's current size, and the fragment then redraws image
        // and text over it; nothing is drawn when the photo's largest version has no URL.
        if (photo == null) {
            return;
        }
        //for setting the text height
        CardFragment fragmentCardTemplate = (CardFragment) mListFragmentsCards
                .get(mTemplatePager.getCurrentItem());
        mPhoto = photo;
        if (fragmentCardTemplate != null) {
            int screenWidth = mTemplatePager.getWidth();
            int screenHeight = mTemplatePager.getHeight();
            String url = photo.getVersionMax().getUrl();
            Analytics.trackCardPhotoDirectURL(url);
            if (url != null) {
                mPhotoBitmap = CardUtils.getBitmap(photo, screenWidth, screenHeight);
                fragmentCardTemplate.redrawImage();
                fragmentCardTemplate.redrawText();
            }
        }
    }

    private void craftingCardMenuAction(boolean requestShareCard) {
        // Order of checks: no photo shows a notice; sharing skips the empty-text check; an empty
        // field that has been laid out asks the user, whose positive answer focuses the field and
        // opens the keyboard and whose negative answer generates anyway; otherwise the card is
        // generated.
        if (CardSessionManager.getSelectedPhoto() == null) {
            DialogManager.showEmptyCardImage(this, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            });
        } else if (requestShareCard) {
            MaterialDialog materialDialog = DialogManager.showLoadingDialog(this, R.string.card_generation_dialog_text, false);
            generateCard(true, materialDialog);
            Analytics.trackButtonTapped("ShareCard");
        } else if (mTextCard.getText().toString().isEmpty() && mTextCard.getWidth() > 0) {
            DialogManager.showEmptyCardText(this, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    switch (which) {
                        case POSITIVE: {
                            dialog.dismiss();
                            // Posted so that focus and the keyboard are requested after the dialog
                            // has been dismissed.
                            mTextCard.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTextCard.requestFocusFromTouch();
                                    InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    lManager.showSoftInput(mTextCard, 0);
                                }
                            });
                            break;
                        }
                        case NEGATIVE:
                            generateCard(false, null);
                            dialog.dismiss();
                            break;
                    }
                }
            });
        } else {
            generateCard(false, null);
        }
    }

    private void generateCard(boolean shareCard, MaterialDialog materialDialog) {
        if (!shareCard) {
            // For a plain next, a bitmap of the whole pager container is stored as the session's
            // temporary card before generation.
            generateTemporaryCard();
        }

        float[] f = new float[9];
        // Translation is read from the image matrix and turned into a percentage of the pager
        // size, for example 108 px over a 1080 px pager gives 10.
        mImage.matrix.getValues(f);

        // translation
        float transX = f[Matrix.MTRANS_X];
        float transY = f[Matrix.MTRANS_Y];

        //Making percentage out of the transX & transY
        transX = transX / mTemplatePager.getWidth();
        transY = transY / mTemplatePager.getHeight();

        transX *= 100f;
        transY *= 100f;

        Card card = CardSessionManager.getSelectedCard();
        //Tracking celebration ID
        Analytics.trackCardCelebrationChosen(CelebrationManager.getStaticCelebrationById(card.getCelebrationId()).getLogName());
        //Tracking template ID
        Analytics.trackCardTemplateChosen(card.getId());

        Log.d(TAG, "photo = " + mPhoto);
        // The loading dialog is passed on only when sharing; a plain next leaves the service
        // without it and moves on to store selection.
        GenerateCardService.startCardGeneration(mPhoto, mTextCard, f, transX, transY, shareCard ? materialDialog : null);
        if (!shareCard) {
            goToNextActivity();
        }
    }

    private void generateTemporaryCard() {
        CardSessionManager.setTemporaryCard(CardUtils.createBitmapFromView(mPagerContainer));
    }

    public void hideSoftKeyboard() {
        // Does nothing when no view has focus, since there is no window token to hide the keyboard
        // from.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

}
