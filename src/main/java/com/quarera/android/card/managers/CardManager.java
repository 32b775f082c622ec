/*
 * Copies the card templates bundled in the app assets under Cards into a Cards folder of the
 * external files directory, then reads every card folder found there back into Card objects.
 * refreshCardList does both in one pass: it may first wipe the folder when the stored version is
 * older than Config.VERSION, then copies only files not yet on disk, then walks the folder two
 * levels deep and parses each card.data JSON together with its two background images. Failures are
 * logged per file or per card so one bad entry does not stop the rest; only an unusable folder
 * makes it return null.
 */
package com.quarera.android.card.managers;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;

import com.quarera.android.Quarera;
import com.quarera.android.card.model.card.Card;
import com.quarera.android.card.model.card.CardImage;
import com.quarera.android.card.model.card.CardText;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.common.tool.ToolException;
import com.quarera.conf.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Card manager from Assets to external files directory.
 */
public class CardManager {
    private static final String TAG = "CardManager";

    /**
     * Returns the cards read from disk after syncing from assets, or null when the Cards folder
     * can neither be found nor created; an empty list means the folder was usable but no complete
     * card was read. All file and asset work runs synchronously on the calling thread.
     */
    public static ArrayList<Card> refreshCardList() {

        ArrayList<Card> resultList = new ArrayList<>();

        final String path = Quarera.getAppContext().getExternalFilesDir(null) + "/Cards/";

        // Check if the directory exists
        File f = new File(path);

        int version = SharedPreferencesManager.getVersion();

        // Only a positive stored version older than the current one wipes the folder, e.g. stored
        // 3 with Config.VERSION 4 deletes it so the new assets are copied in below; a value of 0
        // or less, or one equal to the current version, keeps existing files. This matters because
        // the copy step never overwrites a file that already exists.
        if (version < Config.VERSION && version > 0) {
            deleteRecursive(f);
        }

        // Also reached right after a wipe, since deleteRecursive removes the Cards folder itself,
        // so it is recreated here.
        if (!f.exists() && !f.mkdirs()) {
            Log.e(TAG, "Impossible to create or access to the Cards directory !");
            // Callers must check for null; CelebrationManager.generateCelebrations then falls back
            // to celebrations without cards.
            return null;
        } else {
            // Copy the assets Cards Folder to the Phone
            try {
                final AssetManager assetManager = Quarera.getAppContext()
                        .getAssets();

                String dir = "Cards";
                // Entries are asset paths that include the Cards prefix; the substring below
                // strips it plus one separator, e.g. Cards/a/b/card.data becomes a/b/card.data
                // under the external folder.
                ArrayList<String> paths = Quarera.getAssetIndexOfDirectory(dir);
                for (String p : paths) {
                    Log.d(TAG, "path = " + p);
                    File destFile = new File(f.getPath() + "/" + p.substring(dir.length() + 1));
                    Log.d(TAG, "file path = " + destFile.getAbsolutePath());

                    // Check if the file exists
                    if (!destFile.exists()) {
                        try {
                            // We need to create the parent folder
                            File dirFile = destFile.getParentFile();
                            // Card files sit two folders below Cards, and createNewFile does not
                            // create parent folders, so they are made first.
                            if (dirFile != null && !dirFile.exists()) {
                                dirFile.mkdirs();
                            }


                            // False means something already exists at that path, and the copy is
                            // skipped.
                            if (destFile.createNewFile()) {
                                InputStream inputStream = null;
                                OutputStream outputStream = null;

                                try {
                                    inputStream = assetManager.open(p);
                                    outputStream = new FileOutputStream(destFile);

                                    byte[] buffer = new byte[1024];
                                    int length;
                                    // Copies in 1 KB chunks and writes only the bytes actually
                                    // read, so the last partial chunk is not padded.
                                    while ((length = inputStream.read(buffer)) > 0) {
                                        outputStream.write(buffer, 0, length);
                                    }
                                } finally {
                                    // The nested finally still closes the output stream when
                                    // closing the input stream throws.
                                    try {
                                        if (inputStream != null) inputStream.close();
                                    } finally {
                                        if (outputStream != null) outputStream.close();
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // A failed file is removed and logged, and the loop goes on with the next asset.
                            destFile.delete();
                            Log.e(TAG,
                                    "Impossible to create the Card file " + destFile.getAbsolutePath() + "!\n" + ToolException.stack2string(e));
                        }
                    }
                }

            } catch (Exception e) {
                // An error listing or opening the assets ends up here; loading below still goes on
                // with whatever files are already on disk.
                e.printStackTrace();
            }

            // Load the assets in the class
            for (File celebrationFile : f.listFiles()) {
                // The expected layout is Cards/<group folder>/<card folder>/; plain files at the
                // first level are ignored, and a second-level entry that is not a folder fails the
                // exists checks below and is skipped.
                if (celebrationFile.isDirectory()) {
                    for (File f1 : celebrationFile.listFiles()) {
                        try {
                            Card c = new Card();

                            File fileBg = new File(f1.getAbsolutePath() + "/background.png");
                            File fileThumb = new File(f1.getAbsolutePath() + "/background_thumb.jpg");
                            File fileData = new File(f1.getAbsolutePath() + "/card.data");

                           // The files should always exist, but in the case something has happen somewhere ...
                            if (fileBg.exists() && fileData.exists() && fileThumb.exists()) {
                                // A card is built only when all three files are present; otherwise
                                // that folder is passed over without a log.
                                c.setBackgroundPath(fileBg.getAbsolutePath());
                                c.setBackgroundThumbPath(fileThumb.getAbsolutePath());



                                // Now time to create the class card !
                                Scanner s = new Scanner(fileData);
                                JSONObject jsonObject;
                                try {
                                    // The \Z delimiter makes next() return the whole file as one
                                    // token, so the full JSON text is parsed at once; an empty
                                    // file makes next() throw, and the outer catch then skips the
                                    // card.
                                    jsonObject = new JSONObject(s.useDelimiter("\\Z").next());
                                } finally {
                                    s.close();
                                }

                                // Read the id
                                try {
                                    // id and celebration_id each have their own catch: a missing
                                    // or bad value leaves that field unset but keeps the card,
                                    // unlike the image and text fields below. The id is stored as
                                    // text, so a numeric 7 and a string "7" give the same id.
                                    Object value = jsonObject.get("id");
                                    if ( value != null && String.valueOf(value) != null )
                                        c.setId(String.valueOf(value));
                                } catch ( Exception e ) {
                                    e.printStackTrace();
                                }

                                // Read the celebration_id

                                try {
                                    Object value = jsonObject.get("celebration_id");
                                    if (value != null) {
                                        Log.d(TAG, "celebration_id = " + value.toString());
                                        // Accepts a number or a numeric string, e.g. 12 or "12"
                                        // both give 12; a value such as "12.0" throws
                                        // NumberFormatException and no celebration id is set from
                                        // the file.
                                        c.setCelebration_id(Integer.valueOf(value.toString()));
                                    }
                                }catch ( Exception e ) {
                                    e.printStackTrace();
                                }

                                // Read the images
                                JSONObject imageJsonObject = jsonObject.getJSONObject("images");
                                // From here every key is required: a missing images or texts
                                // object, or any missing field in them, throws and the outer catch
                                // drops the whole card.
                                CardImage cardImage = new CardImage();
                                cardImage.setX(imageJsonObject.getDouble("x"));
                                cardImage.setY(imageJsonObject.getDouble("y"));
                                cardImage.setWidth(imageJsonObject.getDouble("width"));
                                cardImage.setHeight(imageJsonObject.getDouble("height"));
                                // Rotation, like text size below, is read as a double and narrowed
                                // to float.
                                cardImage.setRotation((float) imageJsonObject.getDouble("rotation"));

                                c.setImage(cardImage);

                                // Read the texts
                                JSONObject textJsonObject = jsonObject.getJSONObject("texts");
                                CardText cardText = new CardText();
                                cardText.setDefaultText(textJsonObject.getString("defaultText"));
                                cardText.setX(textJsonObject.getDouble("x"));
                                cardText.setY(textJsonObject.getDouble("y"));
                                cardText.setWidth(textJsonObject.getDouble("width"));
                                cardText.setHeight(textJsonObject.getDouble("height"));
                                // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB; a
                                // value it cannot parse throws IllegalArgumentException and the
                                // card is skipped.
                                cardText.setColor(Color.parseColor(textJsonObject.getString("color")));
                                cardText.setSize((float) textJsonObject.getDouble("size"));
                                cardText.setRotation((float) textJsonObject.getDouble("rotation"));
                                cardText.setMaxLines(textJsonObject.getInt("maxLines"));
                                String ali = textJsonObject.getString("alignment");
                                // Any value other than exactly left or right, including center, a
                                // different letter case or a typo, falls back to Gravity.CENTER.
                                if (ali.equals("left"))
                                    cardText.setAlignment(Gravity.LEFT);
                                else if (ali.equals("right"))
                                    cardText.setAlignment(Gravity.RIGHT);
                                else
                                    cardText.setAlignment(Gravity.CENTER);

                                cardText.setUnderlined(textJsonObject.getBoolean("underlined"));
                                cardText.setBold(textJsonObject.getBoolean("bold"));
                                cardText.setItalic(textJsonObject.getBoolean("italic"));
                                cardText.setShadow(textJsonObject.getBoolean("shadow"));
                                c.setText(cardText);

                                // Only fully parsed cards reach the list, in the order listFiles
                                // returns, which the platform does not guarantee.
                                resultList.add(c);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Impossible to read the Card file " + f1.getAbsolutePath() + "!\n" + ToolException.stack2string(e));
                        }
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * Children are deleted before the directory itself because File.delete fails on a non-empty
     * directory; results are ignored, so files that survive are then kept by the copy step.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
