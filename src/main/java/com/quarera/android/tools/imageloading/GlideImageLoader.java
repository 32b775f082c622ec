/*
 * Implements the image-loading interface with Glide, building one bitmap request per call with an
 * override size and sending it into an ImageView or a callback target. A static map remembers the
 * size each URL was last loaded at by the gallery paths without transition; the preview, crop and
 * full-screen paths read it back, either replacing their own size or building a thumbnail request
 * at that size. Cross-fades come from a factory that wraps Glide's drawable cross-fade and turns
 * each bitmap into a BitmapDrawable. Targets built for callers call their listener right after the
 * bitmap is set on the view.
 */
package com.quarera.android.tools.imageloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.DrawableCrossFadeFactory;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.animation.GlideAnimationFactory;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.util.HashMap;
import java.util.Locale;

public class GlideImageLoader implements ImageLoaderInterface
{

    /**
     * Maps a photo URL to the width and height it was requested at; put overwrites, so the latest
     * size wins. It is static, so every loader instance shares it, and entries are only ever added
     * here.
     */
    private static HashMap<String, Point> mCachedPhotosSize = new HashMap<>();

    /**
     * Request listener that plays the cross-fade on the bitmap instead of letting it appear at
     * once; it is an inner class and uses the static factory below.
     */
    public class BitmapCrossfadeListener<ModelType> implements RequestListener<ModelType, Bitmap>
    {
        @Override
        public boolean onException(Exception e, ModelType model, Target<Bitmap> target, boolean isFirstResource)
        {
            // Returning false leaves failure handling to Glide and the target as usual.
            return false;
        }

        /**
         * Under the RequestListener contract, a true result means the resource counts as handled
         * and the target does not set it itself; on false the target sets the bitmap as normal.
         */
        @Override
        public boolean onResourceReady(Bitmap resource, ModelType model, Target<Bitmap> target, boolean isFirstResource,
                                       boolean isMemoryCache)
        {
            // isFirstResource is passed in the first position and isMemoryCache in the second, and
            // the target is cast to GlideAnimation.ViewAdapter. What animate returns is returned unchanged.
            return CROSS_FADE_FACTORY.build(isFirstResource, isMemoryCache).animate(resource, (GlideAnimation.ViewAdapter) target);
        }
    }

    @Override
    public void loadGalleryPhoto(ImageView imageView, String photoUrl, int width, int height, boolean useBitmapTransition)
    {
        // The transition path records no size and uses no placeholder or thumbnail, so later
        // size-reusing calls will not find this URL through it.
        if (useBitmapTransition)
        {
            Glide.with(imageView.getContext())
                    .load(photoUrl)
                    .asBitmap()
                    .listener(new BitmapCrossfadeListener<String>())
                    .override(width, height)
                    .into(imageView);
        }
        else
        {
            // Stored before the request starts, so a later preview or crop call for the same URL
            // finds this size even if the load has not finished.
            mCachedPhotosSize.put(photoUrl, new Point(width, height));

            // thumbnail(0.2f) shows a reduced copy first; for a 500x400 override that is about
            // 100x80. atMost lets Glide downsample so the decoded bitmap is no larger than the
            // override.
            Glide.with(imageView.getContext())
                    .load(photoUrl)
                    .asBitmap()
                    .override(width, height)
                    .placeholder(com.quarera.cardprint.R.color.placeholder_background)
                    .thumbnail(0.2f)
                    .fitCenter()
                    .atMost()
                    .into(imageView);
        }
    }

