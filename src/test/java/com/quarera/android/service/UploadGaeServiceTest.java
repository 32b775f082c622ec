/*
 * Tests of the photo upload that UploadGaeService makes before an order is placed, against the
 * test server. Each test adds an OkHttp interceptor to the service's static client to shape the
 * network. It then submits a locally validated order through Orders and polls, running the
 * services the app asked for each time, until the expected upload or order status shows. The
 * interceptor is removed in finally because the client is shared by every later test. status and
 * placings read the app's cached orders and the server's recorded orderPrint2 calls, while
 * photoFile and localPhoto build the device JPEG and the Photo that points at it.
 */
package com.quarera.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.quarera.android.AppTest;
import com.quarera.android.DeviceMediaStore;
import com.quarera.android.Quarera;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.Users;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.tool.MD5;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A submitted order's photo is uploaded to the server's resumable upload URL (the
 * connection drops after half of the bytes: the code asks what the server holds and sends the
 * rest), then the order is placed once.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadGaeServiceTest extends AppTest {

	@Test
	public void aSubmittedOrdersPhotoIsUploadedAfterADroppedConnectionAndTheOrderIsPlacedOnce() throws Exception {
		// Both conditions sit in one predicate, so the wait passes only once start-up is done and
		// the server's user has replaced the guest.
		waitFor("the user of this device from the server", () -> Quarera.isApplicationReady() && !Users.getUser().isGuest());
		File file = photoFile("upload.jpg", Color.BLUE);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Holds each PUT's Content-Range header, or "all" when there is none. It is synchronized
		// because the interceptor adds to it while the test thread reads it.
		List<String> puts = Collections.synchronizedList(new ArrayList<String>());
		Interceptor dropHalfway = chain -> {
			Request request = chain.request();
			String range = request.header("Content-Range");
			puts.add(range == null ? "all" : range);
			// Only the very first request, the one without a range, is cut; every later request
			// passes through unchanged.
			if (puts.size() > 1 || range != null) {
				return chain.proceed(request);
			}
			// The body is copied into a buffer to learn its length. For example, a 10001-byte body
			// gives half = 5000, sent as "bytes 0-4999/10001".
			Buffer body = new Buffer();
			request.body().writeTo(body);
			int half = (int) body.size() / 2;
			// Sends only the first half with an explicit range so the server keeps those bytes,
			// ignores the answer, then throws as if the connection dropped.
			chain.proceed(request.newBuilder().header("Content-Range", "bytes 0-" + (half - 1) + "/" + body.size())
					.put(RequestBody.create(request.body().contentType(), body.readByteArray(half))).build());
			throw new SocketException("connection reset");
		};
		UploadGaeService.client.interceptors().add(dropHalfway);
		try {
			// as the checkout does
			PrintOrderMulti order = new PrintOrderMulti(COUNTRY.US, "ANDROID", Quarera.getAppPackageName(), DeviceManager.getDeviceId() + "_" + System.nanoTime());
			// One print item of the default product, built from the device photo with media store
			// id 9001.
			order.addPrintItem(localPhoto(file, 9001), PrintProduct.getDefault(COUNTRY.US, "ANDROID", Quarera.getAppPackageName()), 1);
			order.setStatus(ORDER_STATUS.validated_locally);
			order.setDateCreation(new Date());
			order.setStoreId("w1001");
			Orders.submitOrder(order);

			// The key the server files the uploaded bytes under: device id, the file's MD5, and
			// its byte length.
			String uploadId = DeviceManager.getDeviceId() + "/" + MD5.getMD5Checksum(file) + "_" + bytes.length;
			// runStarted() never returns a negative number, so the first clause is always true. It
			// is there so that each poll first runs the services started meanwhile, then looks on
			// the server.
			waitFor("the upload on the server", () -> Services.runStarted() >= 0 && server.getService().getUploadedBytes(uploadId) != null);
			assertArrayEquals(bytes, server.getService().getUploadedBytes(uploadId));
			// The three PUTs expected: the whole file, then a query for what the server holds,
			// then the rest. With 10001 bytes the last one is "bytes 5000-10000/10001".
			assertEquals("all", puts.get(0));
			assertEquals("bytes */" + bytes.length, puts.get(1));
			assertEquals("bytes " + bytes.length / 2 + "-" + (bytes.length - 1) + "/" + bytes.length, puts.get(2));

			waitFor("the order placed", () -> Services.runStarted() >= 0 && status(order) == ORDER_STATUS.posted);
			PrintItem item = Orders.getOrders().get(Orders.getOrders().indexOf(order)).getPrintItems().get(0);
			// The item's URL now points at the server's image built from the upload rather than at
			// the local file.
			assertTrue(item.getUrl(), item.getUrl().startsWith(server.getUrl() + "/image.jpg?") && item.getUrl().contains(MD5.getMD5Checksum(file)));
			// The order is placed once, despite the dropped connection and the repeated service
			// runs.
			assertEquals(1, placings(order));
		} finally {
			UploadGaeService.client.interceptors().remove(dropHalfway);
		}
	}

	@Test
	public void anUploadRefusedTenTimesFailsAndTheOrderWithoutPhotosIsCancelledUnplaced() throws Exception {
		waitFor("the user of this device from the server", () -> Quarera.isApplicationReady() && !Users.getUser().isGuest());
		File file = photoFile("refused.jpg", Color.GREEN);
		List<String> puts = Collections.synchronizedList(new ArrayList<String>());
		// the network is down for the first three requests, then the upload URL answers 503
		Interceptor refuse = chain -> {
			// A missing header is recorded as "null"; only the count of requests matters here.
			puts.add(String.valueOf(chain.request().header("Content-Range")));
			if (puts.size() <= 3) {
				throw new SocketException("network unreachable");
			}
			// The 503 is built in the interceptor, so from the fourth request on nothing reaches
			// the server.
			return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503)
					.body(ResponseBody.create(MediaType.parse("text/plain"), "unavailable")).build();
		};
		UploadGaeService.client.interceptors().add(refuse);
		try {
			PrintOrderMulti order = new PrintOrderMulti(COUNTRY.US, "ANDROID", Quarera.getAppPackageName(), DeviceManager.getDeviceId() + "_" + System.nanoTime());
			order.addPrintItem(localPhoto(file, 9002), PrintProduct.getDefault(COUNTRY.US, "ANDROID", Quarera.getAppPackageName()), 1);
			order.setStatus(ORDER_STATUS.validated_locally);
			order.setStoreId("w1001");
			Orders.submitOrder(order);

			// (the test cuts the back-off between tries short, as the app's wake() does)
			waitFor("the order cancelled", () -> {
				// Each poll runs the services started since the last poll, then wakes the waiting
				// upload so its next try comes at once.
				Services.runStarted();
				UploadGaeService.wake();
				return status(order) == ORDER_STATUS.failed_permanently;
			});
			// network errors do not count: 3 of them, then 9 more refusals make the 10 tries
			assertEquals(12, puts.size());
			PrintOrderMulti cancelled = Orders.getOrders().get(Orders.getOrders().indexOf(order));
			// The cancelled copy has its one item moved to the failed items, and no orderPrint2
			// call carried its id.
			assertEquals(Integer.valueOf(905), cancelled.getErrorCode());
			assertEquals(0, cancelled.getPrintItems().size());
			assertEquals(1, cancelled.getFailedPrintItems().size());
			assertEquals(0, placings(order));
		} finally {
			UploadGaeService.client.interceptors().remove(refuse);
		}
	}

	/**
	 * Looks the order up with List.indexOf, that is by the order's equals. Gives null when the
	 * order is not in the cache.
	 */
	static ORDER_STATUS status(PrintOrderMulti order) {
		int index = Orders.getOrders().indexOf(order);
		return index < 0 ? null : Orders.getOrders().get(index).getStatus();
	}

	/**
	 * Counts the server's recorded orderPrint2 calls whose first argument has this order's id.
	 */
	static int placings(PrintOrderMulti order) {
		int count = 0;
		for (Object[] args : server.getCalls("orderPrint2")) {
			count += order.getId().equals(((PrintOrderMulti) args[0]).getId()) ? 1 : 0;
		}
		return count;
	}

	/** A JPEG on the device, 640x480, of one colour. */
	static File photoFile(String name, int color) throws Exception {
		// Written under the app's external files directory, in DCIM.
		return DeviceMediaStore.jpeg(new File(Quarera.getAppContext().getExternalFilesDir(null), "DCIM/" + name), 640, 480, color);
	}

	/** The photo MediaManager makes of a device image with that MediaStore id. */
	static Photo localPhoto(File file, int id) {
		Photo photo = new Photo();
		photo.setAppId(APP.LOCAL, String.valueOf(id));
		photo.setDateCreation(new Date(file.lastModified()));
		photo.addVersion(640, 480, "local://" + file.getAbsolutePath());
		return photo;
	}
}
