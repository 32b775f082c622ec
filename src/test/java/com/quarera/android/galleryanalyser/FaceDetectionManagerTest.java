package com.quarera.android.galleryanalyser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.quarera.android.AppTest;
import com.quarera.android.DeviceMediaStore;
import com.quarera.android.Quarera;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.common.datamodel.Photo;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Gallery analysis: the main screen's start analyses the device photos not analysed yet;
 * the face count of each goes to the file "faceMap", and whether the detector can run here to the
 * preference "detector_enabled_tracked". On this host Play services' face detector is not
 * operational, so no new photo is analysed: each stays out of the map, to be tried again.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectionManagerTest extends AppTest {

	@Test
	public void theMainScreenStartAnalysesTheNewDevicePhotosOnce() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		DeviceMediaStore media = DeviceMediaStore.install();
		for (int id = 9101; id <= 9103; id++) {
			media.addPhoto(id, "Camera", "IMG_" + id + ".jpg", 640, 480, Color.rgb(id % 256, 100, 150), System.currentTimeMillis() - id);
		}
		// analysed on an earlier run, with two faces
		FaceDetectionManager.mHashAnalysedPhotos.put("9103", 2);

		Robolectric.buildActivity(CardSelectionActivity_.class).setup();
		File faceMap = new File(Quarera.getAppContext().getFilesDir(), "faceMap");
		waitFor("the face map written", () -> FaceDetectionManager.isDone() && faceMap.exists() && read(faceMap).containsKey("9103"));
		Map<String, Integer> counts = read(faceMap);
		assertNull(counts.get("9101"));
		assertNull(counts.get("9102"));
		assertEquals(Integer.valueOf(2), counts.get("9103"));
		assertEquals(1, FaceDetectionManager.getFacesPhotos().size());
		assertEquals("9103", FaceDetectionManager.getFacesPhotos().get(0).getAppId());
		assertTrue(SharedPreferencesManager.getBooleanProperty("detector_enabled_tracked"));
		assertTrue(FaceDetectionManager.isDone());
		for (Photo photo : FaceDetectionManager.getNewPhotos()) {
			throw new AssertionError("no new face photo expected: " + photo);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Integer> read(File file) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (Map<String, Integer>) in.readObject();
		} catch (Exception e) {
			return new HashMap<String, Integer>();
		}
	}
}
