/*
 * Opens one photo in a crop view for a print product, animating a thumbnail from the caller's
 * on-screen position into the crop area and back out to a card position. startActivity packs the
 * caller's geometry into extras, and onCreate finds the print item in the cart (or
 * PrintItemsHolder) and keeps its crop as the restore point. afterContentView binds views and, on
 * the first pre-draw, runs setUpEnterAnimation then runEnterAnimation. Moving the image reruns
 * checkCropResolution. Done goes saveChanges → runExitAnimation → getEndAction, which writes the
 * crop to the cart; cancel, back and Up go through cancelCrop, which restores the saved crop or
 * removes the photo.
 */
package com.quarera.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.PrintItemsHolder;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.ViewUtils;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.widget.BitmapDrawable;
import com.quarera.android.widget.ImageView;
import com.quarera.android.widget.TouchImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PhotoVersion;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.conf.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewCropActivity extends AbstractActivity {

    private static final Logger LOG = LoggerFactory.getLogger(PreviewCropActivity.class);

    /**
     * Bundle key for mSaveCropInfo, so a recreated screen keeps the crop captured when the screen
     * first opened and cancel can still restore it.
     */
    private static final String CROP_INFO_KEY = "CROP_INFOS";

    private static final String TAG = PreviewCropActivity.class.getName();

    // We use an ImageView to perform the enter/exit crop preview transition.

    ImageView mImageThumb;

    // We reuse the touch image to perform the crop.
    TouchImageView image;

    private View mLowQualityIcon;

    PrintItem printItem;

    /**
     * From the ".selected" extra; cancelCrop removes the photo from the cart when false and
     * re-selects it with its original crop when true.
     */
    boolean selected;
    private static final int FILTER_TAB = 1;
    /**
     * Screen position and size of the caller's thumbnail, which the enter animation starts from;
     * getNewCoordinates overwrites them with the card-fitted size and card position before the
     * exit animation.
     */
    int top, left, width, height;
    int cardWidth, cardHeight;
    /**
     * Exit target: the card's size and screen position, read by getNewCoordinates.
     */
    int cardTop, cardLeft;

    private RecyclerView mRecyclerFilters;
    private PrintProduct mPrintProduct;
    /**
     * When false, runExitAnimation skips the animation and saves and finishes at once.
     */
    boolean animateExit;
    /**
     * Configuration orientation passed by the caller; runExitAnimation compares it to the current
     * one to pick a centered shrink-and-fade exit.
     */
    int orientation;
    /**
     * Crop rectangle in content-layout coordinates from image.getSelection, recomputed by each
     * setup method before the thumb is placed.
     */
    private Rect mSelection;
    private RelativeLayout mTopLevelLayout;
    private RelativeLayout mContentLayout;

    private View mDisableClick;
    private View mEditionLayout;

    ColorDrawable mBackground;

    /**
     * Decelerating interpolator for the enter scale and translate.
     */
    private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
    private static final long ANIM_DURATION = 300L;
    private BitmapDrawable mEditedBitmapDrawable;
    /**
     * Shared across instances: startActivity launches only while this is true and clears it on
     * launch. It is set back to true when the enter fade-in finishes or the screen is destroyed, so
     * repeated taps during a launch or its enter animation start no second screen.
     */
    private static boolean mCanLaunchActivity = true;
    /**
     * Screen y of the content layout's top, added in computeDeltas because top is a screen
     * coordinate while mSelection is layout-relative.
     */
    private int mGapAboveLayout;
    private int mTopDelta;
    private int mLeftDelta;

    private PhotoVersion mVersionMax;

    /**
     * Thumb start/end scale, target width over selection width; a 200 px wide card thumb with an
     * 800 px selection gives 0.25.
     */
    private float mWidthScale;

    private float mHeightScale;
    private static final int CROP_TAB = 0;
    /**
     * Crop values at open time (or restored from the bundle); cancelCrop writes them back to the
     * print item.
     */
    private float[] mSaveCropInfo;
    /**
     * Set when setup throws a NullPointerException; the pre-draw listener then skips the enter
     * animation.
     */
    private boolean mErrorOccured = false;
    /**
     * Non-null only after recreation; runEnterAnimation then uses a zero duration so the screen
     * appears in its final state.
     */
    private Bundle mSavedIntanceState;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crop;
    }

    @Override
    protected int getMenuLayoutId() {
        // Shipping builds use the crop menu; others fall back to the inherited menu.
        if (Flavor.isShippingApp()) {
            return R.menu.crop_activity_menu;
        } else {
            return super.getMenuLayoutId();
        }
    }

    /**
     * parentCoordinates is an on-screen [x, y] pair: index 0 is stored as left, index 1 as top;
     * the clicked view supplies width and height.
     */
    public static void startActivity(Activity activity, Photo photo, int[] parentCoordinates, View view, int cardWidth,
            int cardHeight, int cardTop, int cardLeft,
            int baseOrientation, boolean selected, boolean animateToLibrary, int requestCode, String productId) {
        Intent cropIntent = new Intent(activity, PreviewCropActivity.class);
        cropIntent.putExtra(".photo", photo);
        cropIntent.putExtra(".top", parentCoordinates[1]);
        cropIntent.putExtra(".left", parentCoordinates[0]);
        cropIntent.putExtra(".width", view.getWidth());
        cropIntent.putExtra(".height", view.getHeight());
        cropIntent.putExtra(".cardWidth", cardWidth);
        cropIntent.putExtra(".cardHeight", cardHeight);
        cropIntent.putExtra(".cardTop", cardTop);
        cropIntent.putExtra(".cardLeft", cardLeft);
        cropIntent.putExtra(".orientation", baseOrientation);
        cropIntent.putExtra(".selected", selected);
        cropIntent.putExtra(".animateExit", animateToLibrary);
        cropIntent.putExtra(".printProductId", productId);
        // Tracked before the launch gate, so every call is recorded even when no screen starts.
        Analytics.trackScreenLaunchingCropPreview(getCurrentActivity().getLocalClassName());

        if (mCanLaunchActivity) {
            activity.startActivityForResult(cropIntent, requestCode);
            mCanLaunchActivity = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: CALLED");

        mSavedIntanceState = savedInstanceState;

        // Phones are locked to portrait; tablet layouts keep free rotation.
        if (!getResources().getBoolean(R.bool.bb_bottom_bar_is_tablet_mode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle bundle = getIntent().getExtras();

        // With a product id the item is looked up in the cart's order first, then in
        // PrintItemsHolder; with an empty id it is matched by photo alone in the cart's order.
        String prodId = bundle.getString(".printProductId");
        Photo photo = (Photo) bundle.getSerializable(".photo");
        PrintOrderMulti printOrder = Cart.getPrintOrderMulti();

        if (prodId.length() > 0) {
            if (printOrder != null) {
                printItem = printOrder.getPrintItem(photo, prodId);
            }

            /* No printItem ? We try in printHolder */
            if (printItem == null) {
                printItem = PrintItemsHolder.getInstance().getPrintItem(photo, prodId);
            }

        } else {
            printItem = printOrder.getPrintItem(photo);
        }

        try {
            // After recreation the bundle copy is used, because onSaveInstanceState overwrote the
            // item's crop with the live edit and cancel must still restore the open-time crop.
            if (savedInstanceState == null) {
                mSaveCropInfo = printItem.getCropInfo();
            } else {
                mSaveCropInfo = savedInstanceState.getFloatArray(CROP_INFO_KEY);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            mErrorOccured = true;
            showPreviewCropError();
            com.crashlytics.android.Crashlytics.logException(e);
        }

        // Bundle.getInt returns 0 for missing keys, so absent extras start the animation from the
        // screen origin.
        top = bundle.getInt(".top");
        left = bundle.getInt(".left");
        width = bundle.getInt(".width");
        height = bundle.getInt(".height");
        cardHeight = bundle.getInt(".cardHeight");
        cardWidth = bundle.getInt(".cardWidth");
        cardLeft = bundle.getInt(".cardLeft");
        cardTop = bundle.getInt(".cardTop");
        orientation = bundle.getInt(".orientation");
        selected = bundle.getBoolean(".selected");
        animateExit = bundle.getBoolean(".animateExit");
    }

    @Override
    protected void onUserResume(boolean fromLockView) {
        super.onUserResume(fromLockView);
        Log.d(TAG, "onUserResume: CALLED");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: CALLED" + " " + newConfig.toString());
    }

    @Override
    protected void afterContentView() {
        super.afterContentView();
        Cart.getPrintOrderMulti();

        try {

            mImageThumb = (ImageView) findViewById(R.id.thumb_image);

            mLowQualityIcon = findViewById(R.id.low_quality_icon);
            // Tapping the low-quality badge explains the resolution warning.
            mLowQualityIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManager.showInfoResolutionWarningCropDialog(PreviewCropActivity.this);
                }
            });

            image = (TouchImageView) findViewById(R.id.image);

            image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
                @Override
                public void onMove() {
                    // Each pan or zoom re-evaluates whether the visible crop still has enough
                    // pixels.
                    checkCropResolution();
                }
            });

            // Returns false so TouchImageView still gets every event for pan and zoom; this
            // listener only hides the controls while a finger is down, and ACTION_POINTER_UP shows
            // them again when one finger of a multi-touch lifts.
            image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Hide the edition controls while the image is being touched
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mEditionLayout.setVisibility(View.INVISIBLE);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            mEditionLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                    return false;
                }
            });

            mTopLevelLayout = (RelativeLayout) findViewById(R.id.topLevelLayout);
            mContentLayout = (RelativeLayout) findViewById(R.id.imagesLayout);

            mPrintProduct = PrintProduct.getFromId(Config.getCountry(), "ANDROID", Quarera
                    .getAppPackageName(), printItem.getProductId());

            // Kept as a field so both animations can drive its alpha, from 0 to 255 on enter and
            // back to 0 on exit.
            mBackground = new ColorDrawable(android.support.v4.content.ContextCompat.getColor(this, R.color.edit_background));
            ViewUtils.setViewBackground(mTopLevelLayout, mBackground);

            // By the first pre-draw the layouts are measured, so getMeasuredWidth/Height and
            // getLocationOnScreen return real values; the listener removes itself so setup and the
            // enter animation run once.
            mImageThumb.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mImageThumb.getViewTreeObserver().removeOnPreDrawListener(this);

                    if (!mErrorOccured) {
                        setUpEnterAnimation();
                        runEnterAnimation();
                    }
                    return true;
                }
            });

            // Largest version of the photo; its pixel size is what checkCropResolution scales by
            // the crop fractions.
            mVersionMax = printItem.getPhoto().getVersionMax();

            initButtons();

        } catch (NullPointerException e) {
            e.printStackTrace();
            mErrorOccured = true;
            showPreviewCropError();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Unselected photos are removed from the cart; selected ones are re-selected for the product
     * and given back mSaveCropInfo, discarding the user's edit. Either way the result is
     * RESULT_CANCELED.
     */
    private void cancelCrop() {
        if (!selected) {
            Cart.remove(printItem.getPhoto());
        } else {
            if (mPrintProduct != null) {
                if (Cart.getPrintOrderMulti() != null) {
                    // Cart.select returns the print item to use from now on, so the field is
                    // replaced before the crop is set on it.
                    printItem = Cart.select(printItem, mPrintProduct);
                }
                printItem.setCropInfo(mSaveCropInfo);
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private void initButtons() {
        // The cancel control is cast to the platform ImageView, not the app's widget ImageView,
        // hence the lint suppression.
        @SuppressLint("WrongViewCast")
        android.widget.ImageView btnCancel = (android.widget.ImageView) findViewById(R.id.cancel_crop);
        assert btnCancel != null;
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.trackNewCropScreen("cancel");
                cancelCrop();
            }
        });

        Button done = (Button) findViewById(R.id.done_crop);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.trackNewCropScreen("done");
                saveChanges();
            }
        });

        mDisableClick = findViewById(R.id.disable_click_layout);
        mEditionLayout = findViewById(R.id.edition_layout);

        Log.d(TAG, "printItem = " + printItem + " & saturation = " + printItem.getSaturation());

    }

    /**
     * Crop info holds fractions of the photo as [left, top, right, bottom]: a 4000×3000 max
     * version with {0.1, 0.2, 0.6, 0.7} gives 2000×1500 px, which the product judges too low or
     * not to show or hide the badge. Nothing is checked when the version has no height, and a null
     * crop shows the error dialog.
     */
    private void checkCropResolution() {
        if (mVersionMax.getHeight() != null) {
            float[] cropInfo = image.getCropInfo();
            if (cropInfo != null) {
                int imageWidth = (int) (mVersionMax.getWidth() * (cropInfo[2] - cropInfo[0]));
                int imageHeight = (int) (mVersionMax.getHeight() * (cropInfo[3] - cropInfo[1]));
                PrintProduct product = PrintProduct.getFromId(Config.getCountry(), "ANDROID", Quarera
                        .getAppPackageName(),
                        printItem.getProductId());
                if (product.isResolutionTooLow(imageWidth, imageHeight)) {
                    mLowQualityIcon.setVisibility(View.VISIBLE);
                } else {
                    mLowQualityIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                showPreviewCropError();
            }
        }
    }

    /**
     * Switches product: re-selects the item in the cart, applies the new product's min/max ratio,
     * recomputes the selection from the measured content size, rechecks resolution and resets
     * zoom, with the badge hidden until the check decides.
     */
    private void updateSizeSelected(PrintProduct product) {
        mLowQualityIcon.setVisibility(View.INVISIBLE);

        printItem = Cart.select(printItem, product);

        image.setCropRatio(product.getMin(), product.getMax());

        image.getSelection(mContentLayout.getMeasuredWidth(), mContentLayout.getMeasuredHeight());

        image.setCropRatio(product.getMin(), product.getMax());
        checkCropResolution();
        image.resetZoom();

        Analytics.trackSizeUpdated(product);
    }

    /**
     * Loads the photo into the crop view and computes the thumbnail's starting
     * position and scale for the enter animation.
     */
    private void setUpEnterAnimation() {

        // The crop ratio comes from the product, and portrait mode from the caller thumbnail's
        // width versus height.
        PrintProduct product = PrintProduct.getFromId(Config.getCountry(), "ANDROID", Quarera
                .getAppPackageName(), printItem.getProductId());
        image.setCropRatio(product.getMin(), product.getMax());
        image.setIsPortrait(width, height);
        mSelection = image.getSelection(mContentLayout.getMeasuredWidth(), mContentLayout.getMeasuredHeight());

        // The full photo is loaded at screen size; the selection is taken again after
        // setThumbable, and that second value sizes and places the thumb.
        ImageLoaderManager.loadCropScreenPhoto(image, printItem, SizeManager.getScreenSize().x, SizeManager.getScreenSize().y);
        image.setThumbable(printItem);
        mSelection = image.getSelection(mContentLayout.getMeasuredWidth(), mContentLayout.getMeasuredHeight());

        // The thumb is sized to the selection rectangle, so computeDeltas maps exactly between the
        // crop area and the caller's thumbnail.
        int imageThumbWidth = mSelection.right - mSelection.left;
        int imageThumbHeight = mSelection.bottom - mSelection.top;
        setImageThumbMargins(imageThumbWidth);
        setImageThumbDrawable(imageThumbWidth, imageThumbHeight, printItem.getCropInfo());

        computeDeltas(imageThumbWidth, imageThumbHeight);
    }

    /**
     * Unlike the enter setup, this uses the image's live crop, and getNewCoordinates first
     * replaces the target with the card-fitted size and position so the thumb shrinks onto the
     * card.
     */
    private void setUpExitAnimation() {

        mSelection = image.getSelection(mContentLayout.getMeasuredWidth(), mContentLayout.getMeasuredHeight());
        int imageThumbWidth = mSelection.right - mSelection.left;
        int imageThumbHeight = mSelection.bottom - mSelection.top;

        getNewCoordinates(cardWidth, cardHeight);

        setImageThumbMargins(imageThumbWidth);
        setImageThumbDrawable(imageThumbWidth, imageThumbHeight, image.getCropInfo());

        computeDeltas(imageThumbWidth, imageThumbHeight);
    }

    /**
     * Scale is target over thumb size: width 300 with a 900 px thumb gives 0.333. With top 500,
     * selection top 100 and the content layout at screen y 200, mTopDelta is 500 − 300 = 200; the
     * horizontal delta uses selection.left with no offset added.
     */
    private void computeDeltas(int imageThumbWidth, int imageThumbHeight) {
        mWidthScale = (float) width / imageThumbWidth;
        mHeightScale = (float) height / imageThumbHeight;

        mLeftDelta = left - mSelection.left;
        mGapAboveLayout = getTopContentPosition();
        mTopDelta = top - (mSelection.top + mGapAboveLayout);
    }

    /**
     * Index 1 of getLocationOnScreen is the layout's screen y.
     */
    private int getTopContentPosition() {
        int[] topLevelViewTopPosition = new int[2];
        mContentLayout.getLocationOnScreen(topLevelViewTopPosition);
        return topLevelViewTopPosition[1];
    }

    /**
     * Equal side margins center the thumb: content width 1080 and thumb 900 give 90 each side.
     * Vertical margins match the selection's top and the space below its bottom.
     */
    private void setImageThumbMargins(int imageThumbWidth) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageThumb.getLayoutParams();
        int hGap = (mContentLayout.getMeasuredWidth() - imageThumbWidth) / 2;
        params.setMargins(hGap, mSelection.top, hGap, mContentLayout.getMeasuredHeight() - mSelection.bottom);
        mImageThumb.setLayoutParams(params);
    }

    /**
     * Loads the thumb at its target size with the given crop, so it shows the same region the crop
     * view frames.
     */
    private void setImageThumbDrawable(int imageThumbWidth, int imageThumbHeight, float[] mCropInfo) {
        ImageLoaderManager.loadCropScreenThumb(mImageThumb, printItem, width, height, imageThumbWidth, imageThumbHeight, mCropInfo);
    }

    /**
     * The dialog can't be dismissed except by OK, which cancels and finishes; if the dialog can't
     * be shown, the failure is only logged.
     */
    private void showPreviewCropError() {
        try {
            new MaterialDialog.Builder(this).content(R.string.preview_crop_getmatrix_nul_msg).positiveText(R.string.ok)
                    .cancelable(false).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).show();
        } catch (MaterialDialog.DialogException e) {
            Log.e(TAG, "showPreviewCropError: ", e);
        }
    }

    /**
     * Fits the product's min/max ratio into the card, keeping the selection's orientation. For a
     * wide selection with a 300×150 card and ratio 2/3, w starts at 300 (h 200) and drops by 1
     * until h = (int)(w·2/3) fits: w 226, h 150. Tall selections mirror this on height; a square
     * one uses the smaller card side for both.
     */
    private void getNewCoordinates(int cardWidth, int cardHeight) {
        int mWidth = mSelection.width();
        int mHeight = mSelection.height();
        PrintProduct product = PrintProduct.getFromId(Config.getCountry(), "ANDROID", Quarera
                .getAppPackageName(), printItem.getProductId());
        float maxRatio = product.getMax();
        float minRatio = product.getMin();
        int w, h;

        if (mWidth > mHeight) {
            w = cardWidth;
            h = (int) (w * minRatio / maxRatio);

            while (h > cardHeight) {
                w--;
                h = (int) (w * minRatio / maxRatio);
            }

        } else if (mWidth < mHeight) {
            h = cardHeight;
            w = (int) (h * minRatio / maxRatio);

            while (w > cardWidth) {
                h--;
                w = (int) (h * minRatio / maxRatio);
            }

        } else {
            w = Math.min(cardWidth, cardHeight);
            h = Math.min(cardWidth, cardHeight);
        }

        height = h;
        width = w;
        left = cardLeft;
        top = cardTop;
    }

    /**
     * The enter animation scales the picture in from its previous thumbnail size/location.
     */
    public void runEnterAnimation() {
        // The thumb gets the item's color matrix, or identity when none is set, so it matches the
        // filtered photo during the transition.
        ColorMatrix matrix = new ColorMatrix();
        if (printItem.getColorMatrix() != null) {
            matrix = new ColorMatrix(printItem.getColorMatrix().getMatrixTab());
        }
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mImageThumb.setColorFilter(filter);
        // Set starting values for properties we're going to animate. These
        // values scale and position the full size version down to the thumbnail
        // size/location, from which we'll animate it back up
        mImageThumb.setPivotX(0);
        mImageThumb.setPivotY(0);
        mImageThumb.setScaleX(mWidthScale);
        mImageThumb.setScaleY(mHeightScale);
        mImageThumb.setTranslationX(mLeftDelta);
        mImageThumb.setTranslationY(mTopDelta);

        long duration = ANIM_DURATION;

        // After recreation both the thumb move and the background fade get duration 0 and snap to
        // their end state.
        if (mSavedIntanceState != null) {
            duration = 0;
        }
        // Set interpolator and duration.
        mImageThumb.animate()
                .setDuration(duration)
                .scaleX(1)
                .scaleY(1)
                .translationX(0)
                .translationY(0)
                .setInterpolator(sDecelerator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only after the thumb lands is the full image faded in; when that fade
                        // ends the thumb is hidden, resolution is checked and the launch gate
                        // reopens.
                        image.setVisibility(View.VISIBLE);
                        ObjectAnimator anim = ObjectAnimator.ofFloat(image, View.ALPHA, 0, 1);
                        anim.setDuration(ANIM_DURATION);
                        anim.start();

                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mImageThumb.setVisibility(View.INVISIBLE);
                                checkCropResolution();
                                mCanLaunchActivity = true;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

        // Fade in the background
        View edition = findViewById(R.id.edition_layout);
        // Hardware layer only for the fade; it is released when the set ends.
        edition.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0, 255);
        ObjectAnimator editAnim = ObjectAnimator.ofFloat(edition, View.ALPHA, 0, 1);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(duration);
        set.playTogether(bgAnim, editAnim);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                edition.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    /**
     * The exit animation scales the picture back down
     */
    public void runExitAnimation(final Runnable endAction) {

        // RESULT_OK is set before either path. The non-animated path calls super.finish directly,
        // so the overridden finish and its disabled transition are not applied.
        setResult(RESULT_OK);

        if (!animateExit) {
            setCropInfo();
            super.finish();
        } else {
            // The thumb takes over from the full image before the exit mapping is computed from
            // the image's current crop.
            mLowQualityIcon.setVisibility(View.INVISIBLE);
            mImageThumb.setVisibility(View.VISIBLE);
            image.setVisibility(View.INVISIBLE);
            // Set up the animation results mapping.
            setUpExitAnimation();

            boolean isRotated = false;
            if (getResources().getConfiguration().orientation != orientation) {
                // Orientation changed: scale around the center and fade out instead of moving
                mImageThumb.setPivotX(mImageThumb.getWidth() / 2);
                mImageThumb.setPivotY(mImageThumb.getHeight() / 2);
                // With the deltas zeroed and a centered pivot, the thumb shrinks in place rather
                // than moving to card coordinates taken in the old orientation.
                mLeftDelta = 0;
                mTopDelta = 0;
                isRotated = true;
            }
            mImageThumb.animate().setDuration(ANIM_DURATION)
                    .scaleX(mWidthScale).scaleY(mHeightScale)
                    .translationX(mLeftDelta).translationY(mTopDelta)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            endAction.run();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

            if (isRotated) {
                // Added to the same property animator, so the fade runs alongside the scale.
                mImageThumb.animate().alpha(0);
            }

            // Fade out the background
            final View edition = findViewById(R.id.edition_layout);
            edition.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // A single value animates from the drawable's current alpha down to 0.
            ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha",
                    0);

            ObjectAnimator editAnim = ObjectAnimator.ofFloat(edition, View.ALPHA, 1, 0);

            AnimatorSet set = new AnimatorSet();
            set.setDuration(ANIM_DURATION);
            set.playTogether(bgAnim, editAnim);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    edition.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }
    }

    /**
     * Per-channel linear blend: ratio 0 gives from, 1 gives to; black to white at 0.5 gives 127
     * per channel (127.5 truncated). Alpha is dropped, as Color.rgb returns an opaque color.
     */
    private static int getBlendColors(int from, int to, float ratio) {
        final float inverseRatio = 1f - ratio;
        final float r = Color.red(to) * ratio + Color.red(from) * inverseRatio;
        final float g = Color.green(to) * ratio + Color.green(from) * inverseRatio;
        final float b = Color.blue(to) * ratio + Color.blue(from) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    @Override
    public void onBackPressed() {
        // Back leaves through the same path as the cancel button.
        LOG.debug("onBackPressed");
        Analytics.trackNewCropScreen("backpressed");
        cancelCrop();
    }

    private void saveChanges() {
        // A visible badge means the last check found the crop too low; the preference defaults to
        // true, so the warning shows until the neutral choice turns it off.
        if (mLowQualityIcon.getVisibility() == View.VISIBLE
                && SharedPreferencesManager.getBooleanProperty(
                "should_show_low_quality_dialog", true)) {
            /*
             * Warn about the low resolution: remove the photo, keep it,
             * or keep it and never show this dialog again.
             */
            DialogManager.showActionResolutionWarningDialog(this,
                    R.string.dialog_resolution_leaving_crop_content,
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            switch (which) {
                                case NEGATIVE:
                                    Cart.remove(printItem.getPhoto());
                                    setResult(RESULT_CANCELED);
                                    finish();
                                    break;
                                case POSITIVE:
                                    runExitAnimation(getEndAction());
                                    break;
                                case NEUTRAL:
                                    SharedPreferencesManager.setBooleanProperty("should_show_low_quality_dialog", false);
                                    runExitAnimation(getEndAction());
                                    break;
                            }
                        }
                    });
        } else {
            runExitAnimation(getEndAction());
        }
    }

    /**
     * Get the end action for {@link #runExitAnimation(Runnable)}.
     *
     * @return The runnable end action.
     */
    private Runnable getEndAction() {
        // Runs when the exit animation ends, so the cart gets the crop only after the thumb has
        // reached the card.
        return new Runnable() {
            @Override
            public void run() {
                LOG.debug("getEndAction run");
                setCropInfo();
                finish();
            }
        };
    }

    private void setCropInfo() {
        // Stores the image's live crop on the item through Cart.
        Cart.setCropInfo(printItem, image.getCropInfo());
        Log.d(TAG, "setCropInfo");
    }

    @Override
    protected boolean handleOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up in the action bar behaves like back, so it also restores or removes the item.
                onBackPressed();
                return true;
        }
        return super.handleOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        LOG.debug("finish");
        super.finish();
        // The screen does its own enter and exit animations, so the window transition is switched
        // off.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reopens the launch gate even when the screen closes before its fade-in finishes, so
        // later launches are not blocked.
        mCanLaunchActivity = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: CALLED");
        // The bundle keeps the open-time crop for cancel, while the live crop goes onto the item
        // only once an image is loaded, so a recreated screen shows the user's edit.
        outState.putFloatArray(CROP_INFO_KEY, mSaveCropInfo);
        if (image.getDrawable() != null) {
            printItem.setCropInfo(image.getCropInfo());
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}