    @Override
    public void loadGalleryPhotoCropped(ImageView imageView, String photoUrl, int width, int height, final ImageLoaderManager.ImageLoadedListener callback)
    {
        // Records the size so later preview and crop loads of this URL can reuse it.
        mCachedPhotosSize.put(photoUrl, new Point(width, height));

        Glide.with(imageView.getContext())
                .load(photoUrl)
                .asBitmap()
                .listener(new BitmapCrossfadeListener<String>())
                .override(width, height)
                .into(new BitmapImageViewTarget(imageView)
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
    public void loadGalleryPreviewSizesPhoto(ImageView imageView, String photoUrl, int width, int height, final ImageLoaderManager.ImageLoadedListener callback)
    {

        // A recorded size wins over the arguments; for example, a URL first loaded at 300x300 and
        // now asked for at 888x888 is requested at 300x300.
        if (mCachedPhotosSize.containsKey(photoUrl))
        {
            // Reuse the size the photo was first loaded with
            Point point = mCachedPhotosSize.get(photoUrl);
            width = point.x;
            height = point.y;
        }

        // No listener here, so the bitmap appears without a cross-fade.
        Glide.with(imageView.getContext())
                .load(photoUrl)
                .asBitmap()
                .override(width, height)
                .into(new BitmapImageViewTarget(imageView)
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
        // SimpleTarget has no view to measure, so Glide loads at the image's original size. The
        // listener is called without a null check and must be non-null.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
                    {
                        listener.onImageLoaded(resource);
                    }
                });
    }

    @Override
    public void loadCropScreenPhoto(ImageView imageView, String photoUrl, int width, int height, float thumbnailSizeMultiplier)
    {

        if (mCachedPhotosSize.containsKey(photoUrl))   // Use the previously loaded size as thumbnail.
        {
            Point point = mCachedPhotosSize.get(photoUrl);

            // The thumbnail is requested at the recorded size and shown while the full-size
            // request loads, e.g. 300x300 first and then up to 1080x1080.
            BitmapRequestBuilder<String, Bitmap> thumbRequest = Glide.with(imageView.getContext())
                    .load(photoUrl)
                    .asBitmap()
                    .fitCenter()
                    .override(point.x, point.y);

            Glide.with(imageView.getContext())
                    .load(photoUrl)
                    .asBitmap()
                    .override(width, height)
                    .thumbnail(thumbRequest)
                    .atMost()
                    .into(imageView);
        }
        else
        {
            // With no recorded size, the thumbnail is a fraction of the full request; a multiplier
            // of 0.1 on 1080x1080 gives about 108x108.
            Glide.with(imageView.getContext())
                    .load(photoUrl)
                    .asBitmap()
                    .override(width, height)
                    .thumbnail(thumbnailSizeMultiplier)
                    .atMost()
                    .into(imageView);
        }

    }

    @Override
    public void loadFullScreenPhoto(ImageView imageView, String photoUrl, int width, int height, float thumbnailSizeMultiplier)
    {

        // Follows the same two branches as loadCropScreenPhoto, so changes to one should be
        // mirrored here.
        if (mCachedPhotosSize.containsKey(photoUrl))   // Use the previously loaded size as thumbnail.
        {
            Point point = mCachedPhotosSize.get(photoUrl);

            BitmapRequestBuilder<String, Bitmap> thumbRequest = Glide.with(imageView.getContext())
                    .load(photoUrl)
                    .asBitmap()
                    .fitCenter()
                    .override(point.x, point.y);

            Glide.with(imageView.getContext())
                    .load(photoUrl)
                    .asBitmap()
                    .override(width, height)
                    .thumbnail(thumbRequest)
                    .atMost()
                    .into(imageView);
        }
        else
        {
            Glide.with(imageView.getContext())
                    .load(photoUrl)
                    .asBitmap()
                    .override(width, height)
                    .thumbnail(thumbnailSizeMultiplier)
                    .atMost()
                    .into(imageView);
        }

    }

    @Override
    public void loadCropScreenThumb(ImageView imageView, String photoUrl, int width, int height, final ImageLoaderManager.ImageLoadedListener callback)
    {

        if (mCachedPhotosSize.containsKey(photoUrl))   // Reuse the previously loaded size.
        {
            Point point = mCachedPhotosSize.get(photoUrl);
            width = point.x;
            height = point.y;
        }

        // Unlike the preview path, fitCenter scales the bitmap into the override size before the
        // callback gets it.
        Glide.with(imageView.getContext())
                .load(photoUrl)
                .asBitmap()
                .override(width, height)
                .fitCenter()
                .into(new BitmapImageViewTarget(imageView)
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
        // A plain sized load with no size recording, thumbnail or callback.
        Glide.with(imageView.getContext())
                .load(photoUrl)
                .asBitmap()
                .override(width, height)
                .into(imageView);

    }

    /**
     * Adapts Glide's Drawable cross-fade to bitmap requests: build creates the drawable transition
     * with the same two flags, and animate wraps the bitmap and hands it over.
     */
    private static final GlideAnimationFactory<Bitmap> CROSS_FADE_FACTORY =
            new GlideAnimationFactory<Bitmap>()
            {
                private final GlideAnimationFactory<Drawable> realFactory = new DrawableCrossFadeFactory<>();

                @Override
                public GlideAnimation<Bitmap> build(boolean isFromMemoryCache,
                                         boolean isFirstResource)
                {
                    // The two flags are passed on in the order they arrive, so what they mean
                    // depends on the order the caller used.
                    final GlideAnimation<Drawable> transition = realFactory.build(isFromMemoryCache, isFirstResource);
                    return new GlideAnimation<Bitmap>()
                    {
                        @Override
                        public boolean animate(Bitmap current, GlideAnimation.ViewAdapter adapter)
                        {
                            Resources res = adapter.getView().getResources();
                            // Using the target view's resources gives the drawable that view's
                            // display density.
                            final Drawable next = new BitmapDrawable(res, current);
                            return transition.animate(next, adapter);
                        }
                    };
                }
            };

    /**
     * Logs both request callbacks under the tag GLIDE. Because both return false, attaching it
     * does not change how Glide handles results or failures.
     */
    public static class LoggingListener<T, R> implements RequestListener<T, R>
    {
        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource)
        {
            // Locale.ROOT keeps the message format the same whatever the device locale is.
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
        public boolean onResourceReady(Object resource, Object model, Target target,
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
