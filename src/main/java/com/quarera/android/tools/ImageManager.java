/*
 * Bitmap helpers: a near-square test for dimensions, a rotation lookup for photos, a
 * scale-and-crop that fills a target size, and a side-by-side merge of two bitmaps. Each method
 * works only on its own arguments.
 */
package com.quarera.android.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quarera.common.datamodel.Photo;
import com.quarera.common.interfaces.Thumbable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageManager {
	
	private static final Logger LOG = LoggerFactory.getLogger(ImageManager.class);

	/**
	 * True when width/height is within 1% of 1. For example, 1000x995 gives 1.005 and passes. A
	 * zero or negative height always gives false.
	 */
	public static boolean isSquare(int width, int height) {
		boolean ret = false;
		if (height > 0) {
			double ratio = Double.valueOf(width) / Double.valueOf(height);
			boolean shouldBeSquare = Math.abs(1 - ratio) <= 0.01; //1% difference
			ret = shouldBeSquare;
		}
		return ret;
	}

	/**
	 * Only a Photo has a rotation, so any other Thumbable, or null, gives 0.
	 */
	public static int getOrientation(Thumbable thumbable) {
		int orientation = 0;
		if (thumbable instanceof Photo) {
			orientation = ((Photo)thumbable).getRotation();
		}
		return orientation;
	}
	
	/**
	 * Note the argument order: height comes before width.
	 */
	public static Bitmap scaleCenterCrop(Bitmap originalBitmap, int newHeight, int newWidth) {
		return scaleCenterCrop( originalBitmap, newHeight, newWidth, null);
	}
		
	public static Bitmap scaleCenterCrop(Bitmap originalBitmap, int newHeight, int newWidth, ColorMatrixColorFilter filter) {
		int sourceWidth = originalBitmap.getWidth();
		int sourceHeight = originalBitmap.getHeight();
		float xScale = (float) newWidth / sourceWidth;
		float yScale = (float) newHeight / sourceHeight;
		// The larger factor makes the image cover the whole target. For example, 200x100 into
		// 50x50 gives scales 0.25 and 0.5, so 0.5 is used and the image becomes 100x50.
		float scale = Math.max(xScale, yScale);
		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;
		// A negative offset centres the overflow, which the canvas clips. Here left is (50-100)/2
		// = -25, so 25 pixels are cut from each side.
		float left = (newWidth - scaledWidth)/2;
		float top = (newHeight - scaledHeight)/2;
	    RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
	    Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, originalBitmap.getConfig());
	    Canvas canvas = new Canvas(dest);
	    if (filter == null) {
	    	canvas.drawBitmap(originalBitmap, null, targetRect, null);
	    } else {
	    	Paint p = new Paint();
	    	p.setColorFilter(filter);
	    	canvas.drawBitmap(originalBitmap, null, targetRect, p);
	    }
		return dest;
	}
	
	/**
	 * Combine the two bitmaps side by side. 
	 * If b2 is shorter than b1, b2 is vertically centered.
	 * If combining fails, b1 is returned.
	 */
	public static Bitmap combineImages(Bitmap b1, Bitmap b2, int spacer) {
   	    Bitmap combined = b1;
   	    try {
   	    	// If both inputs are null, the result is null.
   	    	if (b1 == null) {
   	    		combined = b2;
   	    	} else if (b2 == null) {
   	    		combined = b1;
   	    	} else {
   	    		spacer = SizeManager.getScaledSize(spacer);
   	    		int width = b1.getWidth() + b2.getWidth() + spacer;
   	    		// Example: b1 100x80, b2 60x40 and a scaled spacer of 10 give a 170x80 result,
   	    		// with b2 drawn at (110, 20).
   	    		int height = Math.max(b1.getHeight(), b2.getHeight());
   	            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
   	            Canvas comboImage = new Canvas(result);
	            comboImage.drawBitmap(b1, 0, 0, null); // b1 on the left
	            float x = b1.getWidth() + spacer;
	            float y = 0;
	            // Only a shorter b2 is offset. A taller b2 keeps y at 0, so b1 sits at the top,
	            // and integer division rounds an odd gap down.
	            if (b2.getHeight() < b1.getHeight()) {
	            	y = (b1.getHeight() - b2.getHeight()) / 2;
	            }
	            comboImage.drawBitmap(b2, x, y, null); // b2 is on the right
	            combined = result;
   	    	}
		} catch (Exception e) {
			LOG.warn(e.getClass().getSimpleName()  + " : " + e.getMessage());
		}
		return combined;
	}
	
}
