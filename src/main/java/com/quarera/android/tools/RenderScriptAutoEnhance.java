/*
 * Enhances a photo with RenderScript and reports how long the work took. toneMappingRS copies the
 * bitmap to ARGB_8888 and runs histEqRS over it, which also reports whether equalization was
 * applied. It then builds a mask, smooths it twice by shrinking, blurring and enlarging, and uses
 * it to change the brightness of both the processed pixels and a fresh copy of the original
 * pixels. ScriptC_mean blends the two results, weighted by the equalization flag, and the blend is
 * written into the copied bitmap. An OutOfMemoryError triggers one retry at half size; a second
 * failure returns null.
 */
package com.quarera.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;
import android.util.Log;

import com.quarera.android.ScriptC_changeBrightness;
import com.quarera.android.ScriptC_histEq;
import com.quarera.android.ScriptC_histEqRemap;
import com.quarera.android.ScriptC_makeMasks;
import com.quarera.android.ScriptC_mean;
import com.quarera.android.ScriptC_multiplyMasks;

public class RenderScriptAutoEnhance
{

	private static final String TAG = RenderScriptAutoEnhance.class.getName(  );

	/**
	 * The returned bitmap may be half the input size after a retry, or null if both attempts ran
	 * out of memory; the input bitmap itself is left unchanged.
	 */
	public static Bitmap autoEnhance(Bitmap bitmap, Context context)
	{
		long timeS = System.currentTimeMillis(  );

		Bitmap img = toneMappingRS( bitmap, context, true );

		long timeE = System.currentTimeMillis(  );
		long time = timeE - timeS;

		Log.d( TAG, "autoEnhance: time: " + time );

		Analytics.trackRenderscriptTime( time );

		return img;
	}

