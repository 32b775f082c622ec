/*
 * Shows a swipeable full-screen pager over a photo list that startActivity hands over through a
 * static field, opening at the index passed as an intent extra. The pager's current position
 * decides which photo the print, share, edit and delete actions work on. The delete button's icon
 * and behaviour depend on whether that photo is in the cart. Returning from the edit screen
 * inserts the edited photo after the current one, and a confirmed delete removes the file and its
 * list entry; both rebuild the adapter and report a recreate result to the caller. An EventBus
 * subscription, held from onCreate to onDestroy, refreshes the cart total and delete button.
 */
package com.quarera.android.photocenter.photodetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.Flavor;
import com.quarera.android.previewsizes.PreviewSizesActivity;
import com.quarera.android.tools.ActivityResultCodes;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.DateManager;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.PhotoManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.android.widget.ViewPager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;

public class PhotoDetailsActivity extends AbstractActivity {
    private ViewPager mViewPager;
    /**
     * Position of the displayed photo in mPhotoList, kept equal to the pager position by
     * onPageSelected and reset after each adapter rebuild.
     */
    private int mIndex;
    /**
     * Static, so startActivity must set it before the activity is created. It holds the caller's
     * own list object, so the inserts and removals done here change the caller's list too.
     */
    private static List<Photo> mPhotoList;
    private CustomPagerAdapter mCustomPagerAdapter;
    private TextView mCartText;
    private ImageView mDeleteButton;

    public static void startActivity(final Activity fromActivity, final List<Photo> photos, final Photo selectedPhoto) {
        final Intent photoDetailsIntent = new Intent(fromActivity, PhotoDetailsActivity.class);
        mPhotoList = photos;
        // indexOf matches by equals, so the extra holds the first position equal to selectedPhoto.
        photoDetailsIntent.putExtra(".index", mPhotoList.indexOf(selectedPhoto));
        fromActivity.startActivityForResult(photoDetailsIntent, ActivityResultCodes.PHOTO_DETAILS_REQUEST);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photodetails;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // The index is only stored here; the pager is positioned with it later, in
        // afterContentView.
        mIndex = bundle.getInt(".index");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Re-run on every result so the delete button reflects the cart state after returning from
        // print, edit or any other screen.
        showDeleteButton();

        if (requestCode == ActivityResultCodes.PHOTO_EDIT_REQUEST && resultCode == ActivityResultCodes.PHOTO_EDIT_SAVE_RESULT) {
            setResult(ActivityResultCodes.PHOTO_DETAILS_RECREATE_RESULT);

            //update the list
            final Photo photoEdited = (Photo) data.getSerializableExtra("photo");
            // The edited photo is added as a new entry right after the current one, and the
            // original stays in place. From index 3 the edit lands at 4, and the pager then moves
            // to 4.
            mPhotoList.add(mIndex + 1, photoEdited);

            final int indexToRestore = mIndex + 1;
            // A fresh adapter makes the pager build its pages again from the changed list.
            mCustomPagerAdapter = new CustomPagerAdapter(this);
            mViewPager.setAdapter(mCustomPagerAdapter);
            mViewPager.setCurrentItem(indexToRestore);
            mIndex = indexToRestore;
        }
    }

