/*
 * Gives screens static entry points for loading photos: each one creates the shared loader if
 * needed, asks PhotoManager for a URL matching the wanted size, does nothing when that URL is
 * empty, and delegates to the loader. Crop and preview methods pass a listener that runs once the
 * bitmap is in the view; it sets the view's layout and switches the scale type to MATRIX. Then it
 * applies a matrix that ImageTransformationManager builds from the bitmap size, view size, crop
 * values and print product. Several methods cast the Thumbable to PrintItem or Photo and rely on
 * the caller passing that type.
 */
package com.quarera.android.tools.imageloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.PhotoManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.interfaces.Thumbable;
import com.quarera.conf.Config;

public class ImageLoaderManager
{

    /**
     * Called with the loaded bitmap; for view loads this happens after the bitmap has been set on
     * the view.
     */
    public interface ImageLoadedListener
    {
        void onImageLoaded(Bitmap bitmap);
    }

    /**
     * Shared by all static methods; every public method calls createLoaderImpl before using it.
     */
    private static ImageLoaderInterface mImageLoaderImpl;

    /**
     * Sets the <code>ImageView</code> source to the URL of a gallery photo.
     */
    public static void loadSplashGalleryPhoto(ImageView imageView, Thumbable photo, int width, int height)
    {
        createLoaderImpl();
        String url = PhotoManager.getPhotoUrl(photo, width, height);
        // A zero dimension is reported but does not stop the load. The cast means a Thumbable that
        // is not a Photo throws ClassCastException in this case.
        if (width == 0 || height == 0)
        {
            Analytics.trackPhotoWithZeroSize((Photo) photo, width, height);
        }
        // An empty URL skips the load and leaves the view showing what it had before.
        if (!url.isEmpty())
        {
            // false selects the placeholder-and-thumbnail path, which also records this size for
            // later preview and crop loads of the URL.
            mImageLoaderImpl.loadGalleryPhoto(imageView, url, width, height, false);
        }
    }

    /**
     * Sets the <code>ImageView</code> source to the User photo
     */
    public static void loadUserAccountAvatar(ImageView imageView, Thumbable user, int width, int height)
    {
        createLoaderImpl();
        String url = PhotoManager.getPhotoUrl(user, width, height);
        if (!url.isEmpty())
        {
            mImageLoaderImpl.loadGalleryPhoto(imageView, url, width, height, false);
        }
    }

    /**
     * Sets the <code>ImageView</code> source to the URL of an Album Cover.
     */
    public static void loadSplashAlbumPhoto(ImageView imageView, Thumbable user, int width, int height)
    {
        createLoaderImpl();
        String url = PhotoManager.getPhotoUrl(user, width, height);
        if (!url.isEmpty())
        {
            // true selects the cross-fade path, which records no size.
            mImageLoaderImpl.loadGalleryPhoto(imageView, url, width, height, true);
        }
    }

    public static void loadCropScreenPhoto(ImageView imageView, Thumbable photo, int width, int height)
    {
        createLoaderImpl();
        String url = PhotoManager.getPhotoUrl(photo, width, height);
        if (!url.isEmpty())
        {
            // 0.1f is used only when no size has been recorded for the URL; a 1080x1080 request
            // then shows about a 108x108 preview first.
            mImageLoaderImpl.loadCropScreenPhoto(imageView, url, width, height, 0.1f);
        }
    }

    public static void loadFullScreenPhoto(ImageView imageView, Thumbable photo, int width, int height)
    {
        createLoaderImpl();
        String url = PhotoManager.getPhotoUrl(photo, width, height);
        if (!url.isEmpty())
        {
            mImageLoaderImpl.loadFullScreenPhoto(imageView, url, width, height, 0.1f);
        }
    }

    public static void loadCropScreenThumb(final ImageView imageView,
                                           final Thumbable photo,
                                           final int width,
                                           final int height,
                                           final int viewgroupWidth,
                                           final int viewgroupHeight,
                                           final float[] cropInfos)
    {
        createLoaderImpl();
        String url = PhotoManager.getPhotoUrl(photo, width, height);
        if (!url.isEmpty())
        {
            // The callback casts photo to PrintItem, so callers must pass a PrintItem or the load
            // ends in ClassCastException.
            mImageLoaderImpl.loadCropScreenThumb(imageView, url, width, height, new ImageLoadedListener()
            {
                @Override
                public void onImageLoaded(Bitmap bitmap)
                {
                    PrintItem printItem = (PrintItem) photo;
                    PrintProduct printProduct = PrintProduct.getFromId(Config.getCountry(),
                            "ANDROID",
                            Quarera.getAppPackageName(),
                            printItem.getProductId());

                    // ImageView applies the image matrix only under ScaleType.MATRIX, so the scale
                    // type must be set before the matrix can take effect.
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    // The matrix fits the bitmap to the enclosing view group's size passed in by
                    // the caller, not to the ImageView's own size.
                    Matrix cropInfoMatrix = ImageTransformationManager.getCropInfoMatrix(
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            viewgroupWidth, viewgroupHeight,
                            cropInfos, printProduct);
                    imageView.setImageMatrix(cropInfoMatrix);
                }
            });
        }
    }

