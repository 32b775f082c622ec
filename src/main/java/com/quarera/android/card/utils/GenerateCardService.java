/*
 * Composes a card image on the service's worker thread: the user's photo is drawn, the selected
 * card's background template goes over it, and the card text goes on top. startCardGeneration
 * stores its inputs in static fields and then starts the service, and onHandleIntent reads them,
 * so they must be set before each start and are overwritten by the next call. Without a share
 * dialog the card is saved as WEBP and put in the cart as its only item; with one it is saved as
 * PNG, added to MediaStore and offered in a share chooser.
 */
package com.quarera.android.card.utils;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.quarera.android.Quarera;
import com.quarera.android.card.managers.CardSessionManager;
import com.quarera.android.card.managers.CelebrationManager;
import com.quarera.android.card.model.card.Card;
import com.quarera.android.card.model.card.CardImage;
import com.quarera.android.card.model.card.CardText;
import com.quarera.android.tools.Cart;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.enums.APP;
import com.quarera.conf.Config;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * IntentService class to generate a card
 * Can create a temporary File for the ECard and can also create a card to CartItem
 */

public class GenerateCardService extends IntentService {

    private static final String TAG = "GenerateCardService";

    /**
     * Inputs set by startCardGeneration and read on the worker thread; templateWidth and
     * templateHeight are set there from the loaded background instead.
     */
    private static Photo photoDisplayed;
    private static float proportionXOrigin;
    private static float proportionYOrigin;
    private static int templateWidth;
    private static int templateHeight;
    private static Matrix matrix;
    private static TextView text;
    private static MaterialDialog dialog;

    /**
     * Public contructor for the class.
     */
    public GenerateCardService() {
        super("GenerateCardService");
    }

    /**
     * Method called to start this service.
     * @param photo photo to put on the card
     * @param textView view holding the card text
     * @param matrix values of the photo matrix
     * @param proportionX Proportion to apply to the matrix in X
     * @param proportionY Proportion to apply to the matrix in Y
     * @param shareDialog dialog to share the eCard
     */
    public static void startCardGeneration(Photo photo, TextView textView, float[] matrix,
                                           float proportionX, float proportionY, MaterialDialog shareDialog) {
        // The fields are written before the intent is sent, so the worker sees this call's values.
        photoDisplayed = photo;
        proportionXOrigin = proportionX;
        proportionYOrigin = proportionY;
        GenerateCardService.matrix = new Matrix();
        // A fresh matrix holds the given values and is later moved to the photo's place in the
        // template.
        GenerateCardService.matrix.setValues(matrix);
        text = textView;
        dialog = shareDialog;
        // The cart is emptied up front, so an old card is gone even if generation fails.
        Cart.clear();
        Intent intent = new Intent(Quarera.getAppContext(), GenerateCardService.class);
        Quarera.getAppContext().startService(intent);
        Log.i(TAG, "startCardGeneration service started");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent intent " + intent);
        handleCardGeneration();
    }

