/*
 * Works out how a photo is cropped inside an image view and how large that view should be for a
 * print product's aspect ratio. getCropInfoMatrix and getDefaultCropInfos run the same centred-fit
 * search. It starts from the drawable's long side, derives the short side as side*min/max, and
 * shrinks one pixel at a time until the short side fits. getDefaultCropInfos returns that
 * rectangle as fractions of the drawable; getCropInfoMatrix maps a stored fraction rectangle, or
 * the default one, onto the view. The two layout methods resize the ImageView's own LayoutParams
 * in place and return that same object.
 */
package com.quarera.android.tools.imageloading;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarera.common.datamodel.PrintProduct;

public class ImageTransformationManager {

    /**
     * cropInfos holds left, top, right and bottom as fractions of the drawable, the form
     * getDefaultCropInfos produces. When it is null and a product is given, the default centred
     * crop is rebuilt in pixels. For a 1000x800 drawable with min 10 and max 15, the height is
     * 1000*10/15 = 666, which fits, so src is 1000x666 with top (800-666)/2 = 67.
     */
    public static Matrix getCropInfoMatrix(int drawableWidth, int drawableHeight, int imageWidth, int imageHeight, float[] cropInfos, PrintProduct productSize) {
        Matrix fitMatrix = new Matrix();
        RectF src;if (cropInfos == null) {
            int testDrawableWidth = 0;
            int testDrawableHeight = 0;
            if(productSize != null){
                float min = productSize.getMin();
                float max = productSize.getMax();

                if(drawableWidth >= drawableHeight){
                    testDrawableHeight = (int) (drawableWidth*min/max);
                    testDrawableWidth = drawableWidth;
                    // The int cast truncates, so the width walks down to the first value whose
                    // scaled height fits. For 1000x600 with min 2 and max 3, 902 gives 601 and 901
                    // gives 600, so the crop is 901x600.
                    while(testDrawableHeight > drawableHeight){
                        testDrawableWidth--;
                        testDrawableHeight = (int) (testDrawableWidth*min/max);
                    }

                }else{
                    testDrawableWidth = (int) (drawableHeight*min/max);
                    testDrawableHeight = drawableHeight;
                    while(testDrawableWidth > drawableWidth){
                        testDrawableHeight--;
                        testDrawableWidth = (int) (testDrawableHeight*min/max);
                    }
                }
            }else{
                // With no product, src is a window the size of the view centred in the drawable.
                // If the view is larger than the drawable, left and top go negative.
                testDrawableWidth = imageWidth;
                testDrawableHeight = imageHeight;
            }
            float left = (drawableWidth - testDrawableWidth)/2.0f;
            float top = (drawableHeight - testDrawableHeight)/2.0f;
            float right = left + testDrawableWidth;
            float bottom = top + testDrawableHeight;
            src = new RectF(left, top, right, bottom);

        } else {
            float left = cropInfos[0] * drawableWidth;
            float top = cropInfos[1] * drawableHeight;
            float right = cropInfos[2] * drawableWidth;
            float bottom = cropInfos[3] * drawableHeight;
            src = new RectF(left, top, right, bottom);
        }
        RectF dst = new RectF(0, 0, imageWidth, imageHeight);
        // CENTER scales uniformly so all of src fits dst and centres it, so a src whose ratio
        // differs from the view leaves empty bands on two sides.
        fitMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        return fitMatrix;
    }

    /**
     * productSize must be non-null because it is read at once. For a 1000x800 drawable with min 10
     * and max 15, the result is [0, 67/800 = 0.08375, 1, 733/800 = 0.91625].
     */
    public static  float[] getDefaultCropInfos(PrintProduct productSize, int drawableWidth, int drawableHeight){
        float min = productSize.getMin();
        float max = productSize.getMax();
        int testDrawableWidth = 0;
        int testDrawableHeight = 0;

        if(drawableWidth >= drawableHeight){
            testDrawableHeight = (int) (drawableWidth*min/max);
            testDrawableWidth = drawableWidth;
            while(testDrawableHeight > drawableHeight){
                testDrawableWidth--;
                testDrawableHeight = (int) (testDrawableWidth*min/max);
            }

        }else{
            testDrawableWidth = (int) (drawableHeight*min/max);
            testDrawableHeight = drawableHeight;
            while(testDrawableWidth > drawableWidth){
                testDrawableHeight--;
                testDrawableWidth = (int) (testDrawableHeight*min/max);
            }
        }

        float left = (drawableWidth - testDrawableWidth)/2.0f;
        float top = (drawableHeight - testDrawableHeight)/2.0f;
        float right = left + testDrawableWidth;
        float bottom = top + testDrawableHeight;

        float[] cropInfos = new float[4];

        cropInfos[0] = left/drawableWidth;
        cropInfos[1] = top/drawableHeight;
        cropInfos[2] = right/drawableWidth;
        cropInfos[3] = bottom/drawableHeight;

        return cropInfos;
    }

    /**
     * A square product (max == min) gets the largest square the container holds. In portrait the
     * height is moved down or up until the truncated width equals the container width, so the
     * height can exceed the container. For a 700x900 container with min 2 and max 3, the result is
     * 700x1050; for 600x1000 it is 600x901. In landscape the width fills the container and shrinks
     * until the height fits.
     */
    public static  ViewGroup.LayoutParams getCroppedLayoutParams(boolean portraitScreen, int layoutContainerWidth, int layoutContainerHeight,
                                                                 ImageView view, PrintProduct productSize){

        ViewGroup.LayoutParams lp = view.getLayoutParams();

        float max = productSize.getMax();
        float min = productSize.getMin();

        if(max == min){

            lp.width = Math.min(layoutContainerWidth, layoutContainerHeight);
            lp.height = lp.width;

            return lp;
        }

        if(portraitScreen){
            lp.height = layoutContainerHeight;
            lp.width = (int) ((float) lp.height * min /max);
            if(lp.width > layoutContainerWidth){
                while(lp.width > layoutContainerWidth){
                    lp.height--;
                    lp.width = (int) ((float) lp.height * min /max);
                }
            }else if(lp.width < layoutContainerWidth){
                while(lp.width < layoutContainerWidth){
                    lp.height++;
                    lp.width = (int) ((float) lp.height * min /max);
                }
            }
        }else{
            lp.width = layoutContainerWidth;
            lp.height = (int) ((float) lp.width * min /max);
            while(lp.height > layoutContainerHeight){
                lp.width--;
                lp.height = (int) ((float) lp.width * min /max);
            }
        }

        return lp;
    }
    /**
     * step is a tenth of the smaller container side, using integer division, and the product's max
     * and min are multiplied by it directly, with the long side vertical in portrait. For
     * 1080x1920 with min 10 and max 15, step is 108, giving 1080x1620. A container side under 10
     * makes step 0 and both sizes 0.
     */
    public static ViewGroup.LayoutParams getComputedRatioLayoutParams(boolean portraitScreen, int layoutContainerWidth, int layoutContainerHeight,
                                                                      ImageView view, PrintProduct productSize ){

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        float max = productSize.getMax();
        float min = productSize.getMin();
        int step = Math.min(layoutContainerWidth, layoutContainerHeight) / 10;
        if(!portraitScreen){
            lp.width =  Math.round(max * step);
            lp.height = Math.round(min * step);
        }else{
            lp.height = Math.round(max * step);
            lp.width = Math.round(min * step);
        }


        return lp;
    }
}
