/*
 * Static helpers for building card images: scaling a photo so it covers a box, loading a rotated
 * thumbnail bitmap, rebuilding a TextView's ellipsized text, measuring text width and snapshotting
 * a view. The helpers keep no state of their own; each works on its arguments and on the shared
 * bitmap loader and memory cache.
 */
package com.quarera.android.card.utils;

import android.graphics.Bitmap;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quarera.android.tools.BitmapLoader;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.android.widget.BitmapDrawable;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.interfaces.Thumbable;

public class CardUtils {
    /**
     * Scales bm so it covers at least newWidth by newHeight, keeping its ratio; returns null if
     * either target is zero or negative.
     */
    public static Bitmap resizePhotoAspectRatio(Bitmap bm, float newWidth, float newHeight) {
        if(newHeight > 0 && newWidth > 0) {

            int width = bm.getWidth();
            int height = bm.getHeight();

            // Width the photo would have at the target height, and below it the height at the
            // target width. Example: 400x300 into 200x200 gives 266 and 150; the photo is wider
            // than tall and 266 already reaches 200, so it is scaled to 266x200.
            int newBmWidth = (int) (width * newHeight) / height;

            int newBmHeight = (int) (height * newWidth) / width;

            // Grow by 10% steps until the photo covers the requested area
            if (width > height) {
                int scaledHeight = (int) newHeight;
                // Each step grows by 10%, truncated back to int, and by at least 1. Growth
                // therefore stops at the first step that reaches the target, and it can overshoot
                // by up to 10%, or by 1 for small sizes.
                while (newBmWidth < newWidth) {
                    newBmWidth = Math.max(newBmWidth + 1, (int) (newBmWidth * 1.1f));
                    // Height grows by the same factor as the width, truncated back to int by the
                    // compound assignment.
                    scaledHeight *= 1.1f;
                }
                bm = Bitmap.createScaledBitmap(bm, newBmWidth, scaledHeight, true);
            } else {
                int scaledWidth = (int) newWidth;
                while (newBmHeight < newHeight) {
                    newBmHeight = Math.max(newBmHeight + 1, (int) (newBmHeight * 1.1f));
                    scaledWidth *= 1.1f;
                }
                bm = Bitmap.createScaledBitmap(bm, scaledWidth, newBmHeight, true);
            }

            return bm;
        }
        else {
            return null;
        }
    }


    /**
     * Loads a bitmap of at most maxWidth by maxHeight through BitmapLoader, with the rotation of a
     * Photo or of a PrintItem's photo and 0 for anything else. Returns null if no drawable comes
     * back, or if memory runs out, in which case half the memory cache is cleared first.
     */
    public static Bitmap getBitmap(Thumbable thumbable, int maxWidth, int maxHeight) {
        String thumbUrl = thumbable.getDirectUrl(maxWidth, maxHeight);
        String realUrl = BitmapLoader.get().getRealUrl(thumbUrl);
        Bitmap bitmap = null;

        int rotation = 0;
        try {
            if (thumbable instanceof Photo) {
                Photo photo = (Photo) thumbable;
                rotation = photo.getRotation();
            } else if (thumbable instanceof PrintItem) {
                PrintItem item = (PrintItem) thumbable;
                rotation = item.getPhoto().getRotation();
            }

            BitmapDrawable bitmapDrawable = BitmapLoader.get().getBitmapDrawable(realUrl, maxWidth, maxHeight, rotation);

            if (bitmapDrawable != null)
                bitmap = bitmapDrawable.getBitmap();

        } catch (OutOfMemoryError e) {
            MemoryCache.get().clearHalf();
        }
        return bitmap;
    }

    /**
     * Returns the label's text as laid out: each line but the last is taken as the paint breaks it
     * at the label's width, and whatever is left is ellipsized at the end to fit one more line.
     */
    public static String getEllipsisedText(TextView label) {
        String text = label.getText().toString();

        int height = label.getLineCount();
        int width = label.getWidth();
        int l = text.length();

        TextUtils.TruncateAt where = TextUtils.TruncateAt.END;
        TextPaint p = label.getPaint();
        StringBuffer buffer = new StringBuffer();
        int line = 0, start = 0, count = l;

        for (line = 0; line < height - 1; ++line) {
            int n = p.breakText(text, start, count, true, width, null);

            // The rest of the text fits on this line, so it is copied whole and nothing gets
            // ellipsized.
            if (n >= count - start) {
                buffer.append(text.substring(start));
                start = l;
                break;
            }

            n += start;
            // A newline inside the fitted chunk ends the line there, and the newline is kept.
            int last = text.lastIndexOf('\n', n - 1);
            if (last >= start && last < n) {
                buffer.append(text.substring(start, last + 1));
                start = last + 1;
                continue;
            }

            last = text.lastIndexOf(' ', n - 1);
            // There is no space to break at, so the line is cut mid-word at the fitted length.
            if (last < start) {
                buffer.append(text.substring(start, n));
                start = n;
                continue;
            }

            buffer.append(text.substring(start, last + 1));
            start = last + 1;
        }

        if (start < l) {
            CharSequence trunc = text.subSequence(start, l);
            buffer.append(TextUtils.ellipsize(trunc, p, width, where));
        }

        return buffer.toString();
    }

    public static boolean isTooLarge(TextView text, int newWidth, String s) {
        float textWidth = text.getPaint().measureText(s);
        return (textWidth >= newWidth);
    }

    /**
     * The drawing cache bitmap is copied before the cache is turned off, because turning it off
     * releases that bitmap.
     */
    public static Bitmap createBitmapFromView(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }
}
