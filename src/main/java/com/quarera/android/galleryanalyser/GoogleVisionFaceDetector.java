/*
 * Adapts the Play services vision FaceDetector to FaceDetectorInterface: initDetector builds a
 * detector per run, each photo's bitmap is loaded through BitmapLoader and wrapped in a Frame, and
 * getFaces returns the number of faces detected.
 */
package com.quarera.android.galleryanalyser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.quarera.android.Quarera;
import com.quarera.android.tools.BitmapLoader;
import com.quarera.common.datamodel.Photo;

public class GoogleVisionFaceDetector implements FaceDetectorInterface {

    private FaceDetector mFaceDetector;

    @Override
    public void initDetector() {

        // Tracking is off, so each photo is detected on its own rather than as part of a frame
        // sequence.
        mFaceDetector = new FaceDetector.Builder(Quarera.getAppContext())
                .setTrackingEnabled(false)
                .build();
    }

    @Override
    public boolean isOperational() {
        // Reports false before initDetector has built a detector.
        boolean ret = false;
        if (mFaceDetector != null) {
            ret = mFaceDetector.isOperational();
        }
        return ret;
    }

    @Override
    public int getFaces(Photo photo) {
        int ret = -1;
        // Unlike isOperational, this assumes initDetector has run. A non-operational detector
        // reports -1: the photo is not analysed, and the next run tries it again.
        if (mFaceDetector.isOperational()) {
            long time = System.currentTimeMillis();

            Bitmap myBitmap = loadBitmap(photo);
            Frame frame = new Frame.Builder().setBitmap(myBitmap).build();
            SparseArray<Face> faces = mFaceDetector.detect(frame);
            // The count is the number of entries in the returned face array.
            ret = faces.size();
            time = System.currentTimeMillis() - time;
        } else {
            FaceDetectionManager.logDebug("!isOperational");
        }
        return ret;
    }

    @Override
    public void release() {
        // Like getFaces, needs initDetector to have run first.
        mFaceDetector.release();
    }

    private Bitmap loadBitmap(String loc) {
        return BitmapFactory.decodeFile(loc);
    }

    /**
     * Passes 0 for width and height together with the photo's rotation.
     */
    private Bitmap loadBitmap(Photo photo) {
        String bitmapUrl = BitmapLoader.get().getRealUrl(photo.getDirectUrl(0, 0));
        Bitmap bitmap = BitmapLoader.get().getBitmapDrawable(bitmapUrl, 0, 0, photo.getRotation()).getBitmap();
        return bitmap;
    }


}
