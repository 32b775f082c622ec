package com.quarera.android.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarera.android.Quarera;
import com.quarera.common.datamodel.AndroidDevice;

import java.util.UUID;

/**
 * Identity of this install of the app.
 */
public class DeviceManager {

	private static final String PREF_DEVICE_ID = "deviceId";

	private static String deviceId;

	/**
	 * A random id made on first use and kept in the preferences, so it stays the same for the
	 * life of the install.
	 */
	public static synchronized String getDeviceId() {
		if (deviceId == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Quarera.getAppContext());
			String id = sp.getString(PREF_DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				sp.edit().putString(PREF_DEVICE_ID, id).commit();
			}
			deviceId = id;
		}
		return deviceId;
	}

	/**
	 * A snapshot of this device: its id, the app's package and the emails of the device accounts.
	 */
	public static AndroidDevice createAndroidDevice() {
		return new AndroidDevice(getDeviceId(), Quarera.getAppPackageName(), AccountsManager.getAccountEmails());
	}
}
