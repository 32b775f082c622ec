/*
 * Runs face detection over the device's photos on a fixed thread pool and gathers the results in
 * static state shared by every worker thread. startThreadedFaceDetection loads the photo list and
 * keeps the results already stored in the appId-to-face-count map. Only the unanalysed photos go
 * to readPhotos, which splits them into chunks and hands each chunk to a pooled FaceDetectionTask.
 * Workers report each analysed photo through handlePhoto and call onThreadDone at the end; the
 * worker that brings the finished count up to the started count logs the totals and writes the map
 * to app storage. The map is read back from that file when the singleton is built, so later runs
 * skip photos already analysed, and callers collect results with getNewPhotos and getFacesPhotos.
 */
package com.quarera.android.galleryanalyser;

import android.content.ContentResolver;
import android.util.Log;

import com.quarera.android.Quarera;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.PhotoManager;
import com.quarera.common.datamodel.Photo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.io.IOUtils;

public class FaceDetectionManager {
    public static final int BITMAP_WITH_FACE_DECODED = 123;

    private static final String TAG = "FaceDetectionManager";

    /**
     * Photos loaded by the latest startThreadedFaceDetection; after its loop this holds only
     * photos not yet in the face map, and handleBitmap searches it while holding its lock.
     */
    private static List<Photo> mDevicePhotos;

    /**
     * Set at the start of each run; the elapsed times in the analytics events are measured from
     * it.
     */
    private static long mStartTime;

    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final int KEEP_ALIVE_TIME = 1;

    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Name of the file under the app's files directory that keeps the serialized face map between
     * launches.
     */
    private static String faceMapFileName = "faceMap";

    /**
     * Counts worker chunks launched and finished; both keep growing across runs, so isDone and
     * onThreadDone compare running totals rather than per-run counts.
     */
    private static AtomicInteger mThreadStarted = new AtomicInteger(0);

    private static AtomicInteger mThreadFinished = new AtomicInteger(0);

    /**
     * Photos with at least one face, photos with two or more, and total faces found; onThreadDone
     * reports them to analytics.
     */
    private static AtomicInteger mPhotosHavingFaces = new AtomicInteger(0);

    private static AtomicInteger mPhotosHavingMoreFaces = new AtomicInteger(0);

    private static AtomicInteger mFacesTotal = new AtomicInteger(0);

    private static AtomicBoolean mFaceDetectorStatusLogged = new AtomicBoolean(false);

    /**
     * Every photo known to contain faces, from stored results and from the current run; the
     * constructor wraps it in a synchronized list.
     */
    private static List<Photo> mFacePhotos = new ArrayList<Photo>();
    /**
     * Photos found with faces since the last getNewPhotos or getFacesPhotos call.
     */
    public static List<Photo> mNewPhotos = new ArrayList<Photo>();

    /**
     * Maps a photo's appId to its face count, where 0 means analysed with no face found; a photo
     * missing from the map is analysed on the next run.
     */
    public static Map<String, Integer> mHashAnalysedPhotos = new HashMap<>();

    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    /**
     * The first call sees false, sets the flag and returns false; later calls return true, so the
     * runnable reports the detector status once per process.
     */
    public static boolean isFaceDetectorStatusLogged() {
        boolean ret = true;
        if (!mFaceDetectorStatusLogged.get()) {
            mFaceDetectorStatusLogged.set(true);
            ret = false;
        }
        return ret;
    }

    /**
     * Copies the pending new photos into a fresh list and removes each one from mNewPhotos, so one
     * drain hands out each new photo.
     */
    public static List<Photo> getNewPhotos() {
        Iterator<Photo> it = mNewPhotos.iterator();
        List<Photo> photos = new ArrayList<>();
        while (it.hasNext()) {
            photos.add(it.next());
            it.remove();
        }
        return photos;
    }

    /**
     * Returns a copy of all known face photos and discards the pending new photos, since the full
     * list already includes them.
     */
    public static List<Photo> getFacesPhotos() {
        mNewPhotos.clear();
        Iterator<Photo> it = mFacePhotos.iterator();
        List<Photo> photos = new ArrayList<>();
        while (it.hasNext()) {
            photos.add(it.next());
        }
        return photos;
    }

