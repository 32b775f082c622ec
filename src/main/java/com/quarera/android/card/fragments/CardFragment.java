/*
 * Shows one card's background in a pager page and lays the host activity's shared photo view and
 * text field over the pager, using the card's layout values as percentages of the pager's size.
 * The card arrives through newInstance's arguments and is read back in onCreate. onCreateView
 * waits for the background's first layout, so its width is known before Picasso loads the
 * background. redrawImage and redrawText read their views, bitmap and text from the attached
 * AbstractCardCreationActivity and do nothing when detached. redrawText also runs each time the
 * page becomes visible to the user.
 */
package com.quarera.android.card.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quarera.android.Quarera;
import com.quarera.android.card.activities.AbstractCardCreationActivity;
import com.quarera.android.card.activities.CardCreationActivity;
import com.quarera.android.card.model.card.Card;
import com.quarera.android.card.model.card.CardImage;
import com.quarera.android.card.model.card.CardText;
import com.quarera.android.card.utils.CardUtils;
import com.quarera.android.card.view.CardTouchImageView;
import com.quarera.android.widget.ViewPager;
import com.quarera.cardprint.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class CardFragment extends Fragment {
    /**
     * Bundle key that newInstance writes the serialized card under and onCreate reads it back
     * from.
     */
    private static final String EXTRAS_CARD = "card";

    private View mView;

    /**
     * Card shown on this page; it stays null if the fragment was created without the card
     * argument, and the redraw methods and loadCard dereference it.
     */
    public Card mCard;

    public FrameLayout mCardContents;
    public FrameLayout mCardImagesContainer;
    public FrameLayout mCardTextsContainer;
    public ImageView mCardBackground;

    /**
     * Keeping the card in the arguments bundle rather than a field lets the framework restore it
     * when it recreates the fragment.
     */
    public static CardFragment newInstance(Card card) {
        CardFragment fragment = new CardFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRAS_CARD, card);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null && args.containsKey(EXTRAS_CARD)) {
            mCard = (Card) args.getSerializable(EXTRAS_CARD);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the drawable stops this view holding the background bitmap once the fragment is
        // destroyed.
        if (mCardBackground != null)
            mCardBackground.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.layout_card_craft, container, false);

        mCardContents = (FrameLayout) mView.findViewById(R.id.cardContents);
        mCardImagesContainer = (FrameLayout) mView.findViewById(R.id.cardImagesContainer);
        mCardTextsContainer = (FrameLayout) mView.findViewById(R.id.cardTextsContainer);
        mCardBackground = (ImageView) mView.findViewById(R.id.backgroundCard);

        // loadCard sizes the image from the background's width, which is zero until layout.
        // Loading therefore waits for the first layout change, and the listener removes itself so
        // the card loads only once per created view.
        mCardBackground.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mCardBackground.removeOnLayoutChangeListener(this);
                loadCard(mCard);
            }
        });

        return mView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // All pages share the activity's text field, so a page that becomes visible re-applies its
        // own card's text layout to it.
        if (isVisibleToUser) {
            redrawText();
        }
    }

    @Override
    public View getView() {
        return mView;
    }

    /**
     * Redraw all elements related image
     */
    public void redrawImage() {
        AbstractCardCreationActivity activity = (AbstractCardCreationActivity) getActivity();
        // The page may be detached, for example while the pager keeps it off screen, and then
        // there is no activity to draw into.
        if (activity == null)
            return;
        ViewPager cardViewPager = activity.mTemplatePager;
        CardTouchImageView photoCard = activity.mImage;
        Bitmap photoBitmap = activity.mPhotoBitmap;
        if (activity != null && cardViewPager != null && photoCard != null && photoBitmap != null) {
            CardImage cardImage = mCard.getImage();
            int margin = 0;

            // Only CardCreationActivity subtracts card_margin from the pager's left and top when
            // computing the origin.
            if (activity instanceof CardCreationActivity)
                margin = (int) getResources().getDimension(R.dimen.card_margin);

            int cardWidth = cardViewPager.getWidth();
            int cardHeight = cardViewPager.getHeight();

            int minTopLeftX = cardViewPager.getLeft() - margin;
            int minTopLeftY = cardViewPager.getTop() - margin;

            // The image's width and height are percentages of the pager size: a 1000×600 pager
            // with 40 and 50 gives a 400×300 px photo view.
            double scaleX = cardImage.getWidth();
            double scaleY = cardImage.getHeight();

            int widthImage = (int) ((cardWidth * scaleX) / 100.0);
            int heightImage = (int) ((cardHeight * scaleY) / 100.0);

            photoCard.setLayoutParams(new FrameLayout.LayoutParams(widthImage, heightImage));

            // Resetting the scale makes the view show at exactly the size computed above.
            photoCard.setScaleX(1);
            photoCard.setScaleY(1);

            // X and Y are also percentages, measured from the pager's corner minus the margin:
            // left 20, margin 16, X 10 on a 1000-wide pager gives 4 + 100 = 104.
            photoCard.setX((float) (minTopLeftX + (cardWidth * cardImage.getX()) / 100.0));
            photoCard.setY((float) ((cardHeight * cardImage.getY()) / 100.0 + minTopLeftY));

            photoCard.setRotation(cardImage.getRotation());
            photoCard.requestLayout();


            // The photo view keeps the computed size as its limits, and the bitmap is then fitted
            // to that box keeping its aspect ratio.
            photoCard.limitWidth = widthImage;
            photoCard.limitHeight = heightImage;
            Bitmap cutBitmapResized = CardUtils.resizePhotoAspectRatio(photoBitmap, widthImage, heightImage);
            // If resizing yields null, the view keeps whatever bitmap it already showed.
            if (cutBitmapResized != null) {
                photoCard.setImageBitmap(cutBitmapResized);
            }

        }

    }

    /**
     * Redraw all elements related to any text (its template position)
     */
    public void redrawText() {
        AbstractCardCreationActivity activity =  (AbstractCardCreationActivity) getActivity();
        if(activity != null) {
            ViewPager cardViewPager = activity.mTemplatePager;
            EditText textCard = activity.mTextCard;
            if(activity != null && cardViewPager != null && textCard != null) {
                CardText cardText = mCard.getText();
                int margin = 0;
                if (activity instanceof CardCreationActivity)
                    margin = (int) getResources().getDimension(R.dimen.card_margin);

                int cardWidth = cardViewPager.getWidth();
                int cardHeight = cardViewPager.getHeight();

                int minTopLeftX = cardViewPager.getLeft() - margin;
                int minTopLeftY = cardViewPager.getTop() - margin;


                // The text box uses the same percentage-of-pager sizing and placement as the photo
                // in redrawImage.
                textCard.setLayoutParams(new FrameLayout.LayoutParams((int) ((cardWidth * cardText.getWidth()) / 100.0), (int) ((cardHeight * cardText.getHeight()) / 100.0)));
                textCard.setGravity(cardText.getAlignment());
                textCard.setMaxLines(cardText.getMaxLines());
                textCard.setTextColor(cardText.getColor());
                textCard.setHintTextColor(cardText.getColor());
                // Font size is a percentage of the card height in pixels: 600 px high with size 5
                // gives 30 px.
                textCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, (cardHeight * cardText.getSize()) / 100.0f);
                // The asset font is set first because the style branches below derive bold or
                // italic from getTypeface, which must already be this font.
                textCard.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/IndieFlower.ttf"));
                textCard.setRotation(cardText.getRotation());

                textCard.setX((float) (minTopLeftX + (cardWidth * cardText.getX()) / 100.0));
                textCard.setY((float) ((cardHeight * cardText.getY()) / 100.0 + minTopLeftY));

                boolean bold = cardText.isBold();
                boolean italic = cardText.isItalic();
                boolean underline = cardText.isUnderlined();
                boolean shadow = cardText.isShadow();

                if (bold && italic) {
                    textCard.setTypeface(textCard.getTypeface(), Typeface.BOLD_ITALIC);
                } else if (bold) {
                    textCard.setTypeface(textCard.getTypeface(), Typeface.BOLD);
                } else if (italic) {
                    textCard.setTypeface(textCard.getTypeface(), Typeface.ITALIC);
                } else {
                    textCard.setTypeface(textCard.getTypeface(), Typeface.NORMAL);
                }

                // OR sets only the underline bit and AND with its complement clears it, so other
                // paint flags are left as they were.
                if (underline) {
                    textCard.setPaintFlags(textCard.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    textCard.setPaintFlags(textCard.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                }

                // Without a shadow the radius is zero, which also removes any shadow left by a
                // previously shown card.
                if (shadow) {
                    textCard.setShadowLayer(4.0f, 4.0f, 4.0f, Color.parseColor("#44000000"));
                } else {
                    textCard.setShadowLayer(0.0f, 0.0f, 0.0f, Color.BLACK);
                }


                // A text width of zero means this card has no text area. The field is disabled and
                // emptied, and the hint says so.
                if (cardText.getWidth() == 0) {
                    textCard.setHint(getResources().getString(R.string.card_no_text_for_card));
                    textCard.setEnabled(false);
                    textCard.setText("");
                } else {
                    textCard.setHint(getResources().getString(R.string.add_text_to_card));
                    textCard.setEnabled(true);

                    // The activity keeps the user's text across pages. It is restored unless it is
                    // just the add-text hint string itself.
                    String previousText = activity.mPreviousText;

                    if (previousText != null && !previousText.equals(getResources().getString(R.string.add_text_to_card))) {
                        textCard.setText(previousText);
                    }

                    // The text is trimmed one character at a time from the end until
                    // CardUtils.isTooLarge says it fits the text box width. For example, if
                    // "Hello" does not fit at 5 or 4 characters but fits at 3, "Hel" is set and
                    // the cursor goes to 3.
                    if (previousText != null) {
                        int textLength = previousText.length();
                        int pos = textLength;
                        /*CROP TEXT THAT IS TOO LARGE*/
                        while (CardUtils.isTooLarge(textCard, (int) ((cardViewPager.getWidth() * cardText.getWidth()) / 100.0), previousText.substring(0, pos)))
                            pos--;
                        textCard.setTextKeepState(previousText.substring(0, pos));
                        textCard.setSelection(pos);
                    }
                }
            }
        }
    }

    /**
     * Clears the card containers and loads the card background
     */
    private void loadCard(Card card) {
        // Views from an earlier load are removed from both overlay containers before the
        // background is reloaded.
        mCardImagesContainer.removeAllViews();
        mCardTextsContainer.removeAllViews();
        // Height follows the width times CARD_RATIO. Picasso resizes to that box and center-crops,
        // so the background fills it without distortion.
        int heightPx = (int) (mCardBackground.getWidth() * Card.CARD_RATIO);

        Picasso.with(Quarera.getAppContext()).load(new File(card.getBackgroundPath()))
                .resize(mCardBackground.getWidth(), heightPx)
                .centerCrop().into(mCardBackground);
    }
}
