package com.quarera.android.galleryanalyser;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.quarera.android.tools.Analytics;
import com.quarera.common.datamodel.Photo;

import java.util.List;

/**
 * Runs face detection over a list of photos. FaceDetectionRunnable instances can be executed
 * by a Thread pool.
 */
public class FaceDetectionRunnable implements Runnable {

    /*
     * An interface that defines methods that FaceDetectionTask implements. An instance of
     * FaceDetectionTask passes itself to a FaceDetectionRunnable instance through the
     * FaceDetectionRunnable constructor, after which the two instances can access each other's
     * variables.
     */

    interface TaskRunnableFaceDetectMethods {

        void setFaceDetectThread(Thread currentThread);

        void setImage(Bitmap bitmap, String appId, int nbFaces);

        void setPhoto(Photo photo, int nbFaces);

        void onThreadDone();

        List<Photo> getPhotos();
    }

    // An object that implements the interface defined in TaskRunnableFaceDetectMethods
    private TaskRunnableFaceDetectMethods mFaceDetectTask;

    private static final String TAG = "FaceDetectionRunnable";

    private final FaceDetectorInterface mDetector;

    private int mFacesFound;
    /**
     * This constructor creates an instance of FaceDetectionRunnable and stores in it a reference
     * to the FaceDetectionTask instance that instantiates it.
     *
     * @param runnableTask The FaceDetectionTask, which implements TaskRunnableFaceDetectMethods
     */
    FaceDetectionRunnable(TaskRunnableFaceDetectMethods runnableTask) {
        // Each runnable keeps one detector for its lifetime. It is initialised at the start of
        // every run and released at the end.
        mFaceDetectTask = runnableTask;
        mDetector = new GoogleVisionFaceDetector();
    }

    /*
     * Defines this object's task, which is a set of instructions designed to be run on a Thread.
     */
    @Override
    public void run() {
        long time = System.currentTimeMillis();
        FaceDetectionManager.logDebug("THREAD STARTED");
        /*
         *  Runs the detection at background priority, then stores the current Thread in the
         *  task instance so that the instance can interrupt the Thread.
         */
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Reset because the runnable is reused when its task is recycled.
        mFacesFound = 0;
        // Published on the task so the running thread can be found and interrupted.
        mFaceDetectTask.setFaceDetectThread(Thread.currentThread());
        mDetector.initDetector();
        // once per process: whether the detector can run here (Play services' face model)
        if (!FaceDetectionManager.isFaceDetectorStatusLogged()) {
            Analytics.trackDetectorEnabled(mDetector.isOperational());
        }
        List<Photo> photos = mFaceDetectTask.getPhotos();
        for (Photo photo : photos) {
            // This check clears the flag. Returning here skips release, clearing the thread and
            // onThreadDone, so the finished count does not reach the started count.
            if (Thread.interrupted()) {
                return;
            }
            try {
                int nbFaces = mDetector.getFaces(photo);
                // -1: the detector could not run, so the photo stays to analyse
                if (nbFaces >= 0) {
                    mFaceDetectTask.setPhoto(photo, nbFaces);
                }
                if (nbFaces > 0) {
                    mFacesFound += nbFaces;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        time = System.currentTimeMillis() - time;

        mDetector.release();
        mFaceDetectTask.setFaceDetectThread(null);
        mFaceDetectTask.onThreadDone();
        // Clears any interrupt that arrived after the last check, so the pooled thread does not
        // carry it into its next task.
        Thread.interrupted();
    }
}
