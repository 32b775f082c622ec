/*
 * Loads images into BitmapDrawable objects from remote URLs, local files, media-store thumbnails
 * and app resources, and downloads remote images in the background into a disk cache.
 * getBitmapDrawable picks a source by URL prefix. A remote URL is looked up in DiskLruCache, and
 * on a miss ensureDownload queues a DownloadRunnable on the thread pool or on a new thread. That
 * runnable writes the image to a temp file through downloadBitmap and moves a successful file into
 * the cache. downloadStatuses and downloadTasks, both keyed by URL, are shared between callers and
 * worker threads, and decoding downsamples large files and caps them at BITMAP_SIDE_MAX per side.
 */
package com.quarera.android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.quarera.android.Quarera;
import com.quarera.android.tools.cache.DiskLruCache;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.android.widget.BitmapDrawable;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.interfaces.TokenProvider;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class to load remote images asynchronously
 */
public class BitmapLoader {

    /**
     * Longest side in pixels after decoding an oversized file; a 4000x3000 source gives ratio
     * 0.75, so it becomes 2048x1536.
     */
    public static final int BITMAP_SIDE_MAX = 2048;

    // download wait and progress statuses
    private static final String QUEUED = "QUEUED";
    private static final String CONNECTING = "CONNECTING";
    private static final String CONNECTED = "CONNECTED";
    private static final String SUCCESS = "100%";
    private static final String DELAYED = "DELAYED";
    private static final String FAIL_404 = "404";
    private static final String FAIL_NO_SPACE = "No space left";
    /**
     * Statuses set before any bytes arrive; the percent strings written during the transfer are
     * not in this list.
     */
    public static final List<String> IN_PROGRESS = Arrays.asList(QUEUED, CONNECTING, CONNECTED, DELAYED);
    /**
     * ensureDownload never queues a URL again after these failures, while a timestamped "fail_"
     * status is retried once 8 seconds have passed.
     */
    public static final List<String> NO_RETRY = Arrays.asList(FAIL_404, FAIL_NO_SPACE);

    private static final Logger LOG = LoggerFactory.getLogger(BitmapLoader.class);

    /**
     * Eagerly created single instance, so every caller of get() shares the pool, maps and sets
     * below.
     */
    private static final BitmapLoader imageLoader = new BitmapLoader();

    private static final int CORE_POOL_SIZE = 6;
    private static final int BUFFER_SIZE = 1024;

    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 15000;

    /**
     * Supplies the access parameters that ToolString.getRealImageUrl needs for "token" URLs. A map
     * is cached per encoded token, so repeated lookups for one account return the same map
     * instance; an unknown account gets a fresh empty map that is not cached.
     */
    private TokenProvider tokenProvider = new TokenProvider() {

        // Plain HashMap keyed by encoded token, reached by every caller of getRealUrl.
        Map<String, Map<String, String>> maps = new HashMap<String, Map<String, String>>();

        @Override
        public Map<String, String> getTokenParams(APP app, String appUserId) {

            UserAccount userAccount = Users.getUser().getUserAccount(app, appUserId);
            Map<String, String> map = null;
            if (userAccount != null) {
                String encoded = CryptoManager.encode(userAccount.getToken());
                map = maps.get(encoded);
                if (map == null) {
                    map = new HashMap<String, String>();
                    map.put("access_token", encoded);
                    maps.put(encoded, map);
                }
            } else {
                map = new HashMap<String, String>();
            }

            return map;
        }
    };

    /**
     * Executes the download threads.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE + 10, 60 * 60, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());

    /**
     * Each finished DownloadRunnable takes one URL from this set and passes it to ensureDownload,
     * and a successful download removes its own URL.
     */
    private Set<String> delayedDownloads = Collections.synchronizedSet(new HashSet<String>());

    // this map contains currently executing url downloads
    private Map<String, Object> downloadTasks = new ConcurrentHashMap<String, Object>();

    // this map contains the download progression of each url
    private final Map<String, String> downloadStatuses = new ConcurrentHashMap<String, String>();

