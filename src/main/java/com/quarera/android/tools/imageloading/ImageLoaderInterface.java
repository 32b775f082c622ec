/*
 * Defines the operations that load a photo URL into an ImageView or a bitmap callback at a given
 * size. Each method matches one screen or use, and one implementation serves all callers through
 * the manager.
 */
package com.quarera.android.tools.imageloading;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoaderInterface
{

    /**
     * useBitmapTransition selects a cross-fade instead of a placeholder-and-thumbnail load.
     */
    void loadGalleryPhoto(ImageView imageView, String photoUrl, int width, int height, boolean useBitmapTransition);

    void loadGalleryPhotoCropped(ImageView imageView, String photoUrl, int width, int height, ImageLoaderManager.ImageLoadedListener callback);

    void loadGalleryPreviewSizesPhoto(ImageView imageView, String photoUrl, int width, int height, ImageLoaderManager.ImageLoadedListener callback);

    /**
     * thumbnailSizeMultiplier sets the fraction of the full size used for the preview shown while
     * loading.
     */
    void loadCropScreenPhoto(ImageView imageView, String photoUrl, int width, int height, float thumbnailSizeMultiplier);

    void loadCropScreenFiltersPhoto(ImageView imageView, String photoUrl, int width, int height);

    void loadCropScreenThumb(ImageView imageView, String photoUrl, int width, int height, ImageLoaderManager.ImageLoadedListener callback);

    void loadFullScreenPhoto(ImageView imageView, String photoUrl, int width, int height, float thumbnailSizeMultiplier);

    /**
     * Loads at the image's own size and hands the bitmap to the listener without touching any
     * view.
     */
    void loadBitmap(Context context, String url, ImageLoaderManager.ImageLoadedListener listener);
}
