/*
 * Reports whether a network link is present and whether the device can use telephony, reading
 * Android system services.
 */
package com.quarera.android.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quarera.android.Quarera;

public class NetworkManager {

	/**
	 * True only when an active network is connected or connecting; a missing service, no active
	 * network or any exception gives false.
	 */
	public static final boolean isInternetAvailable(){
		boolean retVal = false;
		try{
			final ConnectivityManager connectivity = (ConnectivityManager) Quarera.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivity != null){
				final NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null){
					return info.isConnectedOrConnecting() ;
				}
			}
		}
		catch(Exception e){return retVal;}

		return retVal;
	}

	/**
	 * Non-GSM phones need the telephony feature, GSM phones need a ready SIM.
	 */
	public static boolean isTelephonyEnabled(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM) {
				return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			}
			else {
				// Any SIM state other than ready, such as absent or locked, returns false.
				return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;  // GSM phone
			}
		} else {
			// Without a TelephonyManager, telephony counts as unavailable.
			return false;
		}
	}
}
