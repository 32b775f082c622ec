/*
 * Reports a crash event to Analytics from a worker thread. startTrackCrash starts the service with
 * a plain intent whose only job is that report.
 */
package com.quarera.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarera.android.tools.Analytics;

public class TrackUserCrashedService extends IntentService {

    private static final String TAG = "TrackUCService";

    public TrackUserCrashedService() {
		super("TrackUserCrashedService");
	}

    /**
     * Any Context can start it, and no extras are passed.
     */
    public static void startTrackCrash(Context activity) {
        Intent intent = new Intent(activity, TrackUserCrashedService.class);
        activity.startService(intent);
    }
	

	@Override
	protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent intent " + intent);

        // track the crash event
        Analytics.trackCrash();
	}

}
