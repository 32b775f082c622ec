/*
 * Assigns this device to variant A or B for each feature key and keeps that choice stable across
 * calls. A map from key to threshold is loaded from a private file on a background thread when the
 * class initialises. updateABFeatures replaces it from the server at most once a day, and
 * setABFeaturesMap writes it back through a temporary file. isA hashes the device id plus the key
 * into a fraction, compares it with the key's threshold (0.5 by default), and stores 1 or -1 in
 * shared preferences, so later calls return the stored answer.
 */
package com.quarera.android.tools;

import android.util.Log;

import com.quarera.android.Quarera;
import com.quarera.common.tool.ToolException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.io.IOUtils;

public class AbTestManager {

	public static final String AB_GAME_CHANGING_GALLERY = "android_game_changing_gallery";
	public static final String AB_APP_INVITE_MESSAGE_KEY = "android_app_invite_message";
	public static final String AB_UPDATE_KEY = "android_update_app";
	public static final String AB_5x7_DEFAULT = "android_5x7_default";

	/**
	 * Stays null until the persisted file is loaded or a new map is set; getVariantValue reads it
	 * without the lock and treats null as no thresholds.
	 */
	private static volatile Map<String, Double> mABFeatures;
	private static final String mABFeaturesFileName = "abfeatures";

	private static final double FIXED_AB_VARIANT_VALUE = 0.5;

	static {
		// Runs once at class load; the null check under the class lock keeps a map already set by
		// setABFeaturesMap from being replaced by the older file contents.
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				ObjectInputStream ois = null;
				try {
					long start = System.currentTimeMillis();
					ois = new ObjectInputStream(Quarera.getAppContext().openFileInput(mABFeaturesFileName));
					Object o = ois.readObject();
					Log.d("AbTestManager", ((Map<String, Double>) o).size() + " mABFeatures loaded in " + (System.currentTimeMillis() - start) + " ms");
					if (o != null) {
						synchronized (AbTestManager.class) {
							if (mABFeatures == null) {
								mABFeatures = (Map<String, Double>) o;
							}
						}
					}
				} catch (FileNotFoundException fnfe) {
					// No file is expected before the first successful download; the map stays null
					// and every key uses the default threshold.
					Log.i("AbTestManager", "no file " + mABFeaturesFileName + " persisted");
				} catch (Throwable t) {
					Log.e("AbTestManager", ToolException.stack2string(t));
				} finally {
					IOUtils.closeQuietly(ois);
				}
			}
		});
	}

	public static void updateABFeatures() {
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The timestamp is written only after a
		// successful persist, so a failed fetch or write lets the next call try again.
		if (SharedPreferencesManager.getLongProperty("lastABFeaturesUpdate") + 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
			BackgroundExecutor.execute(new Runnable() {
				public void run() {
					// A null reply leaves the current map in place.
					Map<String, Double> newABFeatures = RPC.getRpcService().getABFeatures();
					if (newABFeatures != null) {
						setABFeaturesMap(newABFeatures);
					}
				}
			});
		}
	}

	public static void setABFeaturesMap(Map<String, Double> newABFeatures) {
		// The in-memory map changes at once, before the file is written, so isA on new keys sees
		// the new thresholds immediately.
		synchronized (AbTestManager.class) {
			mABFeatures = newABFeatures;
		}

		// The id and serial arguments make writes queued under the same serial run one after
		// another rather than racing on the same files.
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				ObjectOutputStream oos = null;
				try {
					// Writing to a temporary file and then renaming means the loader never reads a
					// half-written map.
					File tmp = new File(Quarera.getAppContext().getFilesDir(), mABFeaturesFileName + ".tmp");
					oos = new ObjectOutputStream(new FileOutputStream(tmp));
					oos.writeObject(newABFeatures);
					oos.close();
					File file = new File(Quarera.getAppContext().getFilesDir(), mABFeaturesFileName);
					if (!tmp.renameTo(file)) {
						throw new IOException("could not rename " + tmp + " to " + file);
					}
					Log.i("AbTestManager", "persisted mABFeatures file: " + file);
					SharedPreferencesManager.setLongProperty("lastABFeaturesUpdate", System.currentTimeMillis());

					refreshLocalValues();
				} catch (Throwable t) {
					Log.e("AbTestManager", ToolException.stack2string(t));
				} finally {
					IOUtils.closeQuietly(oos);
				}
			}
		}, "mABFeatures", "mABFeatures");
	}

	private static void refreshLocalValues() {
	}

	/**
	 * Only keys already assigned (non-zero) are recomputed, and the stored value is flipped when
	 * the new threshold puts the device on the other side; unlike isA, no analytics event is sent.
	 */
	private static void refreshLocalValue(String abkey) {
		int oldvalue = (int) SharedPreferencesManager.getLongProperty(abkey);

		if (oldvalue != 0) {
			boolean wasA = oldvalue == 1; // is old A
			boolean isA = computeisA(abkey); // is new A
			if (wasA != isA) {
				int newValue = isA ? 1 : -1;
				SharedPreferencesManager.setLongProperty(abkey, newValue);
			}
		}
	}

	private static boolean computeisA(String abkey) {
		double variantTarget = getVariantValue(abkey);

		// AB testing must be DETERMINISTIC for DEVICE
		double m = Math.abs((DeviceManager.getDeviceId() + abkey).hashCode()) / (double) Integer.MAX_VALUE;
		// m falls between 0 and 1, and the device is A when m <= target. Example: a hash whose
		// absolute value is 536870911 gives m ≈ 0.25, which is A for the default 0.5.
		return !(m > variantTarget);
	}

	/**
	 * Computes and stores the variant on first call, then returns the stored one.
	 *
	 * @param abkey the key of the feature variant
	 * @return is A or not
	 */
	public static boolean isA(String abkey) {
		// Stored as a long: 1 means A, -1 means B, 0 means not yet assigned.
		int oldvalue = (int) SharedPreferencesManager.getLongProperty(abkey);

		if (oldvalue == 0) {
			boolean isA = computeisA(abkey);
			int newValue = isA ? 1 : -1;
			SharedPreferencesManager.setLongProperty(abkey, newValue);
			// The analytics event fires only on first assignment, because later calls skip this
			// block.
			Analytics.trackABTestingEvent(abkey, isA);
			oldvalue = newValue;
		}
		return oldvalue == 1;
	}

	private static double getVariantValue(String abkey) {
		// Falls back to 0.5 when no map is loaded yet or the key is absent.
		if (mABFeatures == null || !mABFeatures.containsKey(abkey)) {
			return FIXED_AB_VARIANT_VALUE;
		} else {
			return mABFeatures.get(abkey);
		}
	}

}