    // The single instance of FaceDetectionManager
    private static final FaceDetectionManager sInstance = new FaceDetectionManager();

    public static FaceDetectionManager getInstance() {
        return sInstance;
    }

    // A queue of reusable face detection tasks. Tasks are handed to a ThreadPool.
    private final Queue<FaceDetectionTask> mFaceDetectionTaskWorkQueue;

    // A queue that manages Threads
    private final BlockingQueue<Runnable> mFaceDetectionWorkQueue;

    // A managed pool of background face detection threads
    private final ThreadPoolExecutor mFaceDetectorThreadPool;

    private static HashSet<String> mDatePhotosWithFaces = new HashSet<>();

    private static DateFormat mDateFormatter = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Runs during class initialisation, when sInstance is created, so it relies on the static
     * fields declared above sInstance already being set; the date set and formatter declared below
     * it are still null here. With core and maximum pool size both NUMBER_OF_CORES and an
     * unbounded queue, at most that many chunks run at once and the rest wait.
     */
    private FaceDetectionManager() {
        // Instantiates the queue of tasks
        mFaceDetectionTaskWorkQueue = new LinkedBlockingQueue<FaceDetectionTask>();

        // Instantiates the queue of Runnables
        mFaceDetectionWorkQueue = new LinkedBlockingQueue<Runnable>();

        // Instantiates a new thread pool
        mFaceDetectorThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES,
                NUMBER_OF_CORES,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mFaceDetectionWorkQueue
        );

