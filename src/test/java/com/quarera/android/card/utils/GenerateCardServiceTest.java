/*
 * Drives the card creation screen end to end through the CardFlow helper: a photo is added to the
 * faked media store, the first card template is opened, the photo is picked and a text typed, and
 * then the share and next actions are checked by what they leave behind. Share is checked through
 * the chooser intent and the media store rows, and next through the cart's print items. The second
 * test runs the photo resize helper on its own thread with a timeout, so a resize that never
 * returns fails the test instead of hanging the run.
 */
package com.quarera.android.card.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.quarera.android.AppTest;
import com.quarera.android.card.CardFlow;
import com.quarera.android.card.activities.CardCreationActivity_;
import com.quarera.android.card.managers.CardSessionManager;
import com.quarera.android.tools.Cart;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.conf.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card rendered, shared as an eCard, then printed through the cart. */
@RunWith(RobolectricTestRunner.class)
public class GenerateCardServiceTest extends AppTest {

	/**
	 * Share writes the PNG, adds it to the media store and opens the chooser with it; next writes
	 * the card file and leaves one cart item pointing at it.
	 */
	@Test
	public void shareSendsThePngAndNextPutsTheCardFileInTheCart() throws Exception {
		CardFlow flow = new CardFlow();
		flow.takePhoto("IMG_0002.jpg", 900, 1200, Color.rgb(200, 60, 40));
		// tapCard with index 0 opens the creation screen for the first card of the selection
		// screen that launch starts.
		CardCreationActivity_ creation = flow.tapCard(flow.launch(), 0);
		flow.pickPhoto(creation, 0);
		CardFlow.type(creation.mTextCard, "Joy");

		shadowOf(creation).clickMenuItem(R.id.share_card);
		// The share work finishes after the click returns, so the test polls; peek leaves the
		// queued start in place for getNextStartedActivity on the next line.
		flow.waitFor("the share chooser", () -> shadowOf(flow.app).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(flow.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Check my Christmas card!", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Two rows are expected: the photo the flow added first, then the eCard written by share,
		// which is why index 1 is read.
		List<ContentValues> added = flow.media.rowsOf("");
		assertEquals(2, added.size());
		String png = added.get(1).getAsString(MediaStore.Images.Media.DATA);
		assertEquals("image/png", added.get(1).getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertTrue(png, new File(png).getName().matches("Cardiccino\\d+\\.png"));
		// The stream sent is a media store content URI for the inserted row, not the PNG's file
		// path.
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// inJustDecodeBounds reads only the PNG's size; the eCard must match the template
		// background's size, not the 900x1200 photo's.
		Bitmap template = BitmapFactory.decodeFile(CardSessionManager.getSelectedCard().getBackgroundPath());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(png, size);
		assertEquals(template.getWidth(), size.outWidth);
		assertEquals(template.getHeight(), size.outHeight);

		// Next writes a separate WebP card file and adds a single print item for it, checked
		// below.
		flow.next(creation);
		List<PrintItem> items = Cart.getPrintOrderMulti().getPrintItems();
		assertEquals(1, items.size());
		String card = items.get(0).getPhoto().getAppId();
		assertTrue(card, new File(card).getName().matches("Cardiccino\\d+\\.webp"));
		assertEquals("local://" + card, items.get(0).getPhoto().getVersionMax().getUrl());
		assertEquals(PrintProduct.getDefault(Config.getCountry(), "ANDROID", "com.quarera.cardprint").getId(), items.get(0).getProductId());
		assertNotNull(BitmapFactory.decodeFile(card));
		assertEquals(template.getWidth(), BitmapFactory.decodeFile(card).getWidth());
		assertNotNull(CardSessionManager.getTemporaryCard());
		// the eCard is not printed: the media store holds the photo and the eCard only
		assertEquals(2, flow.media.rowsOf("").size());
	}

	/** A wide photo drawn into a box a few pixels high grows until it covers the box. */
	@Test
	public void aPhotoCoversASmallBox() throws Exception {
		// At 400x300 the photo's sides are in a 4:3 ratio; scaling to the box width alone gives
		// 20x15, which already covers 20x5, so the assertion needs only both sides to reach the
		// box.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		FutureTask<Bitmap> resize = new FutureTask<>(() -> CardUtils.resizePhotoAspectRatio(photo, 20, 5));
		Thread thread = new Thread(resize);
		// Daemon, so a resize that never ends can't keep the test JVM alive after get times out.
		thread.setDaemon(true);
		thread.start();
		Bitmap resized = resize.get(10, TimeUnit.SECONDS);
		assertTrue(resized.getWidth() >= 20 && resized.getHeight() >= 5);
	}
}
