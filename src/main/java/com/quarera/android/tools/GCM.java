/*
 * Registers the device for push messages in the background. init checks Google Play Services, gets
 * a registration id from GoogleCloudMessaging, and skips a blank id or one equal to the id saved
 * in SharedPreferencesManager. A new id goes to register, which sends an AndroidDevice over RPC
 * and only then saves the id locally. Every failure is logged and swallowed.
 */
package com.quarera.android.tools;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quarera.android.Quarera;
import com.quarera.common.datamodel.AndroidDevice;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCM {
	private static final Logger LOG = LoggerFactory.getLogger(GCM.class); 
	
	public static void init() {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Context context = Quarera.getAppContext();
					int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
					if (googlePlayServicesAvailable != com.google.android.gms.common.ConnectionResult.SUCCESS) {
						LOG.warn("googlePlayServicesAvailable : " + googlePlayServicesAvailable);
					} else {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
						// This is a blocking network call, so it runs on the executor thread and
						// not on the caller's.
						String regId = gcm.register("YOUR_GCM_SENDER_ID");

						LOG.debug("regId : " + regId);
						if (ToolString.isBlank(regId)) {
							LOG.warn("regId is empty");
						} else if (regId.equals(SharedPreferencesManager.getGcmId())) {
							LOG.debug("already registered");
						} else {
							register(regId);
						}
					}
				} catch (Throwable e) {
					LOG.error(ToolException.stack2string(e));
				}
			}
		});
	}
	
	private static void register(final String gcmId) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					LOG.debug("registering on server :" + gcmId);
					AndroidDevice device = DeviceManager.createAndroidDevice();
					device.setGcmId(gcmId);
					RPC.getRpcService().registerDevice2(device);
					// The id is saved only after registerDevice2 returns. If the RPC throws, the
					// old id stays saved and the next init tries again.
					SharedPreferencesManager.setGcmId(gcmId);
				} catch (Throwable e) {
					LOG.error(ToolException.stack2string(e));
				}
				
			}
		});
		
	}
}
