package com.quarera.android.tools.imageloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.g.a.c_2;
import com.bumptech.glide.g.a.d_2;
import com.bumptech.glide.g.b.b_2;
import com.bumptech.glide.g.b.g;
import com.bumptech.glide.g.b.j;
import com.bumptech.glide.g_2;

import java.util.HashMap;
import java.util.Locale;

/**
 * Every load first chooses a request size. Sizes recorded by earlier gallery loads take precedence
 * over the width and height passed in.
 */
public class GlideImageLoader implements ImageLoaderInterface
{

    /**
     * Holds the size each URL was first shown at in a gallery or cropped view. Entries are never
     * removed here, so the map keeps one Point per distinct URL loaded that way.
     */
    private static HashMap<String, Point> mCachedPhotosSize = new HashMap<>();

    public class BitmapCrossfadeListener<ModelType> implements com.bumptech.glide.g.d_2<ModelType, Bitmap>
    {
        @Override
        public boolean onException(Exception e, ModelType model, j<Bitmap> target, boolean isFirstResource)
        {
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, ModelType model, j<Bitmap> target, boolean isFirstResource,
                                       boolean isMemoryCache)
        {
            // isFirstResource is passed in the first position and isMemoryCache in the second, and
            // the target is cast to c_2.a_2. What animate returns is returned unchanged.
            return CROSS_FADE_FACTORY.build(isFirstResource, isMemoryCache).animate(resource, (c_2.a_2) target);
        }
    }

    @Override
    public void loadGalleryPhoto(ImageView imageView, String photoUrl, int width, int height, boolean useBitmapTransition)
    {
        if (useBitmapTransition)
        {
            g_2.b(imageView.getContext())
                    .a(photoUrl)
                    .l()
                    .a(new BitmapCrossfadeListener<String>())
                    .a(width, height)
                    .a(imageView);
        }
        else
        {
            // Only loads without a transition record their size. Album covers, history and rating
            // photos (loaded with true) therefore never supply a size for later reuse.
            mCachedPhotosSize.put(photoUrl, new Point(width, height));

            g_2.b(imageView.getContext())
                    .a(photoUrl)
                    .l()
                    .a(width, height)
                    .a(com.quarera.cardprint.R.color.placeholder_background)
                    .a(0.2f)
                    .d()
                    .c()
                    .a(imageView);
        }
    }

    @Override
    public void loadGalleryPhotoCropped(ImageView imageView, String photoUrl, int width, int height, final ImageLoaderManager.ImageLoadedListener callback)
    {
        // This size is recorded before the request starts, so a preview or crop screen opened
        // afterwards can use it even while this load is still running.
        mCachedPhotosSize.put(photoUrl, new Point(width, height));

        g_2.b(imageView.getContext())
                .a(photoUrl)
                .l()
                .a(new BitmapCrossfadeListener<String>())
                .a(width, height)
                .a(new b_2(imageView)
                {
                    @Override
                    public void setResource(Bitmap resource)
                    {
                        super.setResource(resource);
                        // This runs after super.setResource returns. The listeners in
                        // ImageLoaderManager then reset layout params and the image matrix from
                        // the bitmap's real dimensions. A null callback is allowed.
                        if (callback != null)
                        {
                            callback.onImageLoaded(resource);
                        }
                    }
                });
    }

    @Override
    public void loadGalleryPreviewSizesPhoto(ImageView imageView, String photoUrl, int width, int height, final ImageLoaderManager.ImageLoadedListener callback)
    {

        // A recorded size replaces the width and height the caller passed. The callback still gets
        // the bitmap, and the caller's layout math keeps using its own values.
        if (mCachedPhotosSize.containsKey(photoUrl))
        {
            // Reuse the size the photo was first loaded with
            Point point = mCachedPhotosSize.get(photoUrl);
            width = point.x;
            height = point.y;
        }

        g_2.b(imageView.getContext())
                .a(photoUrl)
                .l()
                .a(width, height)
                .a(new b_2(imageView)
                {
                    @Override
                    public void setResource(Bitmap resource)
                    {
                        super.setResource(resource);
                        if (callback != null)
                        {
                            callback.onImageLoaded(resource);
                        }
                    }
                });
    }

    @Override
    public void loadBitmap(Context context, String url, final ImageLoaderManager.ImageLoadedListener listener)
    {
        g_2.b(context)
                .a(url)
                .l()
                .a(new g<Bitmap>()
                {
                    @Override
                    public void onResourceReady(Bitmap resource, c_2<? super Bitmap> glideAnimation)
                    {
                        // No null check here, unlike the other loaders, so callers must always
                        // pass a listener.
                        listener.onImageLoaded(resource);
                    }
                });
    }