    /**
     * Sets the <code>ImageView</code> source to the photo shown on the filters screen.
     */
    public static void loadCropScreenFiltersPhoto(final ImageView imageView, Thumbable photo, int width, int height)
    {
        createLoaderImpl();
        String url = PhotoManager.getPhotoUrl(photo, width, height);
        if (!url.isEmpty())
        {
            mImageLoaderImpl.loadCropScreenFiltersPhoto(imageView, url, width, height);
        }

    }

    /**
     * Sets the <code>ImageView</code> source to the photo previewed with the product ratio.
     */
    public static void loadPreviewSizesPhoto(ImageView imageView, PrintProduct mPrintProduct, Photo photo)
    {
        loadPreviewSizesPhoto(imageView, mPrintProduct, photo, null);
    }

    public static void loadPreviewSizesPhoto(final ImageView imageView, final PrintProduct printProduct, final Photo photo, final float[] cropInfos)
    {
        createLoaderImpl();
        // The URL is sized for the full screen, but the view is a square of the shorter side minus
        // a margin; on a 1080x1920 screen with a 192 px margin that gives 888x888.
        Point squarePointSize = SizeManager.getScreenSize();
        String url = PhotoManager.getPhotoUrl(photo, squarePointSize.x, squarePointSize.y);

        int minlength = Math.min(squarePointSize.x, squarePointSize.y);
        int margin = SizeManager.getScaledSize(64f);
        final int width = minlength - margin;
        final int height = minlength - margin;

        if (!url.isEmpty())
        {
            // The loader may replace 888x888 with a size recorded earlier for this URL, so the
            // bitmap can be smaller than width and height.
            mImageLoaderImpl.loadGalleryPreviewSizesPhoto(imageView, url, width, height, new ImageLoadedListener()
            {
                @Override
                public void onImageLoaded(Bitmap bitmap)
                {
                    // Layout params are chosen from the loaded bitmap's orientation and set first,
                    // so the width and height read back below are the new view size the matrix is
                    // built for.
                    ViewGroup.LayoutParams layoutParams = ImageTransformationManager.getComputedRatioLayoutParams(
                            bitmap.getHeight() > bitmap.getWidth(), width, height, imageView, printProduct);
                    imageView.setLayoutParams(layoutParams);

                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    int viewWidth = imageView.getLayoutParams().width;
                    int viewHeight = imageView.getLayoutParams().height;
                    Matrix cropInfoMatrix = ImageTransformationManager.getCropInfoMatrix(
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            viewWidth, viewHeight,
                            cropInfos, printProduct);
                    imageView.setImageMatrix(cropInfoMatrix);
                }
            });

        }
    }

    /**
     * Set CropInfos on this photo too, instead taking only view dimensions
     */
    public static void loadOrderPreviewPhoto(ImageView imageView, Thumbable photo, int dimensionId)
    {
        createLoaderImpl();
        // The product is looked up before loading because layout params are set now, before any
        // bitmap exists.
        PrintItem printItem = (PrintItem) photo;
        PrintProduct printProduct = PrintProduct.getFromId(Config.getCountry(),
                "ANDROID",
                Quarera.getAppPackageName(),
                printItem.getProductId());

        Point viewSize = SizeManager.getThumbCardImageViewSize(imageView, printItem, dimensionId);
        String url = PhotoManager.getPhotoUrl(photo, viewSize.x, viewSize.y);
        // The first layout uses the view size's orientation; the callback recomputes it from the
        // actual bitmap, since a landscape view can receive a portrait photo.
        ViewGroup.LayoutParams layoutParams = ImageTransformationManager.getCroppedLayoutParams(
                viewSize.y > viewSize.x,
                viewSize.x, viewSize.y, imageView, printProduct);
        imageView.setLayoutParams(layoutParams);

        if (!url.isEmpty())
        {
            mImageLoaderImpl.loadGalleryPhotoCropped(imageView, url, viewSize.x, viewSize.y, new ImageLoadedListener()
            {
                @Override
                public void onImageLoaded(Bitmap bitmap)
                {
                    // Crop values are read when the bitmap arrives, and the matrix is built with a
                    // null product, unlike the preview path.
                    float[] cropInfos = printItem.getCropInfo();
                    ViewGroup.LayoutParams layoutParams = ImageTransformationManager.getCroppedLayoutParams(
                            bitmap.getHeight() > bitmap.getWidth(), viewSize.x, viewSize.y, imageView, printProduct);
                    imageView.setLayoutParams(layoutParams);

                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    int viewWidth = imageView.getLayoutParams().width;
                    int viewHeight = imageView.getLayoutParams().height;
                    Matrix cropInfoMatrix = ImageTransformationManager.getCropInfoMatrix(
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            viewWidth, viewHeight,
                            cropInfos, null);
                    imageView.setImageMatrix(cropInfoMatrix);
                }
            });
        }
    }

