package com.quarera.android.galleryanalyser;

import android.graphics.Bitmap;
import android.util.Log;

import com.quarera.common.datamodel.Photo;

import java.util.List;

/**
 * Pairs one FaceDetectionRunnable with the photo list it analyses and forwards the runnable's
 * results to the manager. Instances are pooled and reused through recycleTask.
 */
public class FaceDetectionTask implements FaceDetectionRunnable.TaskRunnableFaceDetectMethods {

    // An object for storing the Thread that this object is running on.
    private Thread mCurrentThread;

    // An object that defines the work for this task to perform on a Thread.
    private Runnable mFaceDetectRunnable;

    // The Thread on which this task is currently running.
    Thread mThreadThis;

    // The last decoded image handed to this task
    private Bitmap mDecodedImage;

    /**
     * Static, so every task shares one manager reference and each initialisation overwrites it for
     * all of them. The shown code always passes the singleton.
     */
    private static FaceDetectionManager sFaceDetectManager;

    private List<Photo> mPhotos;
    /**
     * Creates a FaceDetectionTask containing its face detection runnable.
     */
    FaceDetectionTask() {
        // Create the runnables
        mFaceDetectRunnable = new FaceDetectionRunnable(this);

        // Gets the FaceDetectionManager instance
        sFaceDetectManager = FaceDetectionManager.getInstance();
    }

    /**
     * Initializes the task's member variables from a previously running instance.
     *
     * @param photoManager An instance of FaceDetectionManager
     */
    void initializeFaceDetectTask(
            FaceDetectionManager photoManager, List<Photo> photos) {

        // Sets this object's manager field to be the input argument
        sFaceDetectManager = photoManager;

        // May be a sublist view of the caller's list. It is held until the next initialisation.
        mPhotos = photos;
    }

    /**
     * Recycles a FaceDetectionTask object before it's put back into the pool. One reason to do
     * this is to avoid memory leaks.
     */
    void recycle() {

        /*
         * Releases the reference to the Bitmap,
         * to allow it to be deallocated by the Java VM
         */
        mDecodedImage = null;
    }

    /**
     * Return the Thread that this Task is running on. The method must first get a lock on a
     * static field, in this case the FaceDetectionManager singleton.
     *
     * @return The current Thread.
     */
    public Thread getCurrentThread() {
        // Locks the manager singleton, the same monitor that handlePhoto and cancelAll use.
        synchronized (sFaceDetectManager) {
            return mCurrentThread;
        }
    }

    /**
     * Sets the identifier for the current Thread. This must be a synchronized operation; see the
     * notes for getCurrentThread()
     *
     * @param thread The Thread on which the task will run.
     */
    public void setCurrentThread(Thread thread) {
        synchronized (sFaceDetectManager) {
            mCurrentThread = thread;
        }
    }

    /*
     * Implements TaskRunnableFaceDetectMethods.setFaceDetectThread(). Calls setCurrentThread()
     *
     * @param thread The current Thread
     */
    @Override
    public void setFaceDetectThread(Thread thread) {
        setCurrentThread(thread);
    }

    @Override
    public List<Photo> getPhotos() {
        return mPhotos;
    }

    @Override
    public void setImage(Bitmap bitmap, String appId, int nbFaces) {
        Log.i("ListingImages", "  FaceDetectionTask setImage");
        // Kept until recycle clears it, so the bitmap stays reachable while the task is idle.
        mDecodedImage = bitmap;
        // handleBitmap needs mDevicePhotos, which is set only by startThreadedFaceDetection.
        sFaceDetectManager.handleBitmap(nbFaces, appId);
    }

    @Override
    public void setPhoto(Photo photo, int nbFaces) {
        // Runs on the pool thread. handlePhoto is synchronized on the manager.
        sFaceDetectManager.handlePhoto(photo, nbFaces);
    }

    @Override
    public void onThreadDone() {
        // Must be called once per run, since the finished count is compared against the number of
        // launched tasks.
        sFaceDetectManager.onThreadDone();
    }

    /**
     * Returns the Bitmap stored in this task.
     *
     * @return A Bitmap
     */
    Bitmap getBitmap() {
        return mDecodedImage;
    }

    /**
     * Returns the runnable that performs the face detection.
     *
     * @return The face detection Runnable of this task.
     */
    Runnable getFaceDetectRunnable() {
        return mFaceDetectRunnable;
    }

}
