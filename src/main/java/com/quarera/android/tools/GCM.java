package com.quarera.android.tools;

import android.content.Context;

import com.google.android.gms.c.a_2;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quarera.android.Quarera;
import com.quarera.common.datamodel.AndroidDevice;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import org.c.c_2;
import org.c.d_2;

/**
 * Every failure is caught and logged, so neither Runnable ever throws.
 */
public class GCM {
	private static final c_2 LOG = d_2.a(GCM.class); 
	
	public static void init() {
		org.a.a.a_2.a(new Runnable() {
			@Override
			public void run() {
				try {
					Context context = Quarera.getAppContext();
					int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
					// Without Play Services no id is requested; the result code is only logged.
					if (googlePlayServicesAvailable != com.google.android.gms.common.ConnectionResult.SUCCESS) {
						LOG.h("googlePlayServicesAvailable : " + googlePlayServicesAvailable);
					} else {
						a_2 gcm = a_2.a(context);
						String regId = gcm.a("YOUR_GCM_SENDER_ID");
						LOG.e("regId : " + regId);
						// The server call happens only for an id that is non-blank and differs
						// from the stored one.
						if (ToolString.isBlank(regId)) {
							LOG.h("regId is empty");
						} else if (regId.equals(SharedPreferencesManager.getGcmId())) {
							LOG.e("already registered");
						} else {
							register(regId);
						}
					}
				} catch (Throwable e) {
					LOG.f(ToolException.stack2string(e));
				}
			}
		});
	}
	
	private static void register(final String gcmId) {
		org.a.a.a_2.a(new Runnable() {
			@Override
			public void run() {
				try {
					LOG.e("registering on server :" + gcmId);
					AndroidDevice device = DeviceManager.createAndroidDevice();
					device.setGcmId(gcmId);
					RPC.getRpcService().registerDevice2(device);
					// Saved only after registerDevice2 returns, so a failed call leaves the id
					// unsaved and the next init tries again.
					SharedPreferencesManager.setGcmId(gcmId);
				} catch (Throwable e) {
					LOG.f(ToolException.stack2string(e));
				}
				
			}
		});
		
	}
}