    /**
     * For the History Items
     */
    public static void loadHistoryPhoto(ImageView imageView, Thumbable photo, int width, int height)
    {
        createLoaderImpl();
        String url = PhotoManager.getPhotoUrl(photo, width, height);
        if (!url.isEmpty())
        {
            mImageLoaderImpl.loadGalleryPhoto(imageView, url, width, height, true);
        }
    }

    /**
     * For the rating dialog
     */
    public static void loadRatingDialogPhoto(ImageView imageView, Thumbable photo, int width, int height)
    {
        createLoaderImpl();
        String url = PhotoManager.getPhotoUrl(photo, width, height);
        if (!url.isEmpty())
        {
            mImageLoaderImpl.loadGalleryPhoto(imageView, url, width, height, true);
        }
    }

    /**
     * For the cropped Order Detail view
     */
    public static void loadOrderDetailPhoto(final ImageView imageView, final Thumbable photo)
    {
        createLoaderImpl();
        Point viewSize = SizeManager.getOrderDetailImageViewSize(imageView);
        String url = PhotoManager.getPhotoUrl(photo, viewSize.x, viewSize.y);

        if (!url.isEmpty())
        {
            mImageLoaderImpl.loadGalleryPhotoCropped(imageView, url, viewSize.x, viewSize.y, new ImageLoadedListener()
            {
                @Override
                public void onImageLoaded(Bitmap bitmap)
                {
                    PrintItem printItem = (PrintItem) photo;
                    PrintProduct printProduct = PrintProduct.getFromId(Config.getCountry(),
                            "ANDROID",
                            Quarera.getAppPackageName(),
                            printItem.getProductId());

                    float[] cropInfos = printItem.getCropInfo();
                    ViewGroup.LayoutParams layoutParams = ImageTransformationManager.getCroppedLayoutParams(
                            bitmap.getHeight() > bitmap.getWidth(), viewSize.x, viewSize.y, imageView, printProduct);
                    imageView.setLayoutParams(layoutParams);

                    // The scale type depends on the build flavor; crop values are applied only
                    // when it is MATRIX, and otherwise the view scales the bitmap itself.
                    ImageView.ScaleType scaleType = Flavor.getOrderDetailsScaleType();
                    imageView.setScaleType(scaleType);
                    if (scaleType.equals(ImageView.ScaleType.MATRIX))
                    {
                        Matrix cropInfoMatrix = ImageTransformationManager.getCropInfoMatrix(
                                bitmap.getWidth(),
                                bitmap.getHeight(),
                                imageView.getLayoutParams().width, imageView.getLayoutParams().height,
                                cropInfos, null);
                        imageView.setImageMatrix(cropInfoMatrix);
                    }
                }
            });
        }

    }

    public static void loadBitmap(Context context, Thumbable photo, final ImageLoadedListener listener)
    {
        createLoaderImpl();
        // No size is given, so PhotoManager chooses the URL, and the loader fetches that image at
        // its own size.
        String url = PhotoManager.getPhotoUrl(photo);
        if (!url.isEmpty())
        {
            mImageLoaderImpl.loadBitmap(context, url, listener);
        }
    }

    /**
     * The first call creates a Glide-backed loader; every later call reuses it.
     */
    private static void createLoaderImpl()
    {
        if (mImageLoaderImpl == null)
        {
            mImageLoaderImpl = new GlideImageLoader();
        }
    }

}
