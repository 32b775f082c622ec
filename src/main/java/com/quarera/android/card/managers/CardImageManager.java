package com.quarera.android.card.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;

/**
 * Image manager that allows to put memoryCache on the visualisation of the lists
 */
public class CardImageManager {

    /**
     * Created lazily by getInstance, so it exists once per process.
     */
    private static CardImageManager instance = null;

    private final LruCache<String, Bitmap> mMemoryCache;

    private String pathImages = "";

    /**
     * The first call creates the shared instance; later calls return that same object.
     */
    public static CardImageManager getInstance() {
        if (instance == null)
            instance = new CardImageManager();
        return instance;
    }

    private CardImageManager() {

        // Uses a sixteenth of the heap, in KB. Example: a 256 MB max heap gives 262144 KB / 16 =
        // 16384 KB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 16;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in KB so they match the KB limit above.
                return bitmap.getByteCount() / 1024;
            }
        };

    }


    public String getPathImages() {
        return pathImages;
    }

    public void setPathImages(String pathImages) {
        this.pathImages = pathImages;

        // Creates the folder and any missing parents when they don't exist yet.
        File f = new File(this.pathImages);
        if ( !f.exists() )
            f.mkdirs();
    }


    /**
     * Load the image in the imageView
     * @param imageView
     * @param path
     * @param matchWidth if > 0, the image is downsampled so that its width stays close to this value
     * @param matchHeight if > 0, the image is downsampled so that its height stays close to this value.
     *                    Only used when matchWidth is not set
     * @param fullSizeRequired if false, a downsampled image is at least halved
     */
    public void loadBitmap(ImageView imageView, String path, int matchWidth, int matchHeight, ImagesManagerListener listener,
                           boolean fullSizeRequired) {

        // With no path nothing is loaded, but the listener is still told that loading is finished.
        if ( path == null ) {
            if ( listener != null ) {
                listener.onLoadFinished(imageView);
            }
            return;
        }

        // The view's tag holds its running task, or null when no load is pending. Any other tag
        // type makes this cast fail.
        final BitmapWorkerTask task = (BitmapWorkerTask) imageView.getTag();


        // Get the bitmap from mMemoryCache
        Bitmap bitmap = mMemoryCache.get(path + (matchWidth > 0 ? "_mwidth_" + matchWidth : "")
                + (matchHeight > 0 ? "_mheight_" + matchHeight : ""));
        // The cache key adds the size limits, so the same file at different sizes is cached apart.
        // Example: "a.jpg" with matchWidth 200 gives "a.jpg_mwidth_200".
        if ( bitmap != null ) {
            if ( task != null ) {
                // A pending load for this view would later overwrite the cached image, so it is
                // cancelled.
                task.cancel(true);
            }
            imageView.setImageBitmap(bitmap);
            // Clearing the tag marks the view as having no load in progress.
            imageView.setTag(null);
            if ( listener != null ) {
                listener.onLoadFinished(imageView);
            }
        } else {
            // Check whether a task for this path is already running or a new one must be started

            if ( task == null ) { // It's empty so lets download !
                final BitmapWorkerTask currentTask =
                        new BitmapWorkerTask(imageView, path, matchWidth, matchHeight, listener, fullSizeRequired);
                // The tag is set before the task starts, so a later call for the same view sees
                // this task.
                imageView.setTag(currentTask);
                // Clears the old image so a recycled view doesn't show the previous picture while
                // loading.
                imageView.setImageBitmap(null);
                boolean finish = false;
                // Loops until the executor accepts the task, retrying on every exception.
                while ( !finish ) { // Try to put the task on the executor. If the Executor is full, loop
                    try {
                        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        finish = true;
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }

            } else {
                // Same path means the running task already produces this image, even if its size
                // limits differ.
                if ( path.equals(task.path) ) {
                    // Task does already all the work, don't do anything
                } else { // We cancel current task because we want to download something else
                    // The old task must not finish and put the wrong image into this view.
                    task.cancel(true);
                    final BitmapWorkerTask currentTask =
                            new BitmapWorkerTask(imageView, path, matchWidth, matchHeight, listener, fullSizeRequired);
                    imageView.setTag(currentTask);
                    imageView.setImageBitmap(null);
                    boolean finish = false;
                    while ( !finish ) { // Try to put the task on the executor. If the Executor is full, loop
                        try {
                            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            finish = true;
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Decodes a file off the UI thread and hands the bitmap to the view it was created for.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        private final String path;
        private final ImageView imageViewReference;
        private final ImagesManagerListener listener;
        private final int matchWidth;
        private final int matchHeight;
        private final boolean fullSizeRequired;

        public BitmapWorkerTask(ImageView imageView, String path, int matchWidth, int matchHeight,
                                ImagesManagerListener listener, boolean fullSizeRequired) {
            this.path = path;
            this.imageViewReference = imageView;

            this.listener = listener;
            this.matchWidth = matchWidth;
            this.matchHeight = matchHeight;
            this.fullSizeRequired = fullSizeRequired;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            Bitmap b = null;

            // A task cancelled before it starts skips decoding and returns null.
            if ( !isCancelled() ) {

                try {

                    // Decode the bounds
                    if ( matchWidth > 0 ) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the image size and allocates no pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);

                        int sampleSize = 1;

                        final int imageWidth = options.outWidth;

                        if ( !fullSizeRequired ) {
                            // When full size isn't required the image is at least halved, even if
                            // it is already smaller than matchWidth.
                            sampleSize = 2;
                        }

                        if ( imageWidth > matchWidth ) {
                            final int halfWidth = imageWidth / 2;

                            // Doubles the sample size while half the sampled width is still above
                            // matchWidth. Example: width 4000, matchWidth 500, starting at 1:
                            // 2000>500 gives 2, 1000>500 gives 4, 500 stops, so the result is 1000
                            // wide.
                            while ( (halfWidth / sampleSize) > matchWidth ) {
                                sampleSize *= 2;
                            }
                        }

                        // Checked again because the bounds pass can take time and the view may
                        // have moved on.
                        if ( !isCancelled() ) {
                            options.inSampleSize = sampleSize;
                            options.inJustDecodeBounds = false;
                            b = BitmapFactory.decodeFile(path, options);
                        }

                    }
                    // Decode the bounds
                    else if ( matchHeight > 0 ) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);

                        int sampleSize = 1;

                        final int imageHeight = options.outHeight;

                        if ( !fullSizeRequired ) {
                            sampleSize = 2;
                        }


                        // Same halving as for the width, using the height.
                        if ( imageHeight > matchHeight ) {
                            final int halfHeight = imageHeight / 2;

                            while ( (halfHeight / sampleSize) > matchHeight ) {
                                sampleSize *= 2;
                            }
                        }

                        if ( !isCancelled() ) {
                            options.inSampleSize = sampleSize;
                            options.inJustDecodeBounds = false;
                            b = BitmapFactory.decodeFile(path, options);
                        }
                    }

                    // Otherwise decode at full size
                    else {
                        // With no size limit the file is decoded at full resolution.
                        b = BitmapFactory.decodeFile(path);
                    }
                } catch ( OutOfMemoryError e ) {
                    // After an OutOfMemoryError the result is null, so onPostExecute does nothing:
                    // the tag stays set and the listener is not called.
                    System.gc();
                    e.printStackTrace();
                }

            }

            return b;
        }

        // Once complete, set the bitmap unless the task was cancelled.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap (unreadable file or out of memory) leaves the view empty.
            if ( !isCancelled() && bitmap != null ) {
                imageViewReference.setImageBitmap(bitmap);
                imageViewReference.setTag(null);

                // Store the bitmap in the cache manager
                if ( mMemoryCache.get(path) == null ) {
                    // Uses the same key format as the lookup in loadBitmap.
                    mMemoryCache.put(path + (matchWidth > 0 ? "_mwidth_" + matchWidth : "")
                            + (matchHeight > 0 ? "_mheight_" + matchHeight : ""), bitmap);
                }

                if ( listener != null ) {
                    listener.onLoadFinished(imageViewReference);
                }
            }
        }
    }


    /**
     * Told when an image has been set on the view, or right away when the path is null.
     */
    public interface ImagesManagerListener {

        public void onLoadFinished(ImageView imageView);

    }
}
