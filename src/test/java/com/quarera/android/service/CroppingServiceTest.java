package com.quarera.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Cart;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.COUNTRY;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crops: a cart item's photo gets the crop of its product's ratio (a card, 5x7) from
 * CroppingService, started by enqueue as the upload bookkeeping does. The face detector finds no
 * face here, so the crop is centred horizontally and starts at the top.
 */
@RunWith(RobolectricTestRunner.class)
public class CroppingServiceTest extends AppTest {

	private PrintProduct card;

	@Before
	public void appStarted() throws Exception {
		waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		card = PrintProduct.getDefault(COUNTRY.US, "ANDROID", Quarera.getAppPackageName());
	}

	@Test
	public void aCartPhotoGetsTheCropOfItsProduct() throws Exception {
		File file = UploadGaeServiceTest.photoFile("crop.jpg", Color.MAGENTA);
		PrintItem item = Cart.addPhoto(UploadGaeServiceTest.localPhoto(file, 9201), card);
		assertNull(item.getCropInfo());
		CroppingService.enqueue(item);
		waitFor("the crop", () -> Services.runStarted() >= 0 && item.getCropInfo() != null);
		assertEquals(640, item.getWidth());
		assertEquals(480, item.getHeight());
		// landscape 4:3 in 5:7: the whole width, 5/7 of it high, from the top
		assertArrayEquals(new float[] { 0f, 0f, 1f, 640f * 5 / 7 / 480 }, item.getCropInfo(), 0.01f);
	}

	@Test
	public void aRemotePhotoIsMeasuredFromItsDownloadAndAnUnreadableOneFails() throws Exception {
		// a photo of the server's, 9:5: downloaded to be measured
		Photo remote = new Photo(900, server.getUrl() + "/photo/fb-p2.jpg?w=900&h=500");
		remote.setAppId(APP.FACEBOOK, "fb-p2");
		PrintItem downloaded = new PrintItem(remote, card.getId(), 1);
		// a device photo whose file is gone
		PrintItem gone = new PrintItem(UploadGaeServiceTest.localPhoto(new File(Quarera.getAppContext().getFilesDir(), "gone.jpg"), 9202), card.getId(), 1);

		CroppingService.enqueue(downloaded);
		CroppingService.enqueue(gone);
		waitFor("both items done", () -> Services.runStarted() >= 0 && downloaded.getCropInfo() != null && CroppingService.failed.contains(gone));
		assertEquals(900, downloaded.getWidth());
		// 9:5 in 7:5: the whole height, centred
		assertArrayEquals(new float[] { 100f / 900, 0f, 800f / 900, 1f }, downloaded.getCropInfo(), 0.01f);
		assertTrue(gone.getWidth() <= 0);
		assertTrue(!CroppingService.failed.contains(downloaded));
	}
}