	/**
	 * allowRetry limits recursion to one extra attempt. Every allocation and script is destroyed
	 * explicitly before returning on the success path.
	 */
	private static Bitmap toneMappingRS(Bitmap img, Context context, boolean allowRetry)
	{
		int width = img.getWidth(  );
		int height = img.getHeight(  );
		RenderScript mRS = null;

		try
		{
			// Make a copy of original bitmap
			Bitmap outputBitmap = img.copy( Bitmap.Config.ARGB_8888, true );

			mRS = RenderScript.create( context );

			Allocation input = Allocation.createFromBitmap( mRS, outputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT );
			// Output is a scratch buffer of the image's type. After the two smoothing passes it
			// holds the final brightness mask.
			Allocation output = Allocation.createTyped( mRS, input.getType(  ) );

			boolean doHistEq;
			//--------- histogram equalization
			Log.d( TAG, "toneMappingRS: histogram equalization" );
			// Passes the pixel count, not the width; a 4000x3000 image gives 12,000,000. The call
			// rewrites input in place, and its return value later sets hardCoef.
			doHistEq = histEqRS( input, mRS, width * height );

			//--------- create dynamic range mask
			Log.d( TAG, "toneMappingRS: create masks" );
			Allocation mask1 = Allocation.createTyped( mRS, output.getType(  ) );
			Allocation mask2 = Allocation.createTyped( mRS, output.getType(  ) );
			ScriptC_makeMasks makeMasks = new ScriptC_makeMasks( mRS );
			makeMasks.set_mask2( mask2 );
			// The script writes mask1 as its forEach output and fills mask2 through the field set
			// just above.
			makeMasks.forEach_root( input, mask1 );
			makeMasks.destroy(  );

			//--------- blur dyn mask
			Log.d( TAG, "toneMappingRS: blur mask" );
			// The first smoothing pass works at one hundredth of the size, clamped to at least 1.
			// A 4000x3000 image gives a 40x30 grid, and a 50x80 image gives 1x1.
			Type t = Type.createXY( mRS, mask1.getElement(  ), Math.max( 1, width / 100 ), Math.max( 1, height / 100 ) );

			Allocation bd1_small = Allocation.createTyped( mRS, t );
			Allocation bd2_small = Allocation.createTyped( mRS, t );
			ScriptIntrinsicResize resize_mask1sm = ScriptIntrinsicResize.create( mRS );
			resize_mask1sm.setInput( mask1 );
			resize_mask1sm.forEach_bicubic( bd1_small );

			ScriptIntrinsicBlur blurD = ScriptIntrinsicBlur.create( mRS, bd1_small.getType(  ).getElement(  ) );
			blurD.setRadius( 5.f );
			blurD.setInput( bd1_small );
			blurD.forEach( bd2_small );

			bd1_small.destroy(  );
			blurD.destroy(  );

			ScriptIntrinsicResize resize_mask2sm = ScriptIntrinsicResize.create( mRS );
			resize_mask2sm.setInput( bd2_small );
			// Enlarging the blurred grid overwrites output at full size with the smoothed mask.
			resize_mask2sm.forEach_bicubic( output );

			bd2_small.destroy(  );
			resize_mask1sm.destroy(  );
			resize_mask2sm.destroy(  );
			t.destroy(  );
			//--------- fin blur dyn mask

			//mul dyn mask 
			Log.d( TAG, "toneMappingRS: multiply masks" );
			ScriptC_multiplyMasks maskMul = new ScriptC_multiplyMasks( mRS );
			maskMul.set_mask2( mask2 );
			// Combines the smoothed mask in output with mask2 and writes the result into mask1,
			// overwriting its earlier contents.
			maskMul.forEach_root( output, mask1 );
			maskMul.destroy(  );

			mask2.destroy(  );

			//--------- blur mask
			Log.d( TAG, "toneMappingRS: blur masks" );
			// The second pass works at one fifth of the size with a smaller radius; a 4000x3000
			// image gives 800x600.
			t = Type.createXY( mRS, mask1.getElement(  ), Math.max( 1, width / 5 ), Math.max( 1, height / 5 ) );

			Allocation blur1_small = Allocation.createTyped( mRS, t );
			Allocation blur2_small = Allocation.createTyped( mRS, t );

			// Shrink the mask
			ScriptIntrinsicResize resize_sm = ScriptIntrinsicResize.create( mRS );
			resize_sm.setInput( mask1 );
			resize_sm.forEach_bicubic( blur1_small );

			// Blur the mask
			ScriptIntrinsicBlur blurb = ScriptIntrinsicBlur.create( mRS, blur1_small.getType(  ).getElement(  ) );
			blurb.setRadius( 2.f );
			blurb.setInput( blur1_small );
			blurb.forEach( blur2_small );

			blur1_small.destroy(  );
			blurb.destroy(  );

			// Reshape the mask to original size
			ScriptIntrinsicResize resize_gray = ScriptIntrinsicResize.create( mRS );
			resize_gray.setInput( blur2_small );
			resize_gray.forEach_bicubic( output );

			//Destroy all outputs
			blur2_small.destroy(  );
			resize_sm.destroy(  );
			resize_gray.destroy(  );
			t.destroy(  );
			//--------- fin blur mask

			//----------fin create dyn mask

			// reuse mask1 for a fresh copy of the original pixels
			mask1.copyFrom( outputBitmap );
			// output == dynRange

			//--------- mLuminance -> bright
			Allocation bright = Allocation.createTyped( mRS, output.getType(  ) );
			Allocation minsize = Allocation.createTyped( mRS, output.getType(  ) );
			Allocation result = Allocation.createTyped( mRS, output.getType(  ) );

			Log.d( TAG, "toneMappingRS: change brightness according to mask" );
			// Before this, mask1 was reloaded from outputBitmap, which still holds the original
			// pixels, because input was rewritten by histEqRS. The same mask is applied to both
			// buffers: the rewritten input goes into minsize and the original pixels go into
			// bright.
			ScriptC_changeBrightness mLum = new ScriptC_changeBrightness( mRS );
			mLum.set_mask( output );

			mLum.forEach_root( input, minsize );
			mLum.forEach_root( mask1, bright );

			mLum.destroy(  );

			//--------- image mean
			int hardCoef=0;
			// hardCoef is 1 only when histEqRS reported that equalization was applied; softCoef is
			// always 3.
			if (doHistEq == true)
			{
				hardCoef = 1;
			}

			Log.d( TAG, "toneMappingRS: images mean" );
			ScriptC_mean avg = new ScriptC_mean( mRS );
			avg.set_softCoef( 3 );
			avg.set_hardCoef( hardCoef );
			avg.set_v_in2( minsize );
			avg.forEach_root( bright, result );

			avg.destroy(  );
			// The result is written back into outputBitmap, which is the bitmap this method
			// returns.
			result.copyTo( outputBitmap );

			mask1.destroy(  );
			output.destroy(  );
			input.destroy(  );
			bright.destroy(  );
			minsize.destroy(  );
			result.destroy(  );
			mRS.destroy(  );

			return outputBitmap;
		}
		catch (OutOfMemoryError e)
		{
			// The context is released before any retry so the smaller attempt starts without the
			// failed one's allocations.
			if( mRS != null )
				mRS.destroy(  );

			// The recursive call passes false, so at most two attempts are made. The retry scales
			// by integer halving, so a 4000x3000 image is retried at 2000x1500.
			if( !allowRetry )
				return null; //error the second time

			//resize the image for only half
			return toneMappingRS( Bitmap.createScaledBitmap( img, width / 2, height / 2, false ), context, false );
		}

	}

	/**
	 * Runs two scripts in a fixed order, and each step depends on the one before it. initRemap
	 * prepares the 256-entry float array, the per-pixel pass reads alloc, createRemapArray runs
	 * after that pass, and histEqRemap then writes the remapped pixels back into alloc.
	 */
	private static boolean histEqRS(Allocation alloc, RenderScript mRS, int imWidth)
	{
		Allocation output = Allocation.createTyped( mRS, alloc.getType(  ) );

		ScriptC_histEq mHist = new ScriptC_histEq( mRS );
		//create a 1D array to store our remapping values r
		Allocation remapArray = Allocation.createTyped( mRS, Type.createX( mRS, Element.F32( mRS ), 256 ) );
		//puts remap array into the script
		mHist.set_remapArray( remapArray );
		mHist.invoke_initRemap(  );
		mHist.set_mSize( imWidth );
		//make it act on every pixel on the image
		mHist.forEach_root( alloc, output );
		mHist.invoke_createRemapArray(  );
		//get remapArray back from our script
		Allocation remapOut = mHist.get_remapArray(  );
		ScriptC_histEqRemap eRemap = new ScriptC_histEqRemap( mRS );
		eRemap.set_remapArray( remapOut );
		//make eRemap run on every pixel on the image
		eRemap.forEach_root( output, alloc );
		remapArray.destroy(  );
		// The flag is read after all passes have run and before the script is destroyed.
		boolean doHistEq = mHist.get_doHistEq(  );
		mHist.destroy(  );
		output.destroy(  );

		return doHistEq;
	}

}
