package com.quarera.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarera.android.service.GCMService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the GCM pushes (action com.google.android.c2dm.intent.RECEIVE). The server puts its
 * Streams-encoded payload in the data key "SERIALIZED", which GCMService decodes and acts on.
 * GCM's own messages (deleted_messages, send_error) carry no payload and are only logged.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final Logger LOG = LoggerFactory.getLogger(GcmBroadcastReceiver.class);

	public static final String EXTRA_SERIALIZED = "SERIALIZED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String serialized = intent.getStringExtra(EXTRA_SERIALIZED);
		if (serialized == null) {
			LOG.warn("push without payload, message_type " + intent.getStringExtra("message_type"));
			return;
		}
		Intent service = new Intent(context, GCMService.class);
		service.putExtra(EXTRA_SERIALIZED, serialized);
		context.startService(service);
	}
}