    public static BitmapLoader get() {
        return imageLoader;
    }

    /**
     * Public entry point; it queues on the pool and never preempts a task that is already queued.
     */
    public void ensureDownload(String urlString) {
        ensureDownload(urlString, false);
    }

    /**
     * Synchronized so that checking and enqueuing a URL happen as one step across threads. With
     * forceStart, a task still QUEUED in the pool is cancelled and replaced by a dedicated thread.
     */
    private synchronized void ensureDownload(String urlString, boolean forceStart) {

        // Only http or https URLs can be downloaded; "/" and "token" forms must first be resolved
        // through getRealUrl.
        if ((urlString == null) || !urlString.startsWith("http")) {
            return;
        }

        String status = downloadStatuses.get(urlString);
        Object currentTask = downloadTasks.get(urlString);

        // A Future entry means the task was submitted to the pool. Once the task starts, run()
        // replaces the entry with the runnable itself, so a running download is not a Future and
        // is never counted as finished here.
        if (currentTask instanceof Future) {
            if (forceStart && QUEUED.equals(status)) {
                ((Future) currentTask).cancel(false);
            }

            // A finished or cancelled future counts as no task, so the URL can be queued again.
            if (((Future) currentTask).isDone() || ((Future) currentTask).isCancelled()) {
                currentTask = null;
            }
        }

        // Queues only when no task is pending and the URL is not both marked "100%" and still in
        // the disk cache; a file evicted from the cache is downloaded again.
        if ((currentTask == null) && !(SUCCESS.equals(status) && (DiskLruCache.get().getFile(urlString) != null))) {

            // if fail, check timeout, else skip
            if (status != null) {
                // Example: status "fail_1000000" checked at time 1005000 gives 5000 ms, under
                // 8000, so the call returns; at 1009000 the URL is queued again.
                if (status.startsWith("fail_")) {
                    long lastTry = Long.valueOf(status.replaceAll("fail_", ""));
                    if ((System.currentTimeMillis() - lastTry) < 1000 * 8) {
                        LOG.debug("not enqueuing failed download yet : " + urlString);
                        return;
                    }
                } else if (NO_RETRY.contains(status)) {
                    LOG.debug("not enqueuing not retriable download : " + urlString);
                    return;
                }
            }

            // Set before the task starts, so getStatus reports QUEUED at once.
            downloadStatuses.put(urlString, QUEUED);

            // A forced download skips the pool queue by running on its own thread.
            if (forceStart) {
                Thread thread = new Thread(new DownloadRunnable(urlString));
                thread.start();
                currentTask = thread;
            } else {
                Future future;
                future = executorService.submit(new DownloadRunnable(urlString));
                currentTask = future;
            }

            // Recorded so later calls see the pending task; a done Future left here is cleared by
            // the isDone check above.
            downloadTasks.put(urlString, currentTask);
        }
    }

    /**
     * A path starting with "/" is appended to Config.getUrl(), a "token" URL gets access
     * parameters from tokenProvider, and any other string is returned unchanged.
     */
    public String getRealUrl(String urlString) {
        if (urlString.startsWith("/")) {
            urlString = Config.getUrl() + urlString;
        } else if (urlString.startsWith("token")) {
            urlString = ToolString.getRealImageUrl(urlString, tokenProvider);
        }

        return urlString;
    }

    public BitmapDrawable getBitmapDrawable(String url, int reqWidth, int reqHeight, int rotation) {
        return getBitmapDrawable(url, reqWidth, reqHeight, false, rotation);
    }

