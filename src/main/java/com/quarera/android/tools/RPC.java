/*
 * Implements the app's remote procedure calls: a dynamic proxy turns each RpcService interface
 * call into an HTTP POST whose gzip-encoded body holds the arguments, then decodes the server's
 * reply into the return value. RpcHandler lets identical concurrent calls share one result for a
 * short window, and reacts to server-side exceptions by refreshing OAuth tokens or the session and
 * calling again. postRpc retries network failures with growing pauses and attaches queued
 * analytics logs, putting them back in the queue when no successful reply carried them. Every
 * request goes through one shared OkHttpClient whose interceptor adds device, version and session
 * headers.
 */
package com.quarera.android.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookLogin;
import com.facebook.login.LoginResult;
import com.google.common.base.Joiner;
import com.quarera.android.Quarera;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.android.ui.UpdateAppActivity;
import com.quarera.android.ui.UpdateAppActivity_;
import com.quarera.common.PictException;
import com.quarera.common.PictException.TYPE;
import com.quarera.common.UserInputException;
import com.quarera.common.datamodel.User;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.interfaces.Authentified;
import com.quarera.common.interfaces.RethrowException;
import com.quarera.common.interfaces.RpcService;
import com.quarera.common.interfaces.Secure;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLHandshakeException;

import lombok.SneakyThrows;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPC {

	private static final Logger LOG = LoggerFactory.getLogger(RPC.class);
	/**
	 * Caps two things: the attempts postRpc makes and the passes RpcHandler's retry loop makes.
	 */
	private static final int DEFAULT_MAX_RETRIES = 3;
	/**
	 * Base of a linear backoff: before attempt n the thread sleeps (n-1) times this, so 2000 ms
	 * before the second attempt and 4000 ms before the third.
	 */
	private static final int RETRY_SLEEP_TIME_MILLIS = 2000;

	/**
	 * Every RpcService method goes through one RpcHandler instance, so its cache and lock maps are
	 * shared by all callers.
	 */
	private final static RpcService rpcService = (RpcService) Proxy.newProxyInstance(RpcHandler.class.getClassLoader(), new Class[] { RpcService.class },
			new RpcHandler());
	
	/**
	 * Shared by postRpc and doDataCallback; the static block adds the header interceptor once,
	 * when the class is initialized.
	 */
	static final OkHttpClient client = new OkHttpClient();
	
	static {
		client.networkInterceptors().add(new UserAgentInterceptor());
	}

	public static RpcService getRpcService() {
		return rpcService;
	}

	/** RPC REQUEST **/

	@SneakyThrows
	@SuppressWarnings("deprecation") private static String postRpc(Method method, Object[] args) {

		// again ends the loop after any server reply or when retries run out; tooBig stops it at
		// once; logs holds analytics entries drained from the shared queue that no successful
		// reply has carried yet.
		boolean again = true;
		boolean tooBig = false;
		int count = 0;
		File simpleLogsTmpFile = null;
		String respStr = null;
		ArrayList logs = null;

		while (again && !tooBig) {

			try {
				// count is the number of attempts already made, e.g. on the third attempt count is
				// 2 and the sleep is 4000 ms.
				if(count > 0) Thread.sleep(count * RETRY_SLEEP_TIME_MILLIS);
				count++;

				String url = method.isAnnotationPresent(Secure.class) ? Config.getSecureUrl() + "/androidRpcCard" : Config
						.getUrl() + "/androidRpcCard";

				Request.Builder call = new Request.Builder().url(url + "?method=" + method.getName());

				// Through the proxy args is never null, because invoke replaces null with an empty
				// array.
				if (args == null) call.post(RequestBody.create(MediaType.parse("*/*"), ""));
				else {
					Object[] body = null;
					// On a retry the logs drained earlier are sent again, so the queue is not
					// drained a second time.
					if (logs != null) body = new Object[] { args, logs };
					else if (logs == null && !Analytics.getSimpleLogs().isEmpty()) {
						body = new Object[] { args, null };

						ObjectOutputStream os = null;
						try {
							// Copying and clearing under the queue's monitor means an entry added
							// by code holding the same monitor is either in the copy or stays
							// queued.
							synchronized (Analytics.getSimpleLogs()) {
								logs = new ArrayList<>(Analytics.getSimpleLogs());
								body[1] = logs;
								Analytics.getSimpleLogs().clear();
							}

							// A serialized copy of the drained logs is kept on disk while the
							// request is in flight; it is deleted before the method returns.
							simpleLogsTmpFile = new File(Quarera.getAppContext().getFilesDir(), "simpleLogs_" + System.currentTimeMillis());
							os = new ObjectOutputStream(new FileOutputStream(simpleLogsTmpFile));
							os.writeObject(logs);

						} catch (Throwable e) {
							// A failed file write is only logged; the request still carries the
							// logs.
							LOG.error(ToolException.stack2string(e));
						} finally {
							IOUtils.closeQuietly(os);
						}

					} else body = new Object[] { args, null };

					// The body is a two-element array of the arguments and the logs (or null),
					// gzip-encoded by Streams.
					call.post(RequestBody.create(MediaType.parse("*/*"), Streams.encodeGzip(body)));
				}

				Request request = call.build();

				String str = method.getReturnType().getSimpleName() + " " + request.url() + " (" + Joiner.on(',').useForNull("null").join(args) + ")";
				if (Quarera.isLogReady()) LOG.info(str);
				else Log.i("RPC", str);

				Response response = client.newCall(request).execute();
				// The body is read whatever the status, so a non-2xx reply also ends the retries
				// and its text is returned.
				respStr = response.body().string();

				if (response.isSuccessful()) {
					// the logs went out with this request
					logs = null;

					// If the app's version code is below the server's minimum (e.g. 40 < 42), the
					// user is cleared and the update screen opens unless it is already showing;
					// otherwise a lower version than the current one only offers an update dialog.
					String appMinSup = response.header("quarera-appMinimalSupportedVersionCode");
					if (appMinSup != null && Config.VERSION < Integer.valueOf(appMinSup)) {
						Users.clearCurrentUser(false);
						if (!(AbstractActivity.getCurrentActivity() instanceof UpdateAppActivity)) {
							UpdateAppActivity_.intent(AbstractActivity.getCurrentActivity()).start();
							AbstractActivity.getCurrentActivity().finish();
						}
					} else {
						String appCurrVer = response.header("quarera-appCurrentVersionCode");
						if (appCurrVer != null && Config.VERSION < Integer.valueOf(appCurrVer)) {
							DialogManager.showUpdateDialog(AbstractActivity.getCurrentActivity());
						}
					}

				} else LOG.error("RPC call failed: " + response);

				// any answer from the server ends the retries
				again = false;

			} catch (Throwable e) {

				String error = "Failed androidRpc (" + e.getClass().getCanonicalName() + ")  executionCount=" + count + " : " + method.getName() + " : "
						+ Arrays.toString(args);
				LOG.error(error);

				// Methods marked RethrowException get no retry: the temp file is deleted and the
				// logs are returned to the queue before the exception propagates.
				if (method.isAnnotationPresent(RethrowException.class)) {
					if (simpleLogsTmpFile != null && simpleLogsTmpFile.exists()) simpleLogsTmpFile.delete();
					if (logs != null) Analytics.getSimpleLogs().addAll(logs);
					throw e;
				}

				// A timeout-type InterruptedIOException or an SSL handshake failure ends the
				// retries at once; other errors stop after the third attempt.
				tooBig = e instanceof InterruptedIOException || e instanceof SSLHandshakeException;
				if (tooBig || count >= DEFAULT_MAX_RETRIES) {
					again = false;
				}

				// Only host lookup and socket errors show the network toast; the loop may still
				// try again.
				if (e instanceof UnknownHostException || e instanceof SocketException) {
					ToastManager.notifyNetworkError();
				}
			}
		}

		// clean up and leave
		if (simpleLogsTmpFile != null && simpleLogsTmpFile.exists()) simpleLogsTmpFile.delete();
		// logs is still non-null only when no successful reply carried them, so they go back to
		// the queue for a later call.
		if (logs != null) Analytics.getSimpleLogs().addAll(logs);

		// Null when every attempt threw.
		return respStr;
	}

	/** TOKEN UPDATE **/

	public static boolean refreshToken(final APP app, String appUserId) {

		LOG.info("refreshing token for " + app + "-" + appUserId);
		Account account = null;
		boolean result = false;

		// For Google, the device account whose name equals appUserId is found, its stored token
		// invalidated and a new one fetched with a blocking call.
		if (app == APP.GOOGLE) {
			for (Account a : AccountManager.get(Quarera.getAppContext()).getAccountsByType("com.google")) {
				if (a.name.equals(appUserId)) {
					account = a;
					break;
				}
			}
			if (account != null) {
				String type = "oauth2:" + APP.GOOGLE.getoAuth2().getScope();
				String token = null;
				try {
					AccountManager.get(Quarera.getAppContext()).invalidateAuthToken(account.type, Users.getUser().getUserAccount(app, appUserId).getToken());
					token = AccountManager.get(Quarera.getAppContext()).blockingGetAuthToken(account, type, true);
					// True only if the server accepted the new token.
					result = updateToken(app, appUserId, token);
					LOG.debug("GOOGLE token updated (" + result + ") for " + appUserId);
				} catch (Exception e) {
					LOG.error(ToolException.stack2string(e));
					result = false;
				}
			}
		} else if (app == APP.FACEBOOK) {
			// For Facebook, login runs on the UI thread while this thread waits on lock; only
			// onSuccess wakes it, so cancel or error leaves it waiting until the timeout.
			UserAccount ua = Users.getUser().getUserAccount(app, appUserId);
			if (ua != null) {
				String oldToken = ua.getToken();

				final Object lock = new Object();

				AbstractActivity.getCurrentActivity().runOnUiThread(new Runnable() {

					@Override public void run() {
						FacebookLogin.logIn(AbstractActivity.getCurrentActivity(), new FacebookCallback<LoginResult>() {

							@Override public void onSuccess(LoginResult loginResult) {
								LOG.debug("Facebook login onSuccess " + loginResult);
								synchronized (lock) {
									lock.notifyAll();
								}
							}

							@Override public void onCancel() {
								LOG.warn("User canceled Facebook login");
							}

							@Override public void onError(FacebookException error) {
								LOG.warn(error.getClass().getSimpleName() + " " + error.getMessage());
							}
						});
					}
				});

				synchronized (lock) {
					try {
						// Waits at most 15 s; an interrupt is ignored and the code goes on to read
						// the token.
						lock.wait(15000);
					} catch (InterruptedException e) {
					}
				}
				// Whatever the callback outcome, the current access token is used only if it
				// exists, is unexpired and differs from the stored one.
				AccessToken token = AccessToken.getCurrentAccessToken();

				String newToken = null;
				if (token != null && !token.isExpired()) newToken = token.getToken();

				if (newToken != null && !newToken.equals(oldToken)) {
					result = updateToken(app, appUserId, newToken);
				}
				LOG.debug("FACEBOOK token updated (" + result + ")");
			}
		}

		return result;
	}

	/**
	 * The local token is replaced and the user persisted only after the server returns true; an
	 * unknown account gives false without any call.
	 */
	public static boolean updateToken(APP app, String appUserId, String token) {

		boolean result = false;
		UserAccount ua = Users.getUser().getUserAccount(app, appUserId);

		if (ua != null) {

			result = rpcService.updateToken(app, appUserId, token);
			if (result) {
				ua.setToken(token);
				Users.persistCurrentUser();
			}
		}

		return result;
	}

	/**
	 * Issues a GET for a path relative to the plain base URL and decodes the body; returns null on
	 * a non-2xx reply or an IOException.
	 */
	public static Object doDataCallback(String url) {
		Object object = null;
		try {
			Request request = new Request.Builder().url(Config.getUrl() + url).get().build();
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				object = Streams.decode(response.body().string());
			}
		} catch (IOException e) {
			LOG.error(ToolException.stack2string(e));
		}
		return object;
	}

	/**
	 * Runs on a background executor; the header joins user, device model, OS release, version name
	 * and code, device id and account emails, a null message becomes empty, and failures are only
	 * logged.
	 */
	public static void sendReport(final String subject, final String msgStr) {
		BackgroundExecutor.execute(new Runnable() {

			@Override public void run() {
				try {
					List<String> emails = AccountsManager.getAccountEmails();
					String headerStr = Users.getUser() + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE + " - " + Config.VERSION_NAME + " - " + Config.VERSION
							+ " - deviceId : " + DeviceManager.getDeviceId() + " - emails : " + emails;
					rpcService.notifyAdmin(subject, headerStr + "\n\n" + (msgStr == null ? "" : msgStr));
				} catch (Throwable e) {
					LOG.error(ToolException.stack2string(e));
				}
			}
		});
	}

	/** PROXY **/

	private static class RpcHandler implements InvocationHandler {

		/**
		 * Both how long a result stays cached and how long a duplicate call waits for one, in ms.
		 */
		private final static int HTTP_CACHE_TIMEOUT = 5000;

		/**
		 * responses holds recent results by call key; locks holds one monitor per call in flight.
		 */
		private Map<String, Object> responses = new ConcurrentHashMap<String, Object>();
		private Map<String, Object> locks = new ConcurrentHashMap<String, Object>();

		@SneakyThrows
		@Override public Object invoke(Object proxy, final Method method, Object[] args) {

			if (args == null) args = new Object[] {};

			// Example: getUser("a", null, 5) gives "getUser-975", from "a".hashCode() 97, nothing
			// for null, and 5.
			String key = method.getName() + "-" + getKey(args);
			Object result = null;
			Object lock = locks.get(key);
			long start = System.currentTimeMillis();

			// A non-void call that finds the same key in flight and uncached waits on that lock,
			// waking on notify or every 10 s, until a result appears or 5 s pass; otherwise it
			// registers its own lock.
			if (method.getReturnType() != void.class && lock != null && !responses.containsKey(key)) {
				synchronized (lock) {
					while (!responses.containsKey(key) && (System.currentTimeMillis() - start) < HTTP_CACHE_TIMEOUT) {
						try {
							LOG.info("###### concurrent RPC call " + method.getReturnType().getSimpleName() + " " + method.getName() + "("
									+ Arrays.toString(args) + ")");
							lock.wait(10000);
						} catch (InterruptedException e) {
						}
					}
				}
			} else {
				lock = new Object();
				locks.put(key, lock);
			}

			try {

				// A cached result is returned without any request.
				if (responses.containsKey(key)) {
					LOG.info("###### response still in cache : " + key + ", after " + ToolString.formatDuration(System.currentTimeMillis() - start));
					result = responses.get(key);
				} else {

					// Authentified methods return null for a guest without contacting the server;
					// the finally block still wakes waiters.
					if (method.isAnnotationPresent(Authentified.class) && Users.getUser().isGuest()) {
						Throwable throwable = new IllegalAccessError();
						LOG.error("Trying to access an authentified method (" + method.getName()
								+ ") without authentication (currentUser is guest)", throwable);
						return null;
					}

					int countInError = 0;
					String resultStr = null;

					// "continue" tries the call again while retries are left, "break" keeps the current result
					do {
						countInError++;

						resultStr = RPC.postRpc(method, args);

						// A blank reply leaves result null and leaves the loop.
						if (!ToolString.isBlank(resultStr)) {

							result = Streams.decode(resultStr);
							if (result instanceof Throwable) {
								LOG.warn("Server exception :" + result.getClass().getName() + "," + ((Throwable) result).getMessage());

								// Server exceptions arrive wrapped in a RuntimeException:
								// UserInputException causes reach the caller, TOKEN refreshes and
								// retries, SESSION_EXPIRED retries for a guest or after refetching
								// the user, the three listed types are rethrown, and anything else
								// is retried.
								if (result instanceof RuntimeException) {
									Throwable cause = ((RuntimeException) result).getCause();

									if (cause instanceof UserInputException) {
										// return the exception immediately
										throw cause;
									} else if (cause instanceof PictException) {
										PictException ex = (PictException) cause;
										LOG.warn("PictException : " + ex.type + "," + ex.app + "," + ex.getMessage());

										if (ex.type == TYPE.TOKEN) {

											boolean handled = RPC.refreshToken(ex.app, ex.appUserId);
											if (handled) continue;
											else LOG.warn("Token error for " + ex.app + ", method:" + method);
										} else if (ex.type == TYPE.SESSION_EXPIRED) {

											if (Users.getUser().isNotGuest() && Users.getFreshUser() == null) {
												LOG.warn("Failed to fetch user from server");
											} else continue;
										} else if (ex.type == TYPE.OAUTH_SCOPE || ex.type == TYPE.EMAIL_ALREADY_USED || ex.type == TYPE.WRONG_PASS) {
											LOG.warn(ex.getMessage());
											throw new RuntimeException(ex);
										} else continue;
									} else continue;
								} else continue;
							}
						}
						break;
					} while (countInError < DEFAULT_MAX_RETRIES);

					// Any non-null result, a Throwable included, is cached for 5 s and then
					// removed by a delayed task.
					if (result != null) {
						responses.put(key, result);
						BackgroundExecutor.execute(new Runnable() {

							@Override public void run() {
								responses.remove(key);
							}
						}, HTTP_CACHE_TIMEOUT);
					}
				} // end else

				// A Throwable still left after the retries is logged and the caller gets null; IO
				// errors are logged only as warnings.
				if (result instanceof Throwable) {

					if (result instanceof StreamCorruptedException || result instanceof IOException) {
						LOG.warn(result.getClass().getSimpleName() + " on " + method.getName());
					} else {
						LOG.error("Server error calling " + method.getName(), (Throwable) result);
					}
					return null;
				}

			} finally {
				// Runs for both the original caller and any waiter, waking the others and removing
				// the key's lock entry.
				synchronized (lock) {
					lock.notifyAll();
					locks.remove(key);
				}
			}

			return result;
		}

		/**
		 * Concatenates argument hash codes, with nothing for a null; no arguments give an empty
		 * string.
		 */
		private String getKey(Object[] args) {
			String key = "";
			for (Object obj : args) {
				key += obj != null ? obj.hashCode() : "";
			}
			return key;
		}
	}

	/**
	 * Replaces the User-Agent and adds version, package, market, device id, country, timestamp, OS
	 * and content-type headers to each request.
	 */
	public static class UserAgentInterceptor implements Interceptor {

		@Override public Response intercept(Chain chain) throws IOException {
			Request request = chain.request().newBuilder().removeHeader("User-Agent").addHeader("User-Agent", "photoapp-android-rpc gzip")
					.addHeader("quarera-versionCode", "" + Config.VERSION).addHeader("quarera-packageName", Quarera.getAppPackageName())
					.addHeader("quarera-market", "google").addHeader("quarera-deviceId", DeviceManager.getDeviceId())
					.addHeader("quarera-country", Config.getCountry().name()).addHeader("quarera-deviceTimestamp", System.currentTimeMillis() + "")
					.addHeader("quarera-osVersion", Build.VERSION.SDK_INT + "-" + Build.VERSION.RELEASE).addHeader("Content-Type", "application/json;charset=UTF-8")
					.build();
			User user = Users.getUser();
			// Logged-in users also send their id and the first entry of their session id list.
			if (user.isNotGuest()) {
				request = request.newBuilder().addHeader("quarera-userId", user.getId()).build();
				request = request.newBuilder().addHeader("quarera-jSessionId", user.getJSESSIONIDs().get(0)).build();
			}
			return chain.proceed(request);
		}
	}
}