        mFacePhotos = Collections.synchronizedList(mFacePhotos);
        mNewPhotos = Collections.synchronizedList(mNewPhotos);
        // Loaded before the wrapping below because loadFaceMap replaces mHashAnalysedPhotos;
        // wrapping afterwards makes the loaded map the synchronized one.
        loadFaceMap();
        mHashAnalysedPhotos = Collections.synchronizedMap(mHashAnalysedPhotos);
    }

    /**
     * Returns true once every started detection thread has finished
     *
     * @return true if all threads were finished
     */
    public static boolean isDone() {
        // Also true before any run, when both counters are 0.
        return mThreadFinished.get() == mThreadStarted.get();
    }

    /**
     * Updates the counters for a decoded image with faces. For the first five photos with faces,
     * it also adds the photo's dd/MM/yyyy date to mDatePhotosWithFaces, finding the photo in
     * mDevicePhotos by a case-insensitive appId match.
     */
    public void handleBitmap(int nbFaces, String appId) {
        mFacesTotal.addAndGet(nbFaces);
        mPhotosHavingFaces.incrementAndGet();
        if (nbFaces > 1) {
            mPhotosHavingMoreFaces.incrementAndGet();
        }
        // The fifth call logs the date count before its own date is added below, so the count
        // covers the earlier photos.
        if (mPhotosHavingFaces.get() == 5) {
            logFaceDetection("DoneFinding5In_" + (System.currentTimeMillis() - mStartTime));
            logFaceDetection("NbDiffDatesFirst5PhotosWithFaces_" + mDatePhotosWithFaces.size());

        }
        if (mPhotosHavingFaces.get() <= 5) {
            synchronized (mDevicePhotos) {
                Iterator<Photo> it = mDevicePhotos.iterator();
                while (it.hasNext()) {
                    Photo photo = it.next();
                    if (photo.getAppId().equalsIgnoreCase(appId)) {
                        String date = mDateFormatter.format(PhotoManager.getPhotoDate(photo));
                        mDatePhotosWithFaces.add(date);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the singleton, so one photo's counter updates, list adds and map write do
     * not interleave with another worker's. Every analysed photo goes into the face map, including
     * those with no faces, so the next run skips it.
     */
    public synchronized void handlePhoto(Photo photo, int nbFaces) {
        if (nbFaces > 0) {
            mFacesTotal.addAndGet(nbFaces);
            mPhotosHavingFaces.incrementAndGet();
            mFacePhotos.add(photo);
            mNewPhotos.add(photo);
            if (nbFaces > 1) {
                mPhotosHavingMoreFaces.incrementAndGet();
            }
            if (mPhotosHavingFaces.get() == 5) {
                logFaceDetection("DoneFinding5In_" + (System.currentTimeMillis() - mStartTime));
            }
            // Subscribers receive the plain string event once for each photo with faces.
            EventBus.getDefault().post("photo_face");
        }
        mHashAnalysedPhotos.put(photo.getAppId(), nbFaces);
    }

    /**
     * Starts a new run: clears the face list, reloads the device photos, and separates photos
     * already in the face map from photos still to analyse.
     */
    public static void startThreadedFaceDetection(ContentResolver contentResolver) {

        mFacePhotos.clear();

        mStartTime = System.currentTimeMillis();

        mDevicePhotos = MediaManager.getDevicePhotos(null, null);

        List<Photo> photos = new ArrayList<>();
        Iterator<Photo> it = mDevicePhotos.iterator();
        while (it.hasNext()) {
            Photo photo = it.next();
            // A stored photo is removed from mDevicePhotos and, if it had faces, goes straight
            // into mFacePhotos; only unknown photos reach readPhotos.
            if (mHashAnalysedPhotos.containsKey(photo.getAppId())) {
                int count = mHashAnalysedPhotos.get(photo.getAppId());
                if (count > 0) {
                    FaceDetectionManager.mFacePhotos.add(photo);
                }
                it.remove();
            } else {
                photos.add(photo);
            }
        }

        readPhotos(photos);
    }

    /**
     * Builds len question marks separated by commas, e.g. len 3 gives "?,?,?"; the builder
     * capacity 2*len-1 is exactly that length, and len below 1 throws.
     */
    static String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    private static void readPhotos(List<Photo> photos) {

        int numberOfPhotos = photos.size();

        // Logged even when the count is 0.
        FaceDetectionManager.logFaceDetection("NbPhotoAnalysed_" + numberOfPhotos);

        // Splits larger sets of photos across one thread per processor
        if (numberOfPhotos > 10) {
            // For example 25 photos on 4 processors: countPerProcessor is 6, giving chunks 0-6,
            // 6-12, 12-18 and 18-25. With more processors than photos, countPerProcessor is 0 and
            // every chunk but the last is empty, yet each still counts as a started thread.
            int numberOfProcessors = Runtime.getRuntime().availableProcessors();
            int countPerProcessor = numberOfPhotos / numberOfProcessors;

            // The started count is raised for all chunks before any is launched, so a chunk that
            // finishes early cannot make onThreadDone see finished equal to started while others
            // are still being launched.
            mThreadStarted.addAndGet(numberOfProcessors);
            for (int i = 0; i < numberOfProcessors; i++) {
                // The last chunk also takes the remainder of the division
                int end = (i == numberOfProcessors - 1) ? numberOfPhotos : (i + 1) * countPerProcessor;
                // subList returns views backed by photos, so the chunks share that list rather
                // than copying it.
                List<Photo> sublist = photos.subList(i * countPerProcessor, end);
                launchNewThread(sublist);
            }
        } else if (numberOfPhotos > 0) {
            mThreadStarted.incrementAndGet();
            launchNewThread(photos);
        }
    }

    /**
     * Runs face detection on the given photos in the thread pool.
     *
     * @return The task object that processes the photos
     */
    public static FaceDetectionTask launchNewThread(List<Photo> photos) {

        FaceDetectionTask faceDetectTask;

        // Tries to get a FaceDetectionTask instance from the queue
        faceDetectTask = sInstance.mFaceDetectionTaskWorkQueue.poll();

        // If the instance doesn't exist ...
        if (null == faceDetectTask) {

            // Creates a new one
            faceDetectTask = new FaceDetectionTask();
        }

        // Gives the task its chunk, replacing any photo list a reused task held before.
        faceDetectTask.initializeFaceDetectTask(sInstance, photos);

        // Runs the detection on the thread pool
        sInstance.mFaceDetectorThreadPool.execute(faceDetectTask.getFaceDetectRunnable());

        return faceDetectTask;
    }

    /**
     * Recycles tasks by calling their internal recycle() method and then putting them back into
     * the task queue.
     *
     * @param faceDetectTask The old task
     */
    void recycleTask(FaceDetectionTask faceDetectTask) {

        // Frees up memory in the task
        faceDetectTask.recycle();

        // Puts the task object back into the queue for re-use.
        mFaceDetectionTaskWorkQueue.offer(faceDetectTask);
    }

    public static void cancelAll() {
        // Creates an array of tasks that's the same size as the work queue
        FaceDetectionTask[] taskArray = new FaceDetectionTask[sInstance.mFaceDetectionWorkQueue.size()];

        // Populates the array with the objects in the queue
        sInstance.mFaceDetectionWorkQueue.toArray(taskArray);

        // Stores the array length in order to iterate over the array
        int taskArrayLen = taskArray.length;

        // Holds the singleton's lock, the same lock FaceDetectionTask takes when it records its
        // thread.
        synchronized (sInstance) {

            // Iterates over the array of tasks
            for (int taskArrayIndex = 0; taskArrayIndex < taskArrayLen; taskArrayIndex++) {

                // Gets the task's current thread
                Thread thread = taskArray[taskArrayIndex].mThreadThis;

                // if the Thread exists, post an interrupt to it
                if (null != thread) {
                    // The runnable checks the interrupt flag before each photo and returns when it
                    // is set.
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Each worker calls this at the end of its chunk; only the worker whose increment makes
     * finished equal started logs the totals and saves the face map.
     */
    public void onThreadDone() {
        if (mThreadFinished.incrementAndGet() == mThreadStarted.get()) {
            FaceDetectionManager.logFaceDetection("DoneAnalyzingIn_" + (System.currentTimeMillis() - mStartTime));
            FaceDetectionManager.logFaceDetection("TotalFaces_" + mFacesTotal.get());
            FaceDetectionManager.logFaceDetection("TotalPhotosHavingFaces_" + mPhotosHavingFaces.get());
            FaceDetectionManager.logFaceDetection("TotalPhotosHavingMoreThan1Face_" + mPhotosHavingMoreFaces.get());
            FaceDetectionManager.persistFaceMap();
            // An empty list here means neither stored results nor this run found a photo with
            // faces.
            if (mFacePhotos.size() == 0) {
                FaceDetectionManager.logFaceDetection("NoPhotosFound");
            }
        }
    }

    protected static void log(String message) {
        Analytics.trackGallery(message);
    }

    protected static void logDebug(String message) {
        Log.i("GalleryAnalyser", message);
    }

    protected static void logFaceDetection(String message) {
        log("FaceDetection_" + message);
    }

    /**
     * Writes the face map on AndroidAnnotations' BackgroundExecutor; the serial "persist_facemap"
     * makes saves run one at a time in submission order.
     */
    public static void persistFaceMap() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ObjectOutputStream oos = null;
                try {
                    // A null map deletes the stored file instead of writing one.
                    if (mHashAnalysedPhotos == null) {
                        Quarera.getAppContext().deleteFile(faceMapFileName);
                        return;
                    }
                    final File file = new File(Quarera.getAppContext().getFilesDir(), faceMapFileName);
                    oos = new ObjectOutputStream(new FileOutputStream(file));
                    final HashMap<String, Integer> copy;
                    // The copy is taken under the map's lock because copying iterates the
                    // synchronized map; writing the copy afterwards keeps workers from waiting on
                    // file I/O.
                    synchronized (mHashAnalysedPhotos) {
                        copy = new HashMap<>(mHashAnalysedPhotos);
                    }
                    oos.writeObject(copy);
                    Log.d(TAG, "persisted cart file: " + file);
                } catch (Throwable ex) {
                    Log.e(TAG, "persistFaceMap: ", ex);
                } finally {
                    IOUtils.closeQuietly(oos);
                }
            }
        },"id", "persist_facemap");
    }

    /**
     * Reads the map written by persistFaceMap; when the file is missing or unreadable the existing
     * map is kept, so the first launch starts with an empty map.
     */
    public static void loadFaceMap() {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(Quarera.getAppContext().openFileInput(faceMapFileName));
            // A stored object of another type fails here with ClassCastException, which the
            // general catch below logs.
            final HashMap<String, Integer> facesMap = (HashMap<String, Integer>) ois.readObject();
            if (facesMap != null) {
                mHashAnalysedPhotos = facesMap;
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "loadFaceMap: no file", ex);
        } catch (Throwable ex) {
            Log.e(TAG, "loadFaceMap: no file", ex);
        } finally {
            IOUtils.closeQuietly(ois);
        }
    }
}