    /**
     * Chooses a source by URL prefix. A non-blocking remote lookup returns null on a cache miss
     * after queuing the download, so the caller must ask again later.
     */
    public BitmapDrawable getBitmapDrawable(String url, int reqWidth, int reqHeight, boolean blocking, int rotation) {

        BitmapDrawable d = null;

        if (url.startsWith("local://") || url.startsWith("thumblocal://")) {
            d = getLocalBitmap(url, reqWidth, reqHeight, rotation);

        } else if (url.startsWith("drawable")) {
            String resIdString = url.replaceFirst("drawable://", "");
            int resId = Integer.valueOf(resIdString);
            Bitmap bitmap = BitmapFactory.decodeResource(Quarera.getAppContext().getResources(), resId);
            d = new BitmapDrawable(bitmap);

        } else if (url.startsWith("default")) {
            Bitmap bitmap = BitmapFactory.decodeResource(Quarera.getAppContext().getResources(), R.mipmap.ic_launcher);
            d = new BitmapDrawable(bitmap);

        } else {
            File file = null;
            // The blocking path resolves the URL through getRealUrl inside downloadFileBlocking,
            // so its cache key is the real URL, while the non-blocking path uses url as given.
            if (blocking) {
                file = downloadFileBlocking(url);
            } else {
                file = getHttpBitmapFile(url);
            }
            if (file != null) {
                d = decodeSampledBitmapFromFile(file, reqWidth, reqHeight, rotation);
                // A cached file that fails to decode is removed under the same key used to look it
                // up, so the next call downloads it again.
                if (d == null) {
                    LOG.warn(url + " corrupted files, redownloading " + file.getAbsolutePath() + " : " + ToolString.formatFileSize(file.length()));
                    DiskLruCache.get().removeBitmap(blocking ? getRealUrl(url) : url);
                }
            }
        }

        return d;
    }

    private BitmapDrawable getLocalBitmap(String url, int reqWidth, int reqHeight, int rotation) {
        BitmapDrawable ret;

        if (url.startsWith("thumblocal")) {

            long imageId = Long.valueOf(url.split("/")[2]);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;

            /* Get the thumbnail of the original bitmap, this value is '1' */
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(Quarera.getAppContext()
                            .getContentResolver(),
                    imageId, MediaStore.Images.Thumbnails.MINI_KIND, options);

            // A rotated copy replaces the thumbnail and the original is recycled; if the copy
            // cannot be made, the unrotated thumbnail is kept.
            if (bitmap != null && rotation != 0) {
                try {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);//For example 90 Degree
                    Bitmap oldBitmap = bitmap;
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    oldBitmap.recycle();
                } catch (Throwable e) {
                    LOG.error(ToolException.stack2string(e));
                }
            }
            ret = (bitmap != null) ? new BitmapDrawable(bitmap) : null;

        } else {
            ret = decodeSampledBitmapFromFile(new File(url.replaceAll("local://", "")), reqWidth, reqHeight, rotation);
        }

