/*
 * Starts one process-wide server from get and runs it on a daemon thread that serves one
 * connection at a time. Each connection carries a single request line: a few commands are answered
 * from the registered windows, and the rest go to a window named by its identity hash. Activities
 * register, unregister and focus their decor views from the UI thread, while the server thread
 * reads the same map. All of that shared state is guarded by the mWindows monitor.
 */
package com.quarera.android.tools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewDebug;

import com.quarera.conf.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Debug-only view hierarchy server: on debug builds it listens on 127.0.0.1:4939 and answers the
 * hierarchy viewer protocol (PROTOCOL, SERVER, LIST, GET_FOCUS, and the view commands such as DUMP
 * or CAPTURE handed to the framework's ViewDebug) for the activities registered with addWindow.
 * On other builds every method does nothing.
 */
public class ViewServer implements Runnable {

	private static final int VIEW_SERVER_DEFAULT_PORT = 4939;
	private static final String TAG = "ViewServer";
	private static final String VALUE_PROTOCOL_VERSION = "4";
	private static final String VALUE_SERVER_VERSION = "4";

	/**
	 * Created lazily by get under the class lock; later calls return the same instance whatever
	 * context they pass.
	 */
	private static ViewServer sServer;

	/**
	 * Fixed when the server is made; when false, no socket is opened and addWindow, removeWindow
	 * and setFocusedWindow return at once.
	 */
	private final boolean enabled;
	/**
	 * Decor view to the name LIST reports. Registration order is kept, so LIST prints windows in
	 * the order they were added. mFocusedWindow is also read and written only under this map's
	 * monitor.
	 */
	private final Map<View, String> mWindows = new LinkedHashMap<View, String>();
	private View mFocusedWindow;
	private ServerSocket mServer;
	private Thread mThread;

	private ViewServer(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The process's server, started on first use when the build is a debug one.
	 */
	public static synchronized ViewServer get(Context context) {
		if (sServer == null) {
			sServer = new ViewServer(Config.isDebug());
			if (sServer.enabled) {
				sServer.start();
			}
		}
		return sServer;
	}

	private void start() {
		try {
			// Backlog of 10, bound to the loopback address only, so only connections made on the
			// device itself reach it.
			mServer = new ServerSocket(VIEW_SERVER_DEFAULT_PORT, 10, InetAddress.getByName("127.0.0.1"));
			mThread = new Thread(this, "Local View Server [port=" + VIEW_SERVER_DEFAULT_PORT + "]");
			// As a daemon, the accept loop does not keep the process alive.
			mThread.setDaemon(true);
			mThread.start();
		} catch (IOException e) {
			Log.w(TAG, "Could not start the view server", e);
			// With mServer null and no thread started, nothing answers, yet windows are still
			// recorded because enabled stays true.
			mServer = null;
		}
	}

	public void addWindow(Activity activity) {
		if (!enabled) return;
		String name = activity.getTitle() == null ? "" : activity.getTitle().toString();
		if (name.length() == 0) {
			// An untitled activity is named by its class and identity hash.
			name = activity.getClass().getCanonicalName() + "/0x" + System.identityHashCode(activity);
		} else {
			// For example, a title "Cart" in class com.x.CartActivity gives
			// "Cart(com.x.CartActivity)".
			name += "(" + activity.getClass().getCanonicalName() + ")";
		}
		synchronized (mWindows) {
			mWindows.put(activity.getWindow().getDecorView(), name);
		}
	}

	public void removeWindow(Activity activity) {
		if (!enabled) return;
		synchronized (mWindows) {
			View view = activity.getWindow().getDecorView();
			mWindows.remove(view);
			// Clearing it keeps GET_FOCUS from reporting a window that was removed.
			if (mFocusedWindow == view) {
				mFocusedWindow = null;
			}
		}
	}

	public void setFocusedWindow(Activity activity) {
		if (!enabled) return;
		synchronized (mWindows) {
			mFocusedWindow = activity.getWindow().getDecorView();
		}
	}

	@Override
	public void run() {
		// The loop runs until the socket is closed; an accept or handling error is logged and the
		// next client is served.
		while (mServer != null && !mServer.isClosed()) {
			Socket client = null;
			try {
				client = mServer.accept();
				handle(client);
			} catch (IOException e) {
				Log.w(TAG, "Connection error", e);
			} finally {
				// One request per connection: the socket is closed right after its reply.
				if (client != null) {
					try {
						client.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	private void handle(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()), 1024);
		String request = in.readLine();
		if (request == null) return;
		String command;
		String parameters;
		// The line is split at its first space, so "DUMP 1a2b" gives command "DUMP" and parameters
		// "1a2b".
		int index = request.indexOf(' ');
		if (index == -1) {
			command = request;
			parameters = "";
		} else {
			command = request.substring(0, index);
			parameters = request.substring(index + 1);
		}

		OutputStream out = client.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), 8 * 1024);
		if ("PROTOCOL".equalsIgnoreCase(command)) {
			writer.write(VALUE_PROTOCOL_VERSION + "\n");
		} else if ("SERVER".equalsIgnoreCase(command)) {
			writer.write(VALUE_SERVER_VERSION + "\n");
		} else if ("LIST".equalsIgnoreCase(command)) {
			synchronized (mWindows) {
				for (Map.Entry<View, String> entry : mWindows.entrySet()) {
					// Each line holds the window's identity hash in hex, a space and its name;
					// "DONE." ends the list.
					writer.write(Integer.toHexString(System.identityHashCode(entry.getKey())) + " " + entry.getValue() + "\n");
				}
			}
			writer.write("DONE.\n");
		} else if ("GET_FOCUS".equalsIgnoreCase(command)) {
			synchronized (mWindows) {
				if (mFocusedWindow != null) {
					// Nothing is written when no window has the focus.
					writer.write(Integer.toHexString(System.identityHashCode(mFocusedWindow)) + " " + mWindows.get(mFocusedWindow) + "\n");
				}
			}
		} else {
			// Nothing was written yet; flushing first keeps buffered text from mixing with what
			// windowCommand writes straight to the raw stream.
			writer.flush();
			windowCommand(out, command, parameters);
			return;
		}
		writer.flush();
	}

	/**
	 * "COMMAND hashcode [params]": hands the command for that window to ViewDebug.
	 */
	private void windowCommand(OutputStream out, String command, String parameters) {
		try {
			int index = parameters.indexOf(' ');
			if (index == -1) index = parameters.length();
			// Parsing as a long and then casting accepts hex above 7fffffff: "80000000" gives
			// 2147483648, which casts to -2147483648.
			int hashCode = (int) Long.parseLong(parameters.substring(0, index), 16);
			// The text after the hash goes to the command, so "INVALIDATE 1a2b foo" passes "foo",
			// and "INVALIDATE 1a2b" passes "".
			String params = index < parameters.length() ? parameters.substring(index + 1) : "";
			View window = null;
			synchronized (mWindows) {
				for (View view : mWindows.keySet()) {
					if (System.identityHashCode(view) == hashCode) {
						window = view;
						break;
					}
				}
			}
			// For an unknown hash nothing is written, and the client sees the connection close.
			if (window == null) return;
			// dispatchCommand is not public, so it is reached by reflection; any failure is
			// logged.
			Method dispatch = ViewDebug.class.getDeclaredMethod("dispatchCommand", View.class, String.class, String.class, OutputStream.class);
			dispatch.setAccessible(true);
			dispatch.invoke(null, window, command, params, out);
			out.flush();
		} catch (Exception e) {
			Log.w(TAG, "Could not run " + command + " " + parameters, e);
		}
	}
}
