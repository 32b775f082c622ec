/*
 * Lets the user rotate a photo, apply one preset color filter, tune brightness, contrast and
 * saturation with a seek bar, and switch to an auto-enhanced copy, then writes the result as a
 * JPEG and returns the new Photo to the caller. The caller launches it through startActivity,
 * which passes the Photo in the intent; afterContentView loads the bitmap, and when it arrives
 * showInterface builds the zoom attacher, starts the enhancement task and opens the filter strip.
 * The preview is only a color filter and an attacher rotation on the PhotoView, while saveImage
 * rebuilds the same edits into real pixels on a worker thread. The fields rotation,
 * mFilterColorMatrix, mImageSettings and mUsedMagic drive the preview, the saved file, the
 * analytics event and the unsaved-changes check in back.
 */
package com.quarera.android.photocenter.photodetails;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.tools.ActivityResultCodes;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.PhotoManager;
import com.quarera.android.tools.RenderScriptAutoEnhance;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.tools.cache.ImageSettings;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.android.ui.FiltersViewAdapter;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.enums.COLOR_MATRIX;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Registers itself with the filter adapter as its FilterChangeListener, so taps on a filter
 * thumbnail arrive in onFilterChange.
 */
public class PhotoEditActivity extends AbstractActivity implements FiltersViewAdapter.FilterChangeListener
{
    /**
     * Keys naming which tune setting the seek bar edits; mTuneParameter holds one of them, and
     * changeValue, getDefaultValue and getParamValue switch on it.
     */
    private static final String BRIGHTNESS_PARAMETER = "brightness_param";
    private static final String CONTRAST_PARAMETER = "contrast_param";
    private static final String SATURATION_PARAMETER = "saturation_param";
    private View mTabsLayout;
    /**
     * Each visibility flag flips as soon as a show or hide call starts, before its fade finishes,
     * so toggles read the intended state rather than the on-screen one.
     */
    private boolean isTabsVisible = false;
    private boolean isFilterVisible = false;
    private boolean isTuneVisible = false;
    private PhotoView mPhotoView;
    private Photo mPhoto;
    private Bitmap mBitmap;
    /**
     * Counter-clockwise rotation in degrees, always 0, 90, 180 or 270; rotateLeft advances it and
     * rotateBitmap applies it when saving.
     */
    private int rotation = 0;

    // RecyclerView for filters
    private ImageView         mFiltersButton;
    private RecyclerView      mRecyclerFilters;
    private FiltersViewAdapter mFiltersAdapter;
    /**
     * The first six matrices from COLOR_MATRIX.getMatrices(); adapter position 0 is treated as "no
     * filter" in onFilterChange.
     */
    private List<COLOR_MATRIX> mFilters;

    // ImageView for tune filters
    private ImageView mTuneButton;
    private LinearLayout mTuneLinearLayout;
    private LinearLayout mSeekBarLinearLayout;
    private SeekBar mSeekBar;
    /**
     * Null until the first showSeekBar call; the three switch methods below need it set, because
     * switching on a null String throws NullPointerException.
     */
    private String mTuneParameter;
    /**
     * True from showSeekBar until the fade-out started by doneSeekBar ends, so toggleTune keeps
     * closing the seek bar during that fade.
     */
    private boolean mSeekBarVisible = false;
    /**
     * Together with mHideAnimator, lets showTune cancel a hide fade that is still running, so the
     * panel is not set to GONE after it has been shown again.
     */
    private boolean mHideTuneRunning;
    private ViewPropertyAnimator mHideAnimator;

    // Settings
    private View mBrightnessButton;
    private View mContrastButton;
    private View mSaturationButton;
    /**
     * Tints and backgrounds: purple marks the active button, white the inactive one, purpleAlpha
     * the selected tune setting, transparent clears it.
     */
    private int mWhite;
    private int mPurple;
    private int mPurpleAlpha;
    private int mTransparent;
    /**
     * Holds the three tune values as Integers; null means never set, and 15 for brightness, 10 for
     * contrast and 10 for saturation are treated as neutral.
     */
    private ImageSettings mImageSettings;

