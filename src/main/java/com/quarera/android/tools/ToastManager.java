package com.quarera.android.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quarera.android.Quarera;

/**
 * Toasts with the application context. Every method may be called from any thread: the toast is
 * shown on the main thread.
 */
public class ToastManager {

	/** At most one network error toast in this interval. */
	private static final long NETWORK_ERROR_INTERVAL_MILLIS = 30 * 1000;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static long lastNetworkErrorToast = 0;

	public static void toast(final int resId) {
		Context context = Quarera.getAppContext();
		if (context != null) {
			show(context.getString(resId), false);
		}
	}

	public static void toast(final String text) {
		show(text, false);
	}

	/**
	 * A long toast whose text wraps over several centered lines.
	 */
	public static void toastMultiline(final String text) {
		show(text, true);
	}

	/**
	 * Tells the user that the network is unreachable, at most once every 30 seconds.
	 */
	public static void notifyNetworkError() {
		synchronized (ToastManager.class) {
			long now = System.currentTimeMillis();
			if (now - lastNetworkErrorToast < NETWORK_ERROR_INTERVAL_MILLIS) {
				return;
			}
			lastNetworkErrorToast = now;
		}
		show("No internet connection. Please try again later.", false);
	}

	private static void show(final String text, final boolean multiline) {
		final Context context = Quarera.getAppContext();
		if (context == null || text == null) {
			return;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(context, text, multiline ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				if (multiline) {
					View view = toast.getView();
					TextView message = view == null ? null : (TextView) view.findViewById(android.R.id.message);
					if (message != null) {
						message.setSingleLine(false);
						message.setGravity(Gravity.CENTER);
					}
				}
				toast.show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}
}
