package com.quarera.android;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application on the Robolectric host, a device without Google's advertising-id
 * service: binding to it is refused, as on a device without Play services.
 */
public class TestQuarera extends Quarera {

	@Override
	public void onCreate() {
		shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		super.onCreate();
	}
}