        return ret;
    }

    /**
     * Disconnects a connection that may be null, logging rather than throwing any error.
     */
    private void close(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Throwable ex) {
                LOG.warn(ex.getClass().getSimpleName() + " : " + ex.getMessage());
            }
        }
    }

    /**
     * Downloads urlString into dest, following redirects by hand, and moves the status through
     * CONNECTING, CONNECTED and percentages. It returns SUCCESS, FAIL_404, FAIL_NO_SPACE or
     * "fail_" followed by the failure time in milliseconds.
     */
    private String downloadBitmap(String urlString, File dest) {

        int byteRead;
        int byteWritten = 0;
        int percent, lastPercent = -1;

        InputStream in = null;
        RandomAccessFile f = null;
        String result = null;
        HttpURLConnection connection = null;

        downloadStatuses.put(urlString, CONNECTING);

        try {
            f = new RandomAccessFile(dest, "rw");
            URL url = new URL(urlString);
            // responseCode starts at 300 so the loop runs at least once.
            int redirects = 0, responseCode = 300;
            while (((responseCode / 100) == 3) && (redirects < 10)) {
                if (redirects > 0) {
                    // From the second pass on, the next URL comes from the Location header of the
                    // previous response, which is read before that connection is disconnected.
                    url = new URL(connection.getHeaderField("Location"));
                }
                if (connection != null) {
                    connection.disconnect();
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
                // Redirects are followed here instead of by the connection, so each hop is counted
                // and the total is capped at 10.
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                responseCode = connection.getResponseCode();
                redirects++;
                downloadStatuses.put(urlString, CONNECTED);
            }

            // Still 3xx after 10 hops; the IOException thrown here is caught below and ends as a
            // timestamped failure.
            if ((responseCode / 100) == 3) {
                throw new IOException("Too many redirects");
            }

            downloadStatuses.put(urlString, "0%");

            in = connection.getInputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            // An unknown or zero length counts as 1 MiB for percentages only; with no length, 300
            // KiB read gives 307200*100/1048576 = 29%.
            int fileLen = connection.getContentLength();
            if (fileLen <= 0) {
                fileLen = 1024 * 1024;
            }

            while ((byteRead = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                byteWritten += byteRead;
                f.write(buffer, 0, byteRead);
                // Integer math, so 51200 bytes of a 204800-byte file gives 25; the status is
                // rewritten only when the percent changes.
                percent = (byteWritten * 100 / fileLen);
                if (lastPercent != percent) {
                    downloadStatuses.put(urlString, percent + "%");
                    lastPercent = percent;
                }
            }
            // Reached only after the stream has been read to its end.
            result = SUCCESS;

        } catch (SocketException ex) {
            // Socket, SSL, host and timeout failures notify the user and leave result null, so the
            // URL becomes retriable after the 8-second delay.
            LOG.warn("SocketException => " + urlString);
            ToastManager.notifyNetworkError();

        } catch (SSLException ex) {
            LOG.warn("SSLException => " + urlString);
            ToastManager.notifyNetworkError();

        } catch (UnknownHostException ex) {
            LOG.warn("UnknownHostException => " + urlString);
            ToastManager.notifyNetworkError();

        } catch (SocketTimeoutException ex) {
            LOG.warn("SocketTimeoutException => " + urlString);
            ToastManager.notifyNetworkError();

        } catch (EOFException ex) {
            // End of stream is logged without a network notice and also becomes a timestamped
            // failure.
            LOG.warn("EOFException => " + urlString);

        } catch (FileNotFoundException ex) {
            // HttpURLConnection.getInputStream throws FileNotFoundException for a 404, which maps
            // to a status ensureDownload never retries.
            LOG.warn("FileNotFoundException => 404 " + urlString);
            result = FAIL_404;

        } catch (IOException ex) {
            LOG.error(ex.getClass().getSimpleName() + " : " + ex.getMessage());

            String message = ex.getMessage();
            // A full disk is recognised only by the exception message and is not retried; other
            // I/O errors notify the user and get a timestamp.
            if (message != null && message.contains("No space left on device")) {
                result = FAIL_NO_SPACE;
            } else {
                ToastManager.notifyNetworkError();
            }

        } catch (Throwable ex) {
            // Any other error, including runtime exceptions, is logged and becomes a timestamped
            // failure.
            LOG.error(ex.getClass().getSimpleName() + " : " + ex.getMessage());

        } finally {
            // close all streams and connections
            close(connection);
            closeSilently(in);
            closeSilently(f);
        }

        // on failure, remember when it failed so that retries are delayed
        if (result == null) {
            // ensureDownload parses the text after "fail_" back into a long to enforce the retry
            // delay.
            result = "fail_" + System.currentTimeMillis();
        }

        return result;
    }

    /**
     * Closes any Closeable that may be null, logging rather than throwing any error.
     */
    private void closeSilently(Closeable connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable ex) {
                LOG.warn(ex.getClass().getSimpleName() + " : " + ex.getMessage());
            }
        }
    }

    /**
     * Return a File for a given URL in cache.
     * Will download it if not already cached.
     *
     * @param urlString : image url
     * @return the cached file or null.
     */
    private File getHttpBitmapFile(String urlString) {
        // A cache hit is returned directly; a miss queues a download and returns null at once.
        File file = DiskLruCache.get().getFile(urlString);

        if (file == null) {
            ensureDownload(urlString);
        }

        return file;
    }

    /**
     * Waits up to 15 seconds for the file to be downloaded into the cache
     *
     * @param urlString : image url
     * @return the cached file or null.
     */
    public File downloadFileBlocking(String urlString) {

        // Polls every 500 ms for up to DEFAULT_READ_TIMEOUT (15 s), about 30 tries. Each try calls
        // ensureDownload, which does nothing while a task is pending. An interrupt restores the
        // flag and ends the wait early, returning null.
        File result = null;
        long start = System.currentTimeMillis();
        while ((result == null) && ((System.currentTimeMillis() - start) < DEFAULT_READ_TIMEOUT)) {
            result = getHttpBitmapFile(getRealUrl(urlString));

            if (result == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }


        return result;
    }

    /**
     * Decode a Bitmap from a file
     *
     * @param file      : the bitmap file
     * @param reqWidth  : requested width
     * @param reqHeight : requested height
     * @param rotation  : rotation in degrees
     * @return the decoded drawable or null
     */
    private BitmapDrawable decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight, int rotation) {

        boolean resize = false;
        // The 2048 defaults matter only when resize is set below.
        int width = BITMAP_SIDE_MAX, height = BITMAP_SIDE_MAX, newWidth = BITMAP_SIDE_MAX, newHeight = BITMAP_SIDE_MAX;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // Height over width; a 3000-wide by 4000-high image gives 1.333, so it is capped at 2048
        // high by 1536 wide.
        float ratio = (float) options.outHeight / (float) options.outWidth;

        if (Math.max(options.outHeight, options.outWidth) > BITMAP_SIDE_MAX) {
            resize = true;

            if (ratio > 1) {
                newHeight = BITMAP_SIDE_MAX;
                newWidth = (int) (newHeight / ratio);

            } else {
                newWidth = BITMAP_SIDE_MAX;
                newHeight = (int) (newWidth * ratio);
            }
        }

        // decodeFileWithRetry rotates before the scaling below, so a quarter turn swaps the target
        // sides to match the rotated bitmap.
        if (rotation == 90 || rotation == 270) {
            int tmp = newWidth;
            newWidth = newHeight;
            newHeight = tmp;
        }

        // Calculate inSampleSize
        Bitmap bitmap;
        width = options.outWidth;
        height = options.outHeight;
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        // The sample size depends on the original and requested sizes only; the resize target
        // above is applied separately afterwards.
        options.inSampleSize = calculateInSampleSize(width, height, reqWidth, reqHeight);

        if (resize) {
            Bitmap scaled = decodeFileWithRetry(file, options, 0, rotation);
            // The subsampled decode is stretched to exactly newWidth by newHeight, which can
            // enlarge it when inSampleSize is large.
            bitmap = (scaled == null) ? null : Bitmap.createScaledBitmap(scaled, newWidth, newHeight, false);
        } else {
            bitmap = decodeFileWithRetry(file, options, 0, rotation);
        }

        BitmapDrawable d = (bitmap == null) ? null : new BitmapDrawable(bitmap);

        if (d != null) {
            // Original file size and sample size are stored with the drawable so callers can
            // relate it to the full image.
            d.setOriginalWidth(width);
            d.setOriginalHeight(height);
            d.setInSampleSize(options.inSampleSize);
        }

        return d;
    }

    /**
     * Decodes and rotates. After an OutOfMemoryError it frees half the memory cache, waits 1 s and
     * retries, adding the retry count to inSampleSize: a size of 2 stays 2 on the first retry and
     * becomes 3 on the second. A null decode fails in the inner rotation block and stays null;
     * other errors also return null.
     */
    private Bitmap decodeFileWithRetry(File file, BitmapFactory.Options options, int retry, int rotation) {
        Bitmap ret = null;

        try {
            ret = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            if (rotation != 0) {
                try {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);//For example 90 Degree
                    Bitmap oldBitmap = ret;
                    ret = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, true);
                    oldBitmap.recycle();
                } catch (Throwable e) {
                    LOG.error(ToolException.stack2string(e));
                }
            }

        } catch (java.lang.OutOfMemoryError ex) {
            if (retry < 2) {
                LOG.warn("OutOfMemoryError retry : " + retry + ", inSampleSize : " + options.inSampleSize + " : " + file);
                options.inSampleSize += retry;

                MemoryCache.get().clearHalf();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                ret = decodeFileWithRetry(file, options, retry + 1, rotation);
            } else {
                LOG.warn("OutOfMemoryError retry " + retry + " : " + file);
                // The third OutOfMemoryError is rethrown, and getBitmapDrawable does not catch it.
                throw ex;
            }

        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }

        return ret;
    }

    /**
     * Example: a 1000x4000 source for a 500x100 request starts at round(1000/500) = 2. The loop
     * then raises it while 4,000,000 / size² exceeds 100,000, stopping at 7, where about 81,600
     * pixels remain.
     */
    private int calculateInSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {

        int inSampleSize = 1;
        if (srcHeight > dstHeight || srcWidth > dstWidth) {

            // Calculate ratios of height and width to requested height and width
            if (srcWidth > srcHeight) {
                inSampleSize = Math.round((float) srcHeight / (float) dstHeight);
            } else {
                inSampleSize = Math.round((float) srcWidth / (float) dstWidth);
            }
            // Keep increasing the sample size while the decoded image would still have more than
            // twice the requested pixel count, up to a sample size of 24.
            double totalPixels = srcWidth * srcHeight;
            double totalReqPixelsCap = dstWidth * dstHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap && inSampleSize < 24) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Public mutable holder for position, size and scale; toString prints all five fields.
     */
    public static class Resize {
        public int width;
        public int height;
        public int x;
        public int y;
        public float scale;

        @Override
        public String toString() {
            return "x:" + x + ", y:" + y + ", width:" + width + ", height:" + height + ", scale:" + scale;
        }
    }

    /**
     * Latest status stored for the URL by ensureDownload, downloadBitmap or run, such as QUEUED, a
     * percent, "404" or a "fail_" timestamp; null if the URL was never queued.
     */
    public String getStatus(String url) {
        return downloadStatuses.get(url);
    }

    // Used to take pending tasks from the work queue and run them.
    private class DownloadRunnable implements Runnable {
        /**
         * Used both as the download address and as the disk cache key.
         */
        private String url;

        /**
         * Creates a download runnable object
         *
         * @param url : the file URL to download, and resource id in the DiskLruCache
         */
        public DownloadRunnable(String url) {
            this.url = url;
        }

        /**
         * Downloads the file and moves it into the disk cache.
         */
        @Override
        public void run() {
            // Run the download with background priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // store current running threads by URL
            downloadTasks.put(url, this);

            File f = null;
            try {
                // download to a temp file, then store the downloaded file in the DiskCache
                f = new File(StorageManager.getCachePath() + File.separator + CryptoManager.SHA1(url) + ".tmp");
                // The temp file sits in the cache directory and is named by the SHA-1 of the URL,
                // so each URL has one fixed temp path.
                String status = downloadBitmap(url, f);

                // notify status or move in cache if success
                downloadStatuses.put(url, status);
                // The temp file is handed to DiskLruCache.put; the finally block deletes it
                // afterwards if it still exists.
                if (SUCCESS.equals(status)) {
                    DiskLruCache.get().put(url, f);
                    delayedDownloads.remove(url);

                } else {
                    // Any stale cache entry is dropped, so the next lookup misses and downloads
                    // again once the status allows it.
                    DiskLruCache.get().removeBitmap(url);
                    LOG.warn("download failed, removing key from cache : " + url);
                }

                // One held-back URL is started per finished download, going through
                // ensureDownload's usual checks.
                if (!delayedDownloads.isEmpty()) {
                    Iterator<String> iterator = delayedDownloads.iterator();
                    String nextUrl = iterator.next();
                    ensureDownload(nextUrl);
                    iterator.remove();
                }
            } finally {
                // delete temp file
                if ((f != null) && f.exists()) {
                    f.delete();
                }
                // Runs even if the download throws, and lets ensureDownload queue the URL again.
                downloadTasks.remove(url);
            }
        }
    }


}