    @Override
    protected void afterContentView() {
        super.afterContentView();

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mCustomPagerAdapter = new CustomPagerAdapter(this);
        mViewPager.setAdapter(mCustomPagerAdapter);
        mViewPager.setCurrentItem(mIndex);

        mViewPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                Analytics.trackDetailsScreen("scroll");
                mIndex = position;
                showDeleteButton();
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        findViewById(R.id.print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Analytics.trackDetailsScreen("print");
                final int orientation = getResources().getConfiguration().orientation;
                final Photo selectedPhoto = getCurrentPhoto();
                // The current configuration's orientation is passed along; this screen itself is
                // locked to portrait in onCreate.
                PreviewSizesActivity.startActivity(PhotoDetailsActivity.this, selectedPhoto, new int[]{0, 0}, 0, 0, 0, 0, orientation, false, false, ActivityResultCodes.PHOTOS_TAB_REQUEST_CODE);
            }
        });

        // Must be assigned before showDeleteButton runs, because that method dereferences
        // mDeleteButton without a null check.
        mDeleteButton = (ImageView) findViewById(R.id.delete);
        showDeleteButton();

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Analytics.trackDetailsScreen("share");
                share();
            }
        });
        findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Analytics.trackDetailsScreen("edit");
                final Photo currentPhoto = getCurrentPhoto();
                PhotoEditActivity.startActivity(PhotoDetailsActivity.this, currentPhoto);
            }
        });
        mCartText = (TextView) findViewById(R.id.cart_text);
        // renderCart skips work while mCartText is null, so EventBus refreshes that arrive before
        // this point do nothing.
        renderCart();
        findViewById(R.id.linearlayout_previewsizes_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The cart screen only opens when at least one photo is selected; otherwise an
                // error toast is shown.
                if (Cart.getNbSelected() <= 0) {
                    ToastManager.toast(R.string.main_screen_select_photos_error_toast_message);
                } else {
                    Flavor.startActivityAfterMainActivity(PhotoDetailsActivity.this);
                    Analytics.trackCartClick(AbstractActivity.getCurrentActivity().getLocalClassName());
                }
            }
        });
    }

    protected void renderCart() {
        if (mCartText != null) {
            populateCartText();
        }
    }

    private void populateCartText() {
        final PrintOrderMulti printOrderMulti = Cart.getPrintOrderMulti();
        if (printOrderMulti != null) {
            // The order total is formatted in the order's country currency. With no order, zero is
            // shown in the configured country's currency.
            mCartText.setText(ToolString.getCurrencyPrice(printOrderMulti.getCountry(), Flavor.getOrderTotal(printOrderMulti)));
        } else {
            mCartText.setText(ToolString.getCurrencyPrice(Config.getCountry(), 0.0));
        }
    }

    /**
     * Swaps the delete button between two modes. If the current photo is in the cart, it shows a
     * grey icon that only explains with a toast. Otherwise it opens a confirmation dialog whose
     * positive action deletes the photo. If there is no pager yet, getCurrentPhoto has finished
     * the activity and the button is left unchanged.
     */
    private void showDeleteButton() {
        final Photo currentPhoto = getCurrentPhoto();
        if (currentPhoto != null) {
            if (Cart.numberOfSelection(currentPhoto) > 0) {
                mDeleteButton.setImageResource(R.drawable.photodetails_delete_grey);
                mDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Analytics.trackDetailsScreen("click_grey_delete");
                        ToastManager.toastMultiline("You can't delete a picture that is in your cart");
                    }
                });
            } else {
                mDeleteButton.setImageResource(R.drawable.photodetails_delete);
                mDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Analytics.trackDetailsScreen("click_delete");
                        DialogManager.showDeletePictureFromDeviceDialog(PhotoDetailsActivity.this, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(final MaterialDialog dialog, final DialogAction which) {
                                Analytics.trackDetailsScreen("confirm_delete");
                                deleteCurrentPhoto();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Reads the pager's own current item rather than mIndex. If the pager does not exist yet, it
     * finishes the activity and returns null.
     */
    private Photo getCurrentPhoto() {
        final Photo currentPhoto;
        if (mViewPager != null) {
            currentPhoto = mPhotoList.get(mViewPager.getCurrentItem());
        } else {
            finish();
            currentPhoto = null;
        }
        return currentPhoto;
    }

    private File getCurrentPhotoFile() {
        final Photo currentPhoto = getCurrentPhoto();
        return new File(PhotoManager.getPhotoUrl(currentPhoto));
    }

    private void deleteCurrentPhoto() {
        final File file = getCurrentPhotoFile();
        // All follow-up happens only when the file was actually deleted: the media scan broadcast
        // for the removed path, removal through MediaManager, and the recreate result.
        if (file.delete()) {
            ToastManager.toast("Successfully removed");
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            // Uses mIndex, which onPageSelected keeps equal to the pager item whose file was just
            // deleted.
            MediaManager.removePhoto(mPhotoList.get(mIndex));
            setResult(ActivityResultCodes.PHOTO_DETAILS_RECREATE_RESULT);

            // Deleting the only remaining photo closes the screen instead of showing an empty
            // pager.
            if (mPhotoList.size() == 1) {
                finish();
            } else {
                final int indexToRemove = mIndex;
                // Chooses a neighbour to animate to: the next photo, or two back from there (the
                // previous photo) when the deleted one is last. With 5 photos, deleting index 1
                // scrolls to 2, and deleting index 4 gives 5, which is at least 5, so it scrolls
                // to 3.
                int indexToRestore = mIndex + 1;
                if (indexToRestore >= mPhotoList.size()) {
                    indexToRestore -= 2;
                }
                mViewPager.setCurrentItem(indexToRestore, true);
                // After the 300 ms delay, the entry is removed and the adapter rebuilt. newIndex
                // then points at the same photo the pager scrolled to. For index 1 of 5, the photo
                // formerly at 2 is now at 1. For index 4 of 5, min(4, 3) gives 3.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPhotoList.remove(indexToRemove);
                        final int newIndex = Math.min(indexToRemove, mPhotoList.size() - 1);
                        mCustomPagerAdapter = new CustomPagerAdapter(PhotoDetailsActivity.this);
                        mViewPager.setAdapter(mCustomPagerAdapter);
                        mViewPager.setCurrentItem(newIndex);
                        mIndex = newIndex;
                    }
                }, 300);
            }

        } else {
            ToastManager.toast("Error removing file");
        }
    }

    private void share() {
        final File file = getCurrentPhotoFile();
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The flag starts the chooser in a new task.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Uri uri = Uri.fromFile(file);
        // Paths containing "Quarera" get the "Enhanced" text; all others get "Shared". The
        // subject is the same for both.
        if (file.getAbsolutePath().contains("Quarera")) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared via Quarera");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Enhanced with Photo Print by #Quarera");
        } else {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared via Quarera");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Shared with Photo Print by #Quarera");
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        try {
            startActivity(Intent.createChooser(shareIntent, "Share photo"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * EventBus
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(final String message) {
        // Only the "refresh_selection" message is acted on; other strings posted on the bus are
        // ignored. EventBus delivers this handler on the main thread, so views can be updated
        // directly.
        if ("refresh_selection".equals(message)) {
            renderCart();
            showDeleteButton();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the register call in onCreate, so the bus stops holding
        // this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Gives the pager one page per entry of the outer static mPhotoList, read directly on every
     * call, so a changed list needs a new adapter or a refresh.
     */
    class CustomPagerAdapter extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(final Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // With no list, the activity finishes and the pager gets zero pages.
            int ret = 0;
            if (mPhotoList != null) {
                ret = mPhotoList.size();
            } else {
                finish();
            }
            return ret;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Pages are the LinearLayout roots returned by instantiateItem, so the page object
            // itself is the view.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The page is inflated without attaching to the container, then added by hand and
            // returned as its own key object. The photo is stored as its tag and loaded at full
            // screen size.
            final View itemView = mLayoutInflater.inflate(R.layout.item_photodetails, container, false);
            final Photo photo = mPhotoList.get(position);
            itemView.setTag(photo);
            final PhotoView imageView = (PhotoView) itemView.findViewById(R.id.image);
            ImageLoaderManager.loadFullScreenPhoto(imageView, photo, SizeManager.getScreenSize().x, SizeManager.getScreenSize().y);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((LinearLayout) object);
        }
    }

    /***************************************************************************************************************************************************************************
     * Tools
     **************************************************************************************************************************************************************************/

    public String getDayDateString(final Photo photo) {
        final Date photoDate = PhotoManager.getPhotoDate(photo);
        // Returns an empty string when PhotoManager finds no date for the photo.
        return (photoDate == null ? "" : getDayDateString(photoDate));
    }

    public String getDayDateString(final Date photoDate) {
        SimpleDateFormat sdf;
        // The year is added only when the photo's year differs from the current one. The weekday
        // and month names come from the default locale.
        if (DateManager.isDifferentYear(photoDate, new Date())) {
            sdf = new SimpleDateFormat("EEEE, d MMM yyyy", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("EEEE, d MMM", Locale.getDefault());
        }
        return sdf.format(photoDate);
    }
}
