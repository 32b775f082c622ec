/*
 * Takes images shared into the app by a SEND or SEND_MULTIPLE intent, puts each one in the cart
 * and opens the cart screen. The instance handleIntent checks the MIME type and the print limit.
 * addAndOpenOrder then walks the URIs. For each one, addInCart turns the URI into a local photo ID
 * through getIDFromURI, polls MediaManager until the photo loads, and togglePhotoInCart picks the
 * print product by shape. The static handleIntent wraps all of this with the cart's current
 * selection count and shows the limit message when the share is refused.
 */
package com.quarera.android.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.ui.CartActivity_;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintProduct;

import java.util.ArrayList;
import java.util.List;

public class PictureIntentFilterUtils {

    private static final String TAG = PictureIntentFilterUtils.class.getSimpleName();

    /**
     * Results of addInCart, together with ADD_FAILURE; addAndOpenOrder only tests for
     * NETWORK_IMAGE.
     */
    private static final int NETWORK_IMAGE = 0;
    private static final int LOCAL_IMAGE = 1;

    /**
     * Return codes of the instance handleIntent, which the static handleIntent switches on.
     */
    public static final int INTENT_FAILURE = -1;
    public static final int INTENT_FAILURE_MAX_PICTURES = 0;
    public static final int INTENT_SUCCES = 1;
    private static final int ADD_FAILURE = -1;


    private Context context;

    public PictureIntentFilterUtils(Context context) {
        this.context = context;
    }

    /**
     * nbReady is the number of prints already selected. The share is refused when the incoming
     * image count plus nbReady exceeds Flavor.NB_MAX_PRINTS: with 3 shared images and 8 selected,
     * 11 is compared with the limit.
     */
    public int handleIntent(Intent intent, int nbReady) {

        // Only image MIME types such as image/jpeg are handled; any other type, or none, returns
        // INTENT_FAILURE with nothing added.
        if (intent.getType() != null && intent.getType().contains("image/")) {
            List<Uri> myContentUris = new ArrayList<Uri>();

            // SEND_MULTIPLE is tested first because the string "SEND" is also contained in it.
            // Clearing the type afterwards stops the same intent from matching the image branch
            // when it is handled again.
            if (intent.getAction().contains("SEND_MULTIPLE")) {
                intent.setType(null);
                myContentUris = (List<Uri>) intent.getExtras().get(Intent.EXTRA_STREAM);
            } else if (intent.getAction().contains("SEND")) {
                intent.setType(null);
                myContentUris.add((Uri) intent.getExtras().get(Intent.EXTRA_STREAM));
            }

            // Nothing is added when the limit would be passed, so a share is accepted or refused
            // as a whole.
            if (myContentUris.size() + nbReady > Flavor.NB_MAX_PRINTS) {
                Analytics.trackTooMuchIntentFilter(myContentUris.size());
                return INTENT_FAILURE_MAX_PICTURES;
            } else {
                addAndOpenOrder(myContentUris);
                Analytics.trackIntentFilter(myContentUris.size());
                return INTENT_SUCCES;
            }
        } else {
            Log.d(TAG, "intent type :" + intent.getType());
            return INTENT_FAILURE;
        }
    }

    /**
     * Every URI is tried even after a network image is seen. The cart opens only when no URI came
     * back as NETWORK_IMAGE, and its nb_from_intent extra is the number of URIs, not the number
     * actually added.
     */
    private void addAndOpenOrder(List<Uri> uriList) {
        boolean shouldToast = false;
        for (Uri contentUri : uriList) {
            if (addInCart(contentUri) == NETWORK_IMAGE) {
                shouldToast = true;
            }
        }
        if (shouldToast) {
            ToastManager.toast("Sorry, this feature is only available for local photos");
        } else {
            Intent i = CartActivity_.intent(context).get();
            i.putExtra("nb_from_intent", uriList.size());
            context.startActivity(i);
        }
    }

    /**
     * Add the picture in cart and return {@link #NETWORK_IMAGE} if no local ID is found,
     * {@link #ADD_FAILURE} if the local photo cannot be loaded
     *
     * @return {@link #ADD_FAILURE} or {@link #NETWORK_IMAGE} or {@link #LOCAL_IMAGE}
     */
    private int addInCart(Uri contentUri) {
        // Stays ADD_FAILURE when the photo never loads or the wait is interrupted.
        int result = ADD_FAILURE;
        String id = getIDFromURI(contentUri);

        if (id != null) {
            try {
                Photo photo = MediaManager.getDevicePhoto(id);

                Log.d(TAG, "photo :" + photo);
                int i = 0;
                // Polls every 500 ms, since the device photo may not be available yet. The loop
                // gives up with a toast once i passes 20, that is after 21 retries and about 10.5
                // s of sleep.
                while (photo == null) {
                    Thread.sleep(500);
                    i++;
                    photo = MediaManager.getDevicePhoto(id);
                    Log.d(TAG, "photo :" + photo + ", tried " + i + " times");
                    if (i > 20) {
                        ToastManager.toast("Error loading picture");
                        break;
                    }
                }

                if (photo != null) {
                    result = LOCAL_IMAGE;
                    togglePhotoInCart(photo);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            result = NETWORK_IMAGE;
        }

        return result;
    }

    private void togglePhotoInCart(Photo photo) {
        // Square photos get the square default product; all others get the standard default
        // product.
        PrintProduct product = Cart.defaultPrintProduct;
        if(photo.isSquare()){
            product = Cart.defaultPrintProductSquare;
        }

        Cart.togglePhoto(photo, product);
        Analytics.trackTogglePhoto("IntentFilter");
    }

    /**
     * In order to get a local Photo based on ID to open it in Edit
     *
     * @return null or the id from the uri
     */
    public String getIDFromURI(Uri contentUri) {
        // Returns "APPID-LOCAL-" plus the media _ID, for example "APPID-LOCAL-42" for row 42. It
        // returns null for a null URI, a null or empty cursor, a missing _ID column or a null DATA
        // path.
        String result = null;

        if (null != contentUri) {
            String[] columns = {MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns._ID};
            ContentResolver resolver = Quarera.getAppContext().getContentResolver();
            Cursor cursor = resolver.query(contentUri, columns, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);

                    if (idColumn >= 0) {
                        // getColumnIndexOrThrow throws IllegalArgumentException when DATA is
                        // absent; the catch below turns that into a null result.
                        String pathColumn = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));

                        if (null != pathColumn) {
                            result = "APPID-LOCAL-" + cursor.getInt(idColumn);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                //no-op
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        return result;
    }



    @SuppressWarnings("deprecation")
    public String getPathFromURI(Uri contentUri) {
        String result = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        // loadInBackground runs the query on the calling thread and returns the DATA path of the
        // first row, or null when the cursor is null or empty.
        CursorLoader loader = new CursorLoader(context, contentUri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if(cursor != null){
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    result = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    public static void handleIntent(Context context, Intent intent) {
        PictureIntentFilterUtils utils = new PictureIntentFilterUtils(context);
        // The current cart selection count serves as nbReady. Only the max-pictures result needs a
        // reaction here, because success has already opened the cart.
        switch (utils.handleIntent(intent, Cart.getNbSelected())) {
            case PictureIntentFilterUtils.INTENT_FAILURE_MAX_PICTURES:
                Cart.showMaxSizeMessage();
                break;
            case PictureIntentFilterUtils.INTENT_FAILURE:
                //no-op
            case PictureIntentFilterUtils.INTENT_SUCCES:
                //no-op
        }
    }

}
