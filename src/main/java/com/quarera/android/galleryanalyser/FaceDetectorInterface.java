package com.quarera.android.galleryanalyser;

import com.quarera.common.datamodel.Photo;

/**
 * initDetector must run before getFaces, and release ends each run. getFaces gives -1 when the
 * detector cannot run.
 */
public interface FaceDetectorInterface {

    public void initDetector();
    public boolean isOperational();
    public int getFaces(Photo photo);
    public void release();

}