    // MagicButton
    private View mMagicButtonView;
    private View mMagicButton;
    private View mMagicButtonRestore;
    private TextView mMagicWandText;
    /**
     * Whether the enhanced bitmap is shown, and therefore saved in place of mBitmap.
     */
    private boolean mUsedMagic;
    /**
     * Written by RenderScriptAutoEnhanceTask in the background; stays null until enhancement
     * succeeds.
     */
    private Bitmap mBitmapEnhanced;
    private AnimatorSet magicButtonAnimation;
    /**
     * Set when the wand is tapped before the enhanced bitmap exists, so onPostExecute can replay
     * the tap once it does.
     */
    private boolean mIsLoading = false;
    private boolean mInitImageFailed = false;
    /**
     * Once set, the GL texture-size check in changeImage is skipped; it is set only after a
     * too-large photo has been reported.
     */
    private boolean hasTrackedMaxTexture = false;

    // EditingImage
    private COLOR_MATRIX mFilterColorMatrix;

    /**
     * Loading dialog for the save; it is dismissed from the worker thread through runOnUiThread.
     */
    private MaterialDialog mMaterialDialog;

    // ImageView attacher
    private PhotoViewAttacher mAttacher;

    // ===========================================================================================
    // == Activity Creation
    // ===========================================================================================
    public static void startActivity(Activity activity, Photo photo)
    {
        // The ".photo" key must match the one afterContentView reads, and the request code lets
        // the caller receive PHOTO_EDIT_SAVE_RESULT together with the saved photo.
        Intent intent = new Intent(activity, PhotoEditActivity.class);
        intent.putExtra(".photo", photo);
        activity.startActivityForResult(intent, ActivityResultCodes.PHOTO_EDIT_REQUEST);
        // Zero animations remove the open transition; finish does the same for the exit.
        activity.overridePendingTransition(0,0);
    }
    // ===========================================================================================
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_photoedit;
    }
    // ===========================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    // ===========================================================================================
    @Override
    protected void afterContentView()
    {
        // Colors are resolved before any listener can use them for tinting.
        mPurple = android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimary);
        mPurpleAlpha = android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimaryAlpha);
        mWhite = 0xFFFFFFFF;
        mTransparent = 0x00000000;

        super.afterContentView();

        mTabsLayout = findViewById(R.id.tabs_layout);
        // Assumes the intent carries extras with a ".photo" entry, as startActivity provides.
        mPhoto = (Photo) getIntent().getExtras().getSerializable(".photo");

        mPhotoView = (PhotoView) findViewById(R.id.image);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                back();
            }
        });

        findViewById(R.id.rotate_left).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mBitmap is set in the same callback that creates mAttacher, so this check keeps
                // rotateLeft from using an attacher that does not exist yet.
                if (mBitmap != null)
                {
                    Analytics.trackEditScreen("rotate");
                    rotateLeft();
                }
            }
        });

        // The editable bitmap arrives asynchronously; only then is the interface shown, so the
        // tabs, filters and wand stay inactive until loading finishes.
        ImageLoaderManager.loadBitmap(this, mPhoto, new ImageLoaderManager.ImageLoadedListener()
        {
            @Override
            public void onImageLoaded(Bitmap bitmap)
            {
                mBitmap = bitmap;
                showInterface();
            }
        });
        // Separately fills the PhotoView at screen size for display; edits and saving work on the
        // bitmap from loadBitmap.
        ImageLoaderManager.loadFullScreenPhoto(mPhotoView, mPhoto, SizeManager.getScreenSize().x, SizeManager.getScreenSize().y);

        setUpRecyclerFilters();

        mFiltersButton = (ImageView) findViewById(R.id.filters_button);
        mFiltersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.trackEditScreen("click_filters_button");
                toggleFilters();
            }
        });

        mTuneButton = (ImageView) findViewById(R.id.tune_button);
        mTuneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.trackEditScreen("click_tune_button");
                toggleTune();
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds a slash-separated analytics event with each tune value given as an offset
                // from its neutral default; for example, no filter, rotation 90, brightness 18,
                // contrast unset, saturation 7 and the wand used give
                // "save/filter=0/rotation=90/brightness=3/contrast=0/saturation=-3/baguette=1".
                String savEvent = "save";
                if(mFilterColorMatrix != null)
                    savEvent += "/filter=" + mFilterColorMatrix.getSimpleName();
                else
                    savEvent += "/filter=0";

                savEvent += "/rotation="+ rotation;

                // An unset value is replaced by its neutral default before subtracting, because
                // unboxing a null Integer would throw.
                Integer brightness = mImageSettings.getBrightness();
                if(brightness == null) brightness = 15;
                savEvent += "/brightness="+ (brightness - 15);

                Integer contrast = mImageSettings.getContrast();
                if(contrast == null) contrast = 10;
                savEvent += "/contrast="+ (contrast - 10);

                Integer saturation = mImageSettings.getSat();
                if(saturation == null) saturation = 10;
                savEvent += "/saturation="+ (saturation - 10);

                savEvent += "/baguette=";
                if(mUsedMagic)
                    savEvent += "1";
                else
                    savEvent += "0";
                Analytics.trackEditScreen(savEvent);

                saveImage();
            }
        });

        // initTune creates mImageSettings, which the save listener, hasDoneChanges and
        // setColorFilter all read; setUpMagic resets mUsedMagic to false.
        initTune();
        setUpMagic();
    }

    /**
     * Asks for confirmation only when hasDoneChanges reports an edit; the dialog callback finishes
     * the activity, and otherwise it finishes at once.
     */
    private void back()
    {
        if (hasDoneChanges())
        {
            Analytics.trackEditScreen("exit_with_changes");
            DialogManager.showEditPicturesExitDialog(PhotoEditActivity.this, new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction)
                {
                    Analytics.trackEditScreen("confirm_exit_with_changes");
                    finish();
                }
            });
        }
        else
        {
            Analytics.trackEditScreen("exit_without_changes");
            finish();
        }
    }

    @Override
    public void finish()
    {
        // Every exit path goes through here, including the one in saveImageThread, and each gets
        // the zero exit animation.
        super.finish();
        overridePendingTransition(0,0);
    }

    // ===========================================================================================
    // == Activity Destruction
    // ===========================================================================================
    @Override
    public void onBackPressed()
    {
        // The system back key follows the same confirm-on-changes path as the on-screen back
        // button.
        back();
    }

    private boolean hasDoneChanges()
    {
       // A neutral tune value, rotation back at 0 or the filter reset to position 0 all count as
       // unchanged.
       return mFilterColorMatrix != null || rotation != 0 || hasChangedTune() || mUsedMagic;
    }
    // ===========================================================================================
    // == Interface
    // ===========================================================================================
    private void showInterface()
    {
        // The attacher is created first, because the rotate button and changeImage use it.
        // initMagicImage then enhances the mBitmap that was just set. Because isFilterVisible
        // starts false, toggleFilters here opens the filter strip.
        mAttacher = new PhotoViewAttacher(mPhotoView);
        initMagicImage();
        showTabs();
        toggleFilters();
    }
    // ===========================================================================================
    // == Recycler Filters
    // ===========================================================================================
    private void setUpRecyclerFilters()
    {
        mRecyclerFilters = (RecyclerView) findViewById(R.id.filters_recycler_view);
        // The strip is a horizontal list with one thumbnail per matrix in mFilters.
        mRecyclerFilters.setHasFixedSize(true);

        LinearLayoutManager LayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerFilters.setLayoutManager(LayoutManager);

        // subList is a view over the first six entries and throws IndexOutOfBoundsException if
        // getMatrices() returns fewer than six.
        mFilters = COLOR_MATRIX.getMatrices().subList(0, 6);

        // This activity is passed as the listener, so a selection calls onFilterChange.
        mFiltersAdapter = new FiltersViewAdapter(mFilters, mPhoto, PhotoEditActivity.this, this, null);
        mRecyclerFilters.setAdapter(mFiltersAdapter);
    }
    // ===========================================================================================
    // == Tabs
    // ===========================================================================================
    private void showTabs()
    {
        isTabsVisible = true;
        mTabsLayout.setVisibility(View.VISIBLE);
        // Alpha restarts at 0 so the tabs always fade in fully; clearing the listener keeps an
        // older hide listener on the view's shared animator from setting the view to GONE when
        // this fade ends.
        mTabsLayout.setAlpha(0f);
        mTabsLayout.animate().alpha(1f).setListener(null);
    }
    // ===========================================================================================
    private void hideTabs()
    {
        isTabsVisible = false;
        // The view turns GONE only when the fade ends, so it takes no layout space afterwards.
        mTabsLayout.animate().alpha(0f).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mTabsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
    }
    // ===========================================================================================
    // == Filters
    // ===========================================================================================
    private void toggleFilters()
    {
        // Hides the tune panel first, so at most one of the two panels is open; the filter strip
        // then flips between shown and hidden.
        if (isTuneVisible) hideTune();
        if (isFilterVisible) hideFilters();
        else showFilters();
    }
    // ===========================================================================================
    private void showFilters()
    {
        // A purple tint marks the filter button as active; hideFilters resets it to white.
        mFiltersButton.setColorFilter(mPurple);
        isFilterVisible = true;
        mRecyclerFilters.setVisibility(View.VISIBLE);
        mRecyclerFilters.setAlpha(0f);
        // The listener is cleared so a pending GONE from hideFilters does not fire at the end of
        // this fade.
        mRecyclerFilters.animate().alpha(1f).setListener(null);
    }
    // ===========================================================================================
    private void hideFilters()
    {
        mFiltersButton.setColorFilter(mWhite);
        isFilterVisible = false;
        mRecyclerFilters.animate().alpha(0f).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mRecyclerFilters.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
    }
    // ===========================================================================================
    // == Tune Positioning/Color
    // ===========================================================================================
    private void toggleTune()
    {
        // Closes the filter strip, then cycles: an open seek bar is closed through doneSeekBar, an
        // open tune panel is hidden, and otherwise the tune panel is shown.
        if (isFilterVisible) hideFilters();
        if (mSeekBarVisible)
            doneSeekBar();
        else if (isTuneVisible)
            hideTune();
        else
            showTune();
    }
    // ===========================================================================================
    private void showTune()
    {
        mTuneButton.setColorFilter(mPurple);
        isTuneVisible = true;
        // When a hide fade is still running, it is cancelled and the fade-in starts from the
        // current alpha instead of jumping to 0. isTuneVisible is already true, so the hide
        // listener's end callback leaves the panel visible.
        if (mHideTuneRunning)
        {
            mHideAnimator.cancel();
        }
        else
        {
            mTuneLinearLayout.setAlpha(0f);
        }
        mTuneLinearLayout.setVisibility(View.VISIBLE);
        // Clears the hide listener from the view's shared animator so later fades do not carry it.
        mTuneLinearLayout.animate().alpha(1f).setListener(null);
    }
    // ===========================================================================================
    private void hideTune()
    {
        mTuneButton.setColorFilter(mWhite);
        isTuneVisible = false;
        // mHideAnimator is kept so showTune can cancel this fade.
        mHideTuneRunning = true;
        mHideAnimator = mTuneLinearLayout.animate().alpha(0f).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // showTune may have run during the fade; hiding only when the panel is still meant
                // to be hidden keeps a re-shown panel on screen.
                if (!isTuneVisible)
                    mTuneLinearLayout.setVisibility(View.GONE);
                mHideTuneRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
    }
    // ===========================================================================================
    // == Rotate Image
    // ===========================================================================================
    private void rotateLeft()
    {
        // Adds 90 and wraps, for example 270 + 90 = 360 % 360 = 0; the view turns -90 degrees,
        // matching the -rotation applied in rotateBitmap.
        rotation = (rotation + 90) % 360;
        mAttacher.setRotationBy(-90);
    }
    // ===========================================================================================
    private Bitmap rotateBitmap(Bitmap bmp)
    {
        // Returns the input unchanged at rotation 0; otherwise the bitmap is rotated by -rotation,
        // for example -90 for one left turn, matching the preview.
        if(rotation != 0)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(-rotation);
            bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        return bmp;
    }
    // ===========================================================================================
    // == Filter Tune Methods
    // ===========================================================================================
    @Override
    public void onFilterChange(COLOR_MATRIX color_matrix, int position)
    {
        // Position 0 is the "no filter" thumbnail; storing null there lets hasDoneChanges and the
        // save skip the filter.
        if(position == 0) mFilterColorMatrix = null;
        else mFilterColorMatrix = color_matrix;
        setColorFilter();
        // Scrolls so the selected thumbnail is in view.
        mRecyclerFilters.scrollToPosition(position);
    }
    // ===========================================================================================
    private void setColorFilter()
    {
        ColorMatrix colorMatrix = new ColorMatrix();
        // postConcat applies the tune matrix first and the preset filter after it; saveImageThread
        // builds the same chain, so the preview and the saved file match only while both are
        // changed together.
        colorMatrix.postConcat(mImageSettings.getSettingsMatrix());
        if(mFilterColorMatrix != null) colorMatrix.postConcat(new ColorMatrix(mFilterColorMatrix.getMatrixTab()));

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        // Only the view's drawing is tinted; mBitmap keeps its original pixels until
        // saveImageThread bakes the color in.
        mPhotoView.setColorFilter(colorFilter);

    }
    // ===========================================================================================
    // == Done/Cancel
    // ===========================================================================================
    private void saveImage()
    {
        // Shows the dialog on the UI thread, then does the file work on a new thread. Any
        // exception there dismisses the dialog, shows an error toast and logs "saving_error"; the
        // activity stays open.
        mMaterialDialog = DialogManager.showLoadingDialog(PhotoEditActivity.this, "Saving image", false);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    saveImageThread();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    dismissLoadingDialog();
                    resultToast("Error saving your picture");
                    Analytics.trackEditScreen("saving_error");
                }
            }
        }).start();
    }
    // ===========================================================================================
    private void dismissLoadingDialog() {
        // Posted to the UI thread because saveImage calls it from the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMaterialDialog.dismiss();
            }
        });
    }
    // ===========================================================================================
    private void resultToast(final String msg)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Same reason: resultToast is called from the worker thread.
                ToastManager.toast(msg);
            }
        });
    }
    // ===========================================================================================
    private boolean hasChangedTune()
    {
        // A value counts as changed only when it has been set and differs from its neutral
        // default; Integer != int compares by value after unboxing, so null is checked first.
        return
                (mImageSettings.getBrightness() != null && mImageSettings.getBrightness() != 15) ||
                (mImageSettings.getContrast() != null && mImageSettings.getContrast() != 10) ||
                (mImageSettings.getSat() != null && mImageSettings.getSat() != 10);
    }
    // ===========================================================================================
    private void saveImageThread() throws FileNotFoundException
    {
        // The enhanced bitmap replaces mBitmap itself before rotation, so every later step works
        // on the enhanced pixels.
        if(mUsedMagic) mBitmap = mBitmapEnhanced;
        mBitmap = rotateBitmap(mBitmap);

        // The redraw is skipped when no filter or tune edit exists; the rotated bitmap is then
        // written as it is.
        if (mFilterColorMatrix != null || hasChangedTune())
        {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.postConcat(mImageSettings.getSettingsMatrix());
            if(mFilterColorMatrix != null) colorMatrix.postConcat(new ColorMatrix(mFilterColorMatrix.getMatrixTab()));

            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

            // Drawing the bitmap through a paint that carries the color filter into a new
            // ARGB_8888 bitmap bakes the preview's color matrix into real pixels.
            Bitmap resultBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColorFilter(colorFilter);

            Canvas myCanvas = new Canvas(resultBitmap);
            myCanvas.drawBitmap(mBitmap, 0, 0, paint);
            mBitmap = resultBitmap;
        }

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "Quarera";

        // Creates the "Quarera" folder under the public Pictures directory when it is missing; the
        // result is not checked.
        new File(path).mkdirs();

        // Find an available name
        int i = 0;
        String photoFilename = PhotoManager.getFileName(mPhoto);
        String originalFilename = photoFilename;
        File destinationFile = new File(path + "/" + photoFilename + ".jpg");

        while (destinationFile.exists())
        {
            i += 1;
            photoFilename = originalFilename + "(" + i + ")";
            destinationFile = new File(path + "/" + photoFilename + ".jpg");
        }

        FileOutputStream out = new FileOutputStream(destinationFile);
        // Writes the JPEG at quality 100.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        ContentValues values = new ContentValues();
        long time = System.currentTimeMillis();
        Date photoDate = PhotoManager.getPhotoDate(mPhoto);
        // A known photo date is truncated to whole seconds and then has 1 ms subtracted, for
        // example 12345 ms gives 12000 - 1 = 11999; without a date, the current time is used.
        long timestamp = (photoDate != null) ? photoDate.getTime() / 1000 * 1000 - 1 : time;

        values.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, destinationFile.getAbsolutePath());

        // Registers the file with MediaStore under its absolute path and turns the returned Uri
        // into the Photo handed back to the caller.
        Photo photo = MediaManager.getPhotoFromUri(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));

        // Send the result
        dismissLoadingDialog();
        Intent data = new Intent();
        // The result extra key is "photo", not the ".photo" key used for the input.
        data.putExtra("photo", photo);
        setResult(ActivityResultCodes.PHOTO_EDIT_SAVE_RESULT, data);
        // finish is called from the worker thread after the dialog dismissal has been posted to
        // the UI thread.
        finish();

    }
    // ===========================================================================================
    // == SeekBar
    // ===========================================================================================
    private void initTune()
    {
        // mImageSettings starts with all values unset, so no tune edit is reported until the seek
        // bar writes one.
        mImageSettings = new ImageSettings();
        mTuneLinearLayout = (LinearLayout) findViewById(R.id.tune_linear_layout);

        mSeekBarLinearLayout = (LinearLayout) findViewById(R.id.seekbar_layout);
        mSeekBar = (SeekBar) findViewById(R.id.settings_seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Each progress change writes to the currently selected setting and re-renders the
                // preview. A programmatic setProgress in showSeekBar also lands here when it
                // changes the progress, writing the stored or default value.
                changeValue(progress);
                setColorFilter();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // The tune panel is hidden while the user drags and shown again on release,
                // keeping the photo visible during the adjustment.
                hideTune();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                showTune();
            }
        });

        mBrightnessButton = findViewById(R.id.ll_brightness_button);
        mBrightnessButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // showSeekBar clears every highlight through whiteSettings, so the highlight has
                // to be set after it or it would be wiped.
                showSeekBar(BRIGHTNESS_PARAMETER);
                mBrightnessButton.setBackgroundColor(mPurpleAlpha);
                Analytics.trackEditScreen("click_brightness_button");
            }
        });

        mContrastButton = findViewById(R.id.ll_contrast_button);
        mContrastButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSeekBar(CONTRAST_PARAMETER);
                mContrastButton.setBackgroundColor(mPurpleAlpha);
                Analytics.trackEditScreen("click_contrast_button");
            }
        });
        mSaturationButton = findViewById(R.id.ll_sat_button);
        mSaturationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSeekBar(SATURATION_PARAMETER);
                mSaturationButton.setBackgroundColor(mPurpleAlpha);
                Analytics.trackEditScreen("click_saturation_button");
            }
        });
        findViewById(R.id.seekbar_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.trackEditScreen("seekbar_done_button");
                doneSeekBar();
            }
        });
        findViewById(R.id.seekbar_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.trackEditScreen("seekbar_cancel_button");
                cancelSeekBar();
            }
        });
    }
    // ===========================================================================================
    private void whiteSettings()
    {
        // Clears the selection highlight from all three tune buttons.
        mBrightnessButton.setBackgroundColor(mTransparent);
        mContrastButton.setBackgroundColor(mTransparent);
        mSaturationButton.setBackgroundColor(mTransparent);
    }
    // ===========================================================================================
    private void showSeekBar(String type)
    {
        whiteSettings();
        mSeekBarVisible = true;
        // mTuneParameter must be set before getParamValue and getDefaultValue, which both switch
        // on it.
        mTuneParameter = type;
        hideTabs();
        Integer param = getParamValue();
        // An unset value starts the bar at the neutral default, 15 for brightness and 10
        // otherwise.
        if(param == null) mSeekBar.setProgress(getDefaultValue());
        else mSeekBar.setProgress(param);
        mSeekBarLinearLayout.setVisibility(View.VISIBLE);

        // Fades the seek bar in over 300 ms; it was made visible above so the fade can be seen.
        ObjectAnimator oa = ObjectAnimator.ofFloat(mSeekBarLinearLayout, View.ALPHA, 0, 1);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.playTogether(oa);
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mSeekBarLinearLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        set.start();
    }
    // ===========================================================================================
    private void doneSeekBar()
    {
        whiteSettings();
        // Brings the tabs back, which showSeekBar hid, and keeps the tune panel visible while the
        // seek bar fades out.
        showTabs();
        mTuneLinearLayout.setVisibility(View.VISIBLE);
        ObjectAnimator oa = ObjectAnimator.ofFloat(mSeekBarLinearLayout, View.ALPHA, 1, 0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.playTogether(oa);
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mSeekBarLinearLayout.setVisibility(View.GONE);
                // Cleared only after the fade ends, so toggleTune within those 300 ms still calls
                // doneSeekBar again.
                mSeekBarVisible = false;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        set.start();
    }
    // ===========================================================================================
    private void cancelSeekBar()
    {
        // Writes the selected setting's neutral default, for example brightness back to 15,
        // re-renders the preview and closes the bar.
        changeValue(getDefaultValue());
        setColorFilter();
        doneSeekBar();
    }
    // ===========================================================================================
    private void changeValue(Integer progress)
    {
        // A parameter string other than the three keys changes nothing.
        switch (mTuneParameter)
        {
            case BRIGHTNESS_PARAMETER:
                mImageSettings.setBrightness(progress);
                break;
            case CONTRAST_PARAMETER:
                mImageSettings.setContrast(progress);
                break;
            case SATURATION_PARAMETER:
                mImageSettings.setSat(progress);
                break;
        }
    }
    // ===========================================================================================
    private int getDefaultValue()
    {
        // The neutral defaults used here match hasChangedTune and the offsets in the save event;
        // the final 0 is returned only for a string other than the three keys.
        switch (mTuneParameter)
        {
            case BRIGHTNESS_PARAMETER:
                return 15;
            case CONTRAST_PARAMETER:
            case SATURATION_PARAMETER:
                return 10;
        }
        return 0;
    }
    // ===========================================================================================
    private Integer getParamValue()
    {
        // Returns null for an unset value, which showSeekBar replaces with the default; an unknown
        // key gives 0.
        switch (mTuneParameter)
        {
            case BRIGHTNESS_PARAMETER:
                return mImageSettings.getBrightness();
            case CONTRAST_PARAMETER:
                return mImageSettings.getContrast();
            case SATURATION_PARAMETER:
                return mImageSettings.getSat();
        }
        return 0;
    }
    // ===========================================================================================
    // == Magic
    // ===========================================================================================
    private void setUpMagic()
    {
        mMagicButton = findViewById(R.id.iv_magic_wand);
        mMagicButtonRestore = findViewById(R.id.iv_magic_wand_restore);
        mMagicWandText = (TextView) findViewById(R.id.iv_magic_wand_text);
        mMagicWandText.setText(R.string.magic_wand_auto);
        mUsedMagic = false;

        mMagicButtonView = findViewById(R.id.ll_magic_button);
        mMagicButtonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                magicClick();
            }
        });
        // The wand starts dimmed at 0.6 alpha; onPostExecute raises it to 1 once the enhanced
        // bitmap exists.
        mMagicButton.setAlpha(0.6f);
        mMagicWandText.setAlpha(0.6f);
    }
    // ===========================================================================================
    private void initMagicImage()
    {
        // Reads mBitmap in the background, so it must run after the load callback has set it, as
        // showInterface ensures.
        new RenderScriptAutoEnhanceTask().execute();
    }
    // ===========================================================================================
    private void magicClick()
    {
        // With no enhanced bitmap, a finished failure shows an error toast; otherwise the tap is
        // remembered in mIsLoading and replayed by onPostExecute.
        if (mBitmapEnhanced == null)
        {
            if (mInitImageFailed)
            {
                ToastManager.toast("Error applying filter");
            }
            else
            {
                Analytics.trackEditScreen("image_not_ready");
                mIsLoading = true;
            }
        }
        else
        {
            // Clicks are blocked until the 300 ms cross-fade ends, so a second tap cannot flip
            // mUsedMagic in the middle of the animation.
            mMagicButtonView.setClickable(false);
            View toShow; // View to go from transparent to opaque
            View toHide; // Reverse
            // Flips mUsedMagic and the label, then changeImage shows the matching bitmap; the wand
            // and restore icons swap roles as the views to fade in and out.
            if (mUsedMagic)
            {
                Analytics.trackEditScreen("cancel_magic");
                mMagicWandText.setText(R.string.magic_wand_auto);
                toShow = mMagicButton;
                toHide = mMagicButtonRestore;
                mUsedMagic = false;
                changeImage();
            }
            else
            {
                Analytics.trackEditScreen("magic_click");
                mMagicWandText.setText(R.string.magic_wand_cancel);
                toShow = mMagicButtonRestore;
                toHide = mMagicButton;
                mUsedMagic = true;
                changeImage();
            }
    
            // The incoming icon is made visible before its fade-in so the animation can be seen.
            toShow.setVisibility(View.VISIBLE);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(toHide, View.ALPHA, 1, 0);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(toShow, View.ALPHA, 0, 1);
    
            // Starts the rotation animation
            toShow.animate().rotationBy(-360).setDuration(300).start();
            toHide.animate().rotationBy(-360).setDuration(300).start();
    
            // A set still running from an earlier tap is cancelled so two cross-fades do not fight
            // over the same views.
            if (magicButtonAnimation != null && magicButtonAnimation.isRunning())
            {
                magicButtonAnimation.cancel();
            }
    
            magicButtonAnimation = new AnimatorSet();
            magicButtonAnimation.setDuration(300);
            magicButtonAnimation.playTogether(fadeOut, fadeIn);
            // Final copies so the anonymous listener can reach the two views.
            final View hide = toHide;
            final View show = toShow;
            magicButtonAnimation.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                }
    
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    hide.setVisibility(View.GONE);
                    show.setVisibility(View.VISIBLE);
                    mMagicButtonView.setClickable(true);
                }
    
                @Override
                public void onAnimationCancel(Animator animation)
                {
                }
    
                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }
            });
            magicButtonAnimation.start();
        }
    }

    /**
     * Returns the elapsed time in milliseconds when enhancement succeeds and -1 when autoEnhance
     * returns null; mBitmapEnhanced is set from the background thread only on success.
     */
    private class RenderScriptAutoEnhanceTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            long time = System.currentTimeMillis();
            Bitmap enhancedBmp = RenderScriptAutoEnhance.autoEnhance(mBitmap, PhotoEditActivity.this);
            if (enhancedBmp == null)
                return -1L;

            mBitmapEnhanced = enhancedBmp;
            time = System.currentTimeMillis() - time;
            return time;
        }

        @Override
        protected void onPostExecute(Long t) {
            // A negative result marks the enhancement as failed, so later wand taps show an error
            // instead of waiting.
            if (t < 0)
            {
                if (t == -1L)
                {
                    Analytics.trackEditScreen("grosse_baguette_failed");
                }
                mInitImageFailed = true;
            }
            else
            {
                // The elapsed milliseconds are appended to the event name.
                Analytics.trackEditScreen("baguette_time_" + t);
                // Finished loading
                mMagicButton.setAlpha(1f);
                mMagicWandText.setAlpha(1f);
                if (mIsLoading)
                {
                    // Replays a wand tap that arrived before the enhanced bitmap was ready.
                    magicClick();
                }
            }
        }
    }

    // ===========================================================================================
    private void changeImage()
    {
        // Reads the GL maximum texture size and reports once when the longer side of mBitmap
        // exceeds it; the flag is set only when a report is made.
        if(!hasTrackedMaxTexture)
        {
            int[] textureSizeResult = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, textureSizeResult, 0);
            int maxTextureSize = textureSizeResult[0];
            Log.i("glinfo", "Max texture size = " + textureSizeResult[0]);

            int maxPhotoSize = Math.max(mBitmap.getHeight(), mBitmap.getWidth());

            if (maxPhotoSize > maxTextureSize)
            {
                Analytics.trackTextureTooLarge(maxTextureSize, maxPhotoSize);
                hasTrackedMaxTexture = true;
            }
        }

        // Shows the enhanced or the original bitmap according to mUsedMagic; the color filter
        // already set on the view still applies.
        if (mUsedMagic)
            mPhotoView.setImageBitmap(mBitmapEnhanced);
        else
            mPhotoView.setImageBitmap(mBitmap);


        // Tells the attacher the drawable has changed so it recomputes its display matrix for the
        // new bitmap.
        mAttacher.update();
    }
    // ===========================================================================================
}