    /**
     * Method to generate a temporary File or a File to added to the client's cart
     */
    private void handleCardGeneration() {
        Log.i(TAG, "handleCardGeneration: STARTED");
        Picasso.Builder builder = getPicassoBuilder();
        Picasso picasso = builder.build();

        // The card's image and text layout values are percentages of the template size and are
        // used below to place the photo and text.
        Card card = CardSessionManager.getSelectedCard();
        CardImage cardImage = card.getImage();
        CardText cardText = card.getText();

        Bitmap photoResize = null;
        Bitmap composedBitmap = null;
        Bitmap imagePhoto = null;

        try {
            // Picasso's get() loads synchronously, which the worker thread allows; a failed load
            // throws IOException, skips to the outer catch and still reaches shutdown.
            Bitmap imageTemplate = picasso.load(new File(card.getBackgroundPath())).get();

            templateWidth = imageTemplate.getWidth();
            templateHeight = imageTemplate.getHeight();

            // The photo is read from its parent id and title joined as a file path and scaled to
            // the template width; a height of 0 keeps its aspect ratio.
            imagePhoto = picasso.load(new File(photoDisplayed.getParentId() + "/" + photoDisplayed.getTitle())).resize(templateWidth, 0).get();

            try {
                // The target box is the card image's percentages of the template: a 1000x1400
                // template with width 60 and height 50 gives 600x700.
                photoResize = CardUtils.resizePhotoAspectRatio(imagePhoto, (int)(templateWidth * cardImage.getWidth() / 100.0), (int)(templateHeight * cardImage.getHeight() / 100.0));

                imagePhoto.recycle();
                System.gc();

                String textStart = CardUtils.getEllipsisedText(text);

                // No text is drawn when the label has no width, is empty, or shows the placeholder
                // string, either whole or after ellipsizing.
                if (text.getWidth() == 0 || text.getText().equals(Quarera.getAppContext().getResources().getString(R.string.add_text_to_card))
                        || text.getText().toString().length() == 0 || textStart.equals(Quarera.getAppContext().getResources().getString(R.string.add_text_to_card))) {
                    textStart = "";
                }
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                textPaint.setStyle(Paint.Style.FILL);
                // Text size is a percentage of the template height: 5 on a 1400 px template gives
                // 70 px.
                textPaint.setTextSize(templateHeight * cardText.getSize() / 100.0f);
                textPaint.setColor(text.getTextColors().getDefaultColor());
                textPaint.setTypeface(text.getTypeface());
                textPaint.setAntiAlias(true);
                textPaint.setTextAlign(Paint.Align.CENTER);

                Rect textBounds = new Rect();
                textPaint.getTextBounds(textStart, 0, textStart.length(), textBounds);

                Paint paintImage = new Paint();
                paintImage.setAntiAlias(true);
                paintImage.setFilterBitmap(true);
                paintImage.setDither(true);

                //Move the matrix to the photo position in the template
                float[] values = new float[9];
                matrix.getValues(values);
                // Translation is the card image's position plus the caller's offset, both
                // percentages of the template: x 10 and offset 5 on 1000 px give 100 + 50 = 150.
                values[Matrix.MTRANS_X] = (float)(templateWidth * cardImage.getX() / 100.0) + templateWidth * (proportionXOrigin / 100.0f);
                values[Matrix.MTRANS_Y] = (float) (templateHeight * cardImage.getY() / 100.0) + templateHeight * (proportionYOrigin / 100.0f);
                matrix.setValues(values);

                composedBitmap = Bitmap.createBitmap(templateWidth, templateHeight, Bitmap.Config.ARGB_4444);

                Canvas canvas = new Canvas(composedBitmap);
                // Cleared to transparent, so anything not covered by photo or template stays
                // clear.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // The photo goes first and the template over it, so the photo shows only through
                // the template's transparent parts.
                canvas.drawBitmap(photoResize, matrix, paintImage);

                Matrix matrixTemplate = new Matrix();
                canvas.drawBitmap(imageTemplate, matrixTemplate, null);

                // With CENTER alignment, printX is the horizontal middle of the text box: its left
                // edge plus half its width.
                float printX = (float) (templateWidth * cardText.getX() / (100.0)) + (int)(templateWidth * cardText.getWidth() / 100.0) / 2;
                float printY = (float) (templateHeight * cardText.getY() / (100.0));
                // The baseline sits at the box's vertical middle minus (descent + ascent) / 2,
                // which centers the glyphs; with ascent -30 and descent 10 it lands 10 px below
                // the middle.
                canvas.drawText(textStart, printX, printY + (int) (templateHeight * cardText.getHeight() / 100.0) / 2 - (textPaint.descent() + textPaint.ascent()) / 2.0f, textPaint);


                // No dialog means a print card for the cart; a dialog means an eCard to share.
                if (dialog == null) {
                    String file = generateCard(composedBitmap);
                    addCardToCart(file);
                } else {
                    String file = generateECard(composedBitmap);
                    shareECard(file);
                }

                photoResize.recycle();
            } catch (IOException e) {
                // An IOException here comes from writing the file; once it is logged,
                // composedBitmap and the template are still recycled below.
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            composedBitmap.recycle();
            imageTemplate.recycle();
            System.gc();

        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            // Each run builds its own Picasso, so it is shut down here whatever the outcome.
            picasso.shutdown();
        }
    }

    /**
     * Gets the Picasso builder
     * @return Picasso builder
     */
    private Picasso.Builder getPicassoBuilder() {
        // Builds a Picasso with a listener that logs each failed load; the failure still reaches
        // the caller of get().
        Picasso.Builder builder = new Picasso.Builder(Quarera.getAppContext());
        Picasso.Listener listener = new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                Log.e(TAG, "bitmap failed to load");
                exception.printStackTrace();
            }
        };
        builder.listener(listener);
        return builder;
    }

    /**
     * Adds the newly generated file to the cart
     * @param file path to the newly generated file
     */
    private void addCardToCart(String file) {
        // Wraps the saved file as a local Photo and makes it the cart's only item, with the
        // default print product for the configured country.
        Photo photo = new Photo();

        photo.setAppId(APP.LOCAL, "" + file);
        photo.setDateCreation(new Date());
        photo.setDateImport(new Date());

        String filePath = new File(file).getParent();
        photo.setParentId(filePath);
        photo.setTitle("card");
        String versionUrl = "local://" + file;
        photo.addVersion(10000, versionUrl);
        Cart.clear();
        Cart.togglePhoto(photo, PrintProduct.getDefault(Config.getCountry(), "ANDROID", "com.quarera.cardprint"));
        Log.i(TAG, "handleCardGeneration: END");
    }

    /**
     * Generates a card webp image in the external storage directory
     * @param composedBitmap the final built bitmap to convert to an image
     * @return path to the image
     * @throws FileNotFoundException
     */
    private String generateCard(Bitmap composedBitmap) throws FileNotFoundException {
        // The timestamp gives each card its own file; the stream is closed in finally even if
        // compress throws.
        String fileName = Environment.getExternalStorageDirectory().toString() + "/Cardiccino" + System.currentTimeMillis() + ".webp";

        FileOutputStream outputStream = new FileOutputStream(fileName);
        try {
            composedBitmap.compress(Bitmap.CompressFormat.WEBP, 80, outputStream);
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "generateCard: close failed", e);
            }
        }

        return fileName;
    }

    /**
     * Generates an ecard PNG image in the external storage directory
     * @param composedBitmap The final build image card to convert to an image
     * @return path to the image
     * @throws IOException
     */
    private String generateECard(Bitmap composedBitmap) throws IOException {
        // PNG at full quality; the file is made readable by everyone so the app that receives the
        // share can open it.
        String fileName = Environment.getExternalStorageDirectory().toString() + "/Cardiccino" + System.currentTimeMillis() + ".png";

        File file = new File(fileName);

        FileOutputStream outputStream = new FileOutputStream(file);
        composedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        outputStream.flush();
        outputStream.close();
        file.setReadable(true, false);

        return fileName;
    }

    /**
     * Creates a ShareIntent and open the share dialog to share the image
     * @param fileName path to the image to share
     */
    private void shareECard(String fileName) {
        // insert to MediaStore
        ContentValues values = new ContentValues(2);
        // The MediaStore insert returns the content Uri that the share intent sends as its stream.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATA, fileName);
        Uri uri = AbstractActivity.getCurrentActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // Subject and text name the selected card's celebration, looked up by its celebration id.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check my " +  CelebrationManager.getCelebrationById(CardSessionManager.getSelectedCard().getCelebrationId()).getName() + " card!");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey, check my " + CelebrationManager.getCelebrationById(CardSessionManager.getSelectedCard().getCelebrationId()).getName()+
                " card! Craft your own by downloading this app https://share.example/get-app");

        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/png");
        // The share dialog is dismissed before the chooser opens.
        if (dialog != null) {
            dialog.dismiss();
        }
        AbstractActivity.getCurrentActivity().startActivity(Intent.createChooser(shareIntent, "Share your eCard with your friend and family!"));
        Log.i(TAG, "handleCardGeneration: END");
    }
}