    @Override
    public void loadCropScreenPhoto(ImageView imageView, String photoUrl, int width, int height, float thumbnailSizeMultiplier)
    {

        // The recorded size is requested as the thumbnail, and the full width x height request
        // loads behind it. thumbnailSizeMultiplier is ignored in this branch.
        if (mCachedPhotosSize.containsKey(photoUrl))   // Use the previously loaded size as thumbnail.
        {
            Point point = mCachedPhotosSize.get(photoUrl);

            com.bumptech.glide.a_2<String, Bitmap> thumbRequest = g_2.b(imageView.getContext())
                    .a(photoUrl)
                    .l()
                    .d()
                    .a(point.x, point.y);

            g_2.b(imageView.getContext())
                    .a(photoUrl)
                    .l()
                    .a(width, height)
                    .a(thumbRequest)
                    .c()
                    .a(imageView);
        }
        else
        {
            // No recorded size: thumbnailSizeMultiplier is used instead (0.1 from
            // ImageLoaderManager).
            g_2.b(imageView.getContext())
                    .a(photoUrl)
                    .l()
                    .a(width, height)
                    .a(thumbnailSizeMultiplier)
                    .c()
                    .a(imageView);
        }

    }

    @Override
    public void loadFullScreenPhoto(ImageView imageView, String photoUrl, int width, int height, float thumbnailSizeMultiplier)
    {

        // This follows the same rule as loadCropScreenPhoto: a recorded size becomes the thumbnail
        // request, and otherwise the multiplier is used.
        if (mCachedPhotosSize.containsKey(photoUrl))   // Use the previously loaded size as thumbnail.
        {
            Point point = mCachedPhotosSize.get(photoUrl);

            com.bumptech.glide.a_2<String, Bitmap> thumbRequest = g_2.b(imageView.getContext())
                    .a(photoUrl)
                    .l()
                    .d()
                    .a(point.x, point.y);

            g_2.b(imageView.getContext())
                    .a(photoUrl)
                    .l()
                    .a(width, height)
                    .a(thumbRequest)
                    .c()
                    .a(imageView);
        }
        else
        {
            g_2.b(imageView.getContext())
                    .a(photoUrl)
                    .l()
                    .a(width, height)
                    .a(thumbnailSizeMultiplier)
                    .c()
                    .a(imageView);
        }

    }

    @Override
    public void loadCropScreenThumb(ImageView imageView, String photoUrl, int width, int height, final ImageLoaderManager.ImageLoadedListener callback)
    {

        // The recorded size overrides the thumb size passed in. The crop matrix later uses the
        // bitmap's actual size, so either request size works.
        if (mCachedPhotosSize.containsKey(photoUrl))   // Reuse the previously loaded size.
        {
            Point point = mCachedPhotosSize.get(photoUrl);
            width = point.x;
            height = point.y;
        }

        g_2.b(imageView.getContext())
                .a(photoUrl)
                .l()
                .a(width, height)
                .d()
                .a(new b_2(imageView)
                {
                    @Override
                    public void setResource(Bitmap resource)
                    {
                        super.setResource(resource);
                        if (callback != null)
                        {
                            callback.onImageLoaded(resource);
                        }
                    }
                });


    }

    @Override
    public void loadCropScreenFiltersPhoto(ImageView imageView, String photoUrl, int width, int height)
    {
        g_2.b(imageView.getContext())
                .a(photoUrl)
                .l()
                .a(width, height)
                .a(imageView);

    }

    /**
     * Adapts a Drawable transition so that it can animate Bitmap results.
     */
    private static final d_2<Bitmap> CROSS_FADE_FACTORY =
            new d_2<Bitmap>()
            {
                private final d_2<Drawable> realFactory = new com.bumptech.glide.g.a.a_2<>();

                @Override
                public c_2<Bitmap> build(boolean isFromMemoryCache,
                                         boolean isFirstResource)
                {
                    // build() creates one Drawable transition, and every animate call on the
                    // returned object reuses it.
                    final c_2<Drawable> transition = realFactory.build(isFromMemoryCache, isFirstResource);
                    return new c_2<Bitmap>()
                    {
                        @Override
                        public boolean animate(Bitmap current, c_2.a_2 adapter)
                        {
                            // Taking Resources from the target view gives the BitmapDrawable that
                            // display's density.
                            Resources res = adapter.getView().getResources();
                            final Drawable next = new BitmapDrawable(res, current);
                            return transition.animate(next, adapter);
                        }
                    };
                }
            };

    /**
     * Both callbacks only log and return false.
     */
    public static class LoggingListener<T, R> implements com.bumptech.glide.g.d_2<T, R>
    {
        @Override
        public boolean onException(Exception e, Object model, j target, boolean isFirstResource)
        {
            // Locale.ROOT keeps the text the same under any device locale. The exception is passed
            // as well, so its stack trace is logged.
            Log.d(
                    "GLIDE",
                    String.format(
                            Locale.ROOT,
                            "onException(%s, %s, %s, %s)",
                            e,
                            model,
                            target,
                            isFirstResource),
                    e);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, j target,
                                       boolean isFromMemoryCache, boolean isFirstResource)
        {
            Log.d(
                    "GLIDE",
                    String.format(
                            Locale.ROOT,
                            "onResourceReady(%s, %s, %s, %s, %s)",
                            resource,
                            model,
                            target,
                            isFromMemoryCache,
                            isFirstResource));
            return false;
        }
    }

}
