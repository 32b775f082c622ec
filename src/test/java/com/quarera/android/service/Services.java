package com.quarera.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import com.quarera.android.Quarera;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.RPC;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.COUNTRY;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does with the app's startService calls, which Robolectric only records: each
 * IntentService handles its intent (on the calling thread), each other service is created and
 * started unless its static "running" flag says it already runs (the app checks that flag before
 * asking for it).
 */
public final class Services {

	private static int startId;

	private Services() {
	}

	/** Runs the services asked for since the last call; returns how many intents were taken. */
	@SuppressWarnings("unchecked")
	public static int runStarted() throws Exception {
		int taken = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
			} else if (!isRunning(type)) {
				Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, ++startId);
			}
			taken++;
		}
		return taken;
	}

	/**
	 * Places an order of the current user on the server through the app's RPC client, as
	 * OrderService does: one photo of the server's in "5 Cards" (quantity given), at that store,
	 * created that many hours ago. Returns the server's answer.
	 */
	public static PrintOrderMulti placeOrder(String serverUrl, int hoursAgo, String storeId, int quantity) {
		PrintOrderMulti order = new PrintOrderMulti(COUNTRY.US, "ANDROID", Quarera.getAppPackageName(), DeviceManager.getDeviceId() + "_" + System.nanoTime());
		order.setDateCreation(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
		order.setStoreId(storeId);
		Photo photo = new Photo(400, serverUrl + "/photo/fb-p1.jpg?w=400&h=300");
		photo.setAppId(APP.FACEBOOK, "fb-p1");
		order.addPrintItem(photo, PrintProduct.getAll(COUNTRY.US, "ANDROID", Quarera.getAppPackageName()).get(1), quantity)
				.setUrl(photo.getVersionMax().getUrl());
		return RPC.getRpcService().orderPrint2(order);
	}

	/**
	 * Forgets the answers the app's RPC client keeps for 5 s (the same call within 5 s gets the
	 * same answer), as if that time had passed: the next call asks the server.
	 */
	public static void forgetRpcAnswers() throws Exception {
		Object handler = Proxy.getInvocationHandler(RPC.getRpcService());
		Field responses = handler.getClass().getDeclaredField("responses");
		responses.setAccessible(true);
		((Map<?, ?>) responses.get(handler)).clear();
	}

	/** Whether the service's static flag "running" says it runs already (no flag: it does not). */
	public static boolean isRunning(Class<?> type) throws IllegalAccessException {
		try {
			Field running = type.getDeclaredField("running");
			running.setAccessible(true);
			return running.getBoolean(null);
		} catch (NoSuchFieldException e) {
			return false;
		}
	}
}
