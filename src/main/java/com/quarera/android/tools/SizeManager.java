/*
 * Computes pixel sizes for layout: screen dimensions from the default display, thumbnail widths
 * from resources, dp conversions, and the exact measure of the card wrapper around a thumbnail
 * image. Cached values live in static fields that start at -1, are filled on first use and are
 * then kept for the life of the process. getThumbCardImageViewSize combines the screen width, the
 * photo's orientation, the product's min and max proportions and the card padding resources into
 * exact measure specs, then reads the wrapper's measured size back.
 */
package com.quarera.android.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quarera.android.Quarera;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PhotoVersion;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.conf.Config;

public class SizeManager {

  private static final String TAG = "SizeManager";
  static Context context = Quarera.getAppContext();

  private static int pixelThumbSize = -1;
  private static int pixelPhotoThumbSize = -1;
  private static int maxScreenSize = -1, minScreenSize = -1;

  public static Point getScreenSize() {
    Point size = new Point();
    WindowManager windowManager = (WindowManager) Quarera.getAppContext()
        .getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getSize(size);
    return size;
  }

  public static int getMaxThumbnailSize() {
    if (pixelThumbSize < 0) {
      pixelThumbSize = (int) context.getResources().getDimension(R.dimen.thumbnail_width);
    }
    return pixelThumbSize;
  }

  public static int getMaxPhotoThumbnailSize() {
    if (pixelPhotoThumbSize < 0) {
      pixelPhotoThumbSize = (int) context.getResources().getDimension(R.dimen.photo_thumbnail_width);
    }
    return pixelPhotoThumbSize;
  }

  public static int getMaxScreenSizePx() {
    // Both extremes are stored together, so whichever getter runs first also fills the other;
    // taking max and min gives the same values in portrait and landscape.
    if (maxScreenSize < 0) {
      Point wh = getScreenSize();
      maxScreenSize = Math.max(wh.x, wh.y);
      minScreenSize = Math.min(wh.x, wh.y);
    }
    return maxScreenSize;
  }

  public static int getMinScreenSizePx() {
    if (minScreenSize < 0) {
      Point wh = getScreenSize();
      maxScreenSize = Math.max(wh.x, wh.y);
      minScreenSize = Math.min(wh.x, wh.y);
    }
    return minScreenSize;
  }

  public static int getScaledSize(float dp) {
    // scaledDensity also includes the user's font scale, unlike getPixelsFromDip, which uses plain
    // density; the product is truncated toward zero.
    float dv = Quarera.getAppContext().getResources().getDisplayMetrics().scaledDensity;
    return (int) (dp * dv);
  }

  public static int getPixelsFromDip(Context c, int dipValue) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, c.getResources()
        .getDisplayMetrics());
  }

  public static Point getThumbCardImageViewSize(ImageView imageView,
                                                PrintItem printItem, int columnsCount) {
    Point constrainedSize;
    View wrapper = (View) imageView.getParent();
    // Without layout params the wrapper is not measured here, and the returned point is whatever
    // its last measure left.
    if (wrapper.getLayoutParams() != null) {
      Resources res = imageView.getContext().getResources();
      int textHeight = getScaledSize(32.0f);
      int columnWidth = SizeManager.getScreenSize().x / columnsCount;
      int cardHeight;
      try {
        PhotoVersion freePhotoVersion = printItem.getPhoto().getVersionMax();
        int rotation = printItem.getPhoto().getRotation();

        int width = 0, height = 0;
        // A photo rotated a quarter turn is shown with its sides swapped, so width and height are
        // exchanged before the orientation is judged.
        if (rotation == 90 || rotation == 270) {
          width = freePhotoVersion.getHeight();
          height = freePhotoVersion.getWidth();
        } else {
          width = freePhotoVersion.getWidth();
          height = freePhotoVersion.getHeight();
        }
        final boolean portrait = height > width;
        PrintProduct p =
            PrintProduct.getFromId(Config.getCountry(), "ANDROID",
                Quarera.getAppPackageName(), printItem.getProductId());
        // The card is as tall as the product's proportion gives for the column width, plus room
        // for text; with a 540 px column, min 10 and max 15, a portrait photo gives 540/10*15 =
        // 810 px before the text height is added.
        if (portrait) cardHeight = Math.round(columnWidth / p.getMin() * p.getMax()) + textHeight;
        else cardHeight = Math.round(columnWidth / p.getMax() * p.getMin()) + textHeight;
      } catch (NullPointerException e) {
        Log.d(TAG, "getThumbCardImageViewSize: null");
        cardHeight = columnWidth + textHeight;
      }
      float cornerRadius = res.getDimension(R.dimen.thumb_card_preview_corner_radius);
      // This is the inset of a rounded corner; with a radius of 8 it is about 2.34, so with a max
      // elevation of 4 xPadding becomes ceil(6.34) = 7 and yPadding ceil(8.34) = 9.
      double systemPadding = (1 - 1 / Math.sqrt(2)) * cornerRadius;
      float maxElevation = res.getDimension(R.dimen.thumb_card_preview_system_maxelevation);
      int xPadding = (int) Math.ceil(systemPadding + maxElevation);
      int yPadding = (int) Math.ceil(systemPadding + maxElevation * 1.5f);
      int margin = (int) (res.getDimension(R.dimen.thumb_card_preview_image_margin)*2);
      // the width only subtracts a single image margin
      int byMargin = (xPadding * 2) + (int) res.getDimension(R.dimen.thumb_card_preview_image_margin);
      // The height loses both image margins plus the padding on top and bottom.
      int bzMargin = margin + (yPadding * 2);
      // EXACTLY specs ask the wrapper to take these sizes, and the result is read back from its
      // measured width and height below.
      wrapper.measure(View.MeasureSpec.makeMeasureSpec(columnWidth - byMargin, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(cardHeight - bzMargin, View.MeasureSpec.EXACTLY));
    }
    constrainedSize = new Point(
        wrapper.getMeasuredWidth(),
        wrapper.getMeasuredHeight());
    return constrainedSize;
  }

  public static Point getOrderDetailImageViewSize(ImageView imageView) {
    Point constrainedSize;
    View wrapper = (View) imageView.getParent();
    if (wrapper.getLayoutParams() != null) {
      // A fixed 160 square scaled with the font-aware density, independent of the screen width.
      wrapper.measure(
          View.MeasureSpec.makeMeasureSpec(getScaledSize(160), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(getScaledSize(160), View.MeasureSpec.EXACTLY));
    }
    constrainedSize = new Point(
        wrapper.getMeasuredWidth(),
        wrapper.getMeasuredHeight());
    return constrainedSize;
  }
}
