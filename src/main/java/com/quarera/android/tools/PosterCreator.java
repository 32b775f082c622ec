/*
 * Builds LayerDrawable previews from photos: a stack of up to three photos from a print order, and
 * a square collage grid of three, four or nine photos. Both paths get each bitmap the same way.
 * They try the memory cache at the wanted size, then at the maximum thumbnail size, and only then
 * load it through BitmapLoader with the photo's orientation, before center-cropping it to a
 * square. Each path then places its layers by insets inside a square of displaySize. It returns
 * null when there are too few photos, when the first bitmap is missing, or when any exception
 * occurs.
 */
package com.quarera.android.tools;

import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.quarera.android.tools.cache.ImageSettings;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.android.widget.BitmapDrawable;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintOrderMulti;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosterCreator {

    /**
     * Caps on how many photos each drawable uses; a collage needs at least three photos and uses
     * nine only when it is given nine or more.
     */
    public static final int NB_MAX_PICTURES_LAYERED = 3;
    public static final int NB_MAX_PICTURES_COLLAGE = 9;
    public static final int NB_MIN_PICTURES_COLLAGE = 3;

    private static final Logger LOG = LoggerFactory.getLogger(PosterCreator.class);

    /**
     * Uses the print order Cart holds at call time.
     */
    public static LayerDrawable getLayerDrawable(int displaySize) {
        return getLayerDrawable(displaySize, Cart.getPrintOrderMulti());
    }

    public static LayerDrawable getCollageDrawable(int displaySize, Collection<Photo> collage) {
        return computeCollageDrawable(displaySize, collage);
    }

    private static LayerDrawable computeCollageDrawable(int displaySize, Collection<Photo> collage) {

        try {
            // The copy gives indexed access, so the first photos in the collection's iteration
            // order are the ones drawn.
            List<Photo> photos = new ArrayList<Photo>(collage);

            if (photos.isEmpty()) {
                return null;
            }

            final int count = photos.size();
            if (count < NB_MIN_PICTURES_COLLAGE) {
                return null;
            }

            // Picks how many cells to fill: 3 photos give 3, 4 give 4, 5 to 8 are cut to 4, and 9
            // or more are cut to 9, so only a 2x2 or 3x3 grid is ever laid out.
            int count2 = 4;

            if (count >= NB_MAX_PICTURES_COLLAGE) {
                count2 = NB_MAX_PICTURES_COLLAGE;
            } else if (count > count2) {
                count2 = count2;
            } else {
                count2 = count;
            }

            Drawable drawables[] = new Drawable[count2];

            BitmapDrawable bd;
            Bitmap b;
            android.graphics.drawable.BitmapDrawable bitmapDrawable;
            // Bitmaps are fetched at half the display size for both grids, so in the 3x3 grid each
            // fetched bitmap is larger than its cell.
            int sizeForOne = displaySize / 2;
            String urlToDsiplay;
            String realUrl;

            for (int i = 0; i < count2; i++) {

                realUrl = BitmapLoader.get().getRealUrl(photos.get(i).getDirectUrl(sizeForOne, sizeForOne));

                b = MemoryCache.get().getBitmap(realUrl);
                if (b == null) {
                    urlToDsiplay = BitmapLoader.get()
                            .getRealUrl(photos.get(i).getDirectUrl(SizeManager.getMaxPhotoThumbnailSize(), SizeManager.getMaxPhotoThumbnailSize()));
                    b = MemoryCache.get().getBitmap(urlToDsiplay);
                }

                // Loads only when neither cached size is present; any exception thrown while
                // loading ends the whole method with null rather than skipping this photo.
                if (b == null) {
                    String url = realUrl;
                    int orientation = ImageManager.getOrientation(photos.get(i));

                    bd = BitmapLoader.get().getBitmapDrawable(
                            url, sizeForOne, sizeForOne, orientation);
                    b = bd.getBitmap();
                }

                // A photo whose bitmap stays null leaves its slot in drawables empty.
                if (b != null) {

                    // The thumbnail fallback can have any size, so each bitmap is center-cropped
                    // to the square cell size first.
                    b = ImageManager.scaleCenterCrop(b, sizeForOne, sizeForOne);
                    bitmapDrawable = new com.quarera.android.widget.BitmapDrawable(b);

                    drawables[i] = bitmapDrawable;
                }
            }

            // Only the first slot is checked; without a first bitmap no drawable is built.
            if (drawables[0] != null) {

                LayerDrawable layerDrawable = new LayerDrawable(drawables);

                int padding;
                int padding2;

                if (count2 == NB_MAX_PICTURES_COLLAGE) {
                    // 3x3 grid: padding is the gap, padding2 the cell size
                    padding = SizeManager.getScaledSize(4);
                    // If the scaled gap is 4 and displaySize is 300, the cell is (300 - 16) / 3 =
                    // 94, and layer 0 gets insets 4, 4, 202, 202. Layers run row by row, three per
                    // row, and the integer remainder goes to the middle column (300 - 2 * 102 =
                    // 96).
                    padding2 = (displaySize - padding * 4) / 3;

                    layerDrawable.setLayerInset(0, padding, padding, displaySize - (padding2 + padding), displaySize - (padding2 + padding));
                    layerDrawable.setLayerInset(1, padding2 + padding * 2, padding, padding2 + padding * 2, displaySize - (padding2 + padding));
                    layerDrawable.setLayerInset(2, displaySize - (padding2 + padding), padding, padding, displaySize - (padding2 + padding));
                    layerDrawable.setLayerInset(3, padding, padding * 2 + padding2, displaySize - (padding2 + padding), padding * 2 + padding2);
                    layerDrawable.setLayerInset(4, padding2 + padding * 2, padding2 + padding * 2, padding2 + padding * 2, padding2 + padding * 2);
                    layerDrawable.setLayerInset(5, displaySize - (padding2 + padding), padding2 + padding * 2, padding, padding2 + padding * 2);
                    layerDrawable.setLayerInset(6, padding, displaySize - (padding2 + padding), displaySize - (padding2 + padding), padding);
                    layerDrawable.setLayerInset(7, padding2 + padding * 2, displaySize - (padding2 + padding), padding2 + padding * 2, padding);
                    layerDrawable.setLayerInset(8, displaySize - (padding2 + padding), displaySize - (padding2 + padding), padding, padding);

                } else {

                    // 2x2 grid; with 3 photos the bottom right cell stays empty
                    padding = SizeManager.getScaledSize(4);
                    // If the scaled gap is 4 and displaySize is 300, the cell is (300 - 12) / 2 =
                    // 144, and layer 0 gets insets 4, 4, 152, 152 for the top left cell. Layer 1
                    // is top right, layer 2 bottom left and layer 3 bottom right.
                    padding2 = (displaySize - padding * 3) / 2;

                    layerDrawable.setLayerInset(0, padding, padding, padding2 + padding * 2, displaySize - (padding2 + padding));
                    layerDrawable.setLayerInset(1, padding2 + padding * 2, padding, padding, padding2 + padding * 2);
                    layerDrawable.setLayerInset(2, padding, padding * 2 + padding2, padding * 2 + padding2, padding);
                    // The layer array has only count2 entries, so index 3 exists only with four
                    // photos.
                    if (count2 == 4) {
                        layerDrawable.setLayerInset(3, padding2 + padding * 2, padding2 + padding * 2, padding, padding);
                    }
                }

                return layerDrawable;
            }

        } catch (Exception e) {

            // The failure is logged and printed, then control falls through to the final null.
            LOG.error("PosterCreator" + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stacks up to three photos of the given print order, each tinted by the image settings of its
     * print item; photos after the third are ignored.
     */
    public static LayerDrawable getLayerDrawable(int displaySize, PrintOrderMulti printOrderMulti) {

        try {
            List<Photo> photos = new ArrayList<Photo>(printOrderMulti.getPrintItemPhotos());

            if (photos.isEmpty()) {
                return null;
            }

            int count = photos.size();
            if (count > NB_MAX_PICTURES_LAYERED) {
                count = NB_MAX_PICTURES_LAYERED;
            }

            Drawable drawables[] = new Drawable[count];
            BitmapDrawable bd;
            Bitmap b;
            android.graphics.drawable.BitmapDrawable bitmapDrawable;
            String urlToDsiplay;
            String realUrl;

            for (int i = 0; i < count; i++) {

                // Fetched at the full display size, since each layer covers nearly the whole
                // square.
                realUrl = BitmapLoader.get().getRealUrl(photos.get(i).getDirectUrl(displaySize, displaySize));

                b = MemoryCache.get().getBitmap(realUrl);
                if (b == null) {
                    urlToDsiplay = BitmapLoader.get()
                            .getRealUrl(photos.get(i).getDirectUrl(SizeManager.getMaxPhotoThumbnailSize(), SizeManager.getMaxPhotoThumbnailSize()));
                    b = MemoryCache.get().getBitmap(urlToDsiplay);
                }

                if (b == null) {
                    String url = realUrl;
                    int orientation = ImageManager.getOrientation(photos.get(i));

                    bd = BitmapLoader.get().getBitmapDrawable(
                            url, displaySize, displaySize, orientation);
                    b = bd.getBitmap();
                }

                if (b != null) {

                    // The filter comes from the print item that holds this photo, so the preview
                    // shows that item's color settings.
                    ColorMatrixColorFilter filter = ImageSettings.getColorMatrixColorFilter(printOrderMulti.getPrintItem(photos.get(i)));
                    b = ImageManager.scaleCenterCrop(b, displaySize, displaySize, filter);
                    bitmapDrawable = new com.quarera.android.widget.BitmapDrawable(b);
                    drawables[i] = bitmapDrawable;
                }
            }

            // With three photos and a missing third bitmap, countUsed drops to 2, or to 1 if the
            // second is missing too. A missing second with a present third still counts as 3, and
            // two photos stay at 2 whatever loaded.
            int countUsed = count;

            if (count == 3) {
                if (drawables[2] == null) {
                    if (drawables[1] == null) {
                        countUsed = 1;
                    } else {
                        countUsed = 2;
                    }
                }
            }

            if (drawables[0] != null) {

                LayerDrawable layerDrawable = new LayerDrawable(drawables);

                // LayerDrawable draws later layers on top. Layer 0 is shifted to the bottom right,
                // layer 1 is centered, and layer 2 sits on top shifted to the top left, each one
                // padding1 smaller than the square in both directions.
                if (countUsed > 2) {

                    int padding1 = SizeManager.getScaledSize(10);
                    int padding2 = SizeManager.getScaledSize(5);

                    layerDrawable.setLayerInset(0, padding1, padding1, 0, 0);
                    layerDrawable.setLayerInset(1, padding2, padding2, padding2, padding2);
                    layerDrawable.setLayerInset(2, 0, 0, padding1, padding1);

                } else if (countUsed > 1) {

                    // The first photo is shifted down and right, and the second, drawn on top, is
                    // shifted up and left; a single layer gets no inset and fills the square.
                    int padding = SizeManager.getScaledSize(5);
                    layerDrawable.setLayerInset(0, padding, padding, 0, 0);
                    layerDrawable.setLayerInset(1, 0, 0, padding, padding);
                }

                return layerDrawable;
            }

        } catch (Exception e) {
            // Logged without a stack trace; the method then returns null.
            LOG.error("PosterCreator" + e.getMessage());

        }

        return null;
    }
}
