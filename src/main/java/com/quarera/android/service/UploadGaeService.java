/*
 * Runs a background Android service that uploads the image files of print items to upload URLs
 * handed out by an RPC service, resumes partial transfers and tracks progress for each item. Items
 * pass through static shared collections. enqueue adds them to queue, one of two worker threads
 * moves the head into processing, uploadImage drives the transfer, and the worker then files the
 * result in uploaded or failed and persists the cart or the submitted orders. A checker thread
 * started in onCreate wakes every ten seconds or on notify, and stops the service once queue and
 * processing have been empty for over thirty seconds; enqueue and wake start it again.
 * ensureQueuedOrUploaded ties this state to an order, setting finished URLs with crop parameters
 * or sending items on to cropping and upload.
 */
package com.quarera.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import com.quarera.android.Quarera;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.ToastManager;
import com.quarera.common.datamodel.CloudStorageImage;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PhotoVersion;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.APP;
import com.quarera.common.tool.Base64;
import com.quarera.common.tool.MD5;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.common.tool.ToolURL;
import com.quarera.conf.Config;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import de.greenrobot.event.EventBus;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so it is shared by every service instance and by callers that never start
 * the service.
 */
public class UploadGaeService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(UploadGaeService.class);
	/**
	 * Set true in onCreate and false by the checker thread on idle timeout; enqueue and wake start
	 * the service while it is false, and worker loops exit once it is false.
	 */
	static boolean running = false;
	private static final int NB_UPLOAD_THREADS = 2;

	/**
	 * Items waiting for a worker, in FIFO order; compound check-then-act steps lock on this list.
	 */
	private static List<PrintItem> queue = Collections.synchronizedList(new ArrayList<PrintItem>());

	/**
	 * Items whose last attempt produced no URL; enqueue takes an item out again, and
	 * ensureQueuedOrUploaded moves them into the order's failed list.
	 */
	private static List<PrintItem> failed = Collections.synchronizedList(new ArrayList<PrintItem>());
	/**
	 * Finished uploads mapped to their resulting URL; lookups rely on PrintItem's equals and
	 * hashCode.
	 */
	private static Map<PrintItem, String> uploaded = new ConcurrentHashMap<>();
	/**
	 * Items a thread is currently uploading; removing an item here is what makes the retry loop in
	 * uploadImage give up.
	 */
	private static List<PrintItem> processing = Collections.synchronizedList(new ArrayList<PrintItem>());
	private static final int TTL_EMPTY = 30; // 30s
	/**
	 * Time the checker first saw both lists empty, or 0 while not timing an idle period.
	 */
	static long lastEmpty = 0;

	/**
	 * Live worker threads; a worker that finds itself missing from this list ends its loop.
	 */
	static List<Thread> uploadThreads = Collections.synchronizedList(new ArrayList<Thread>());

	static final OkHttpClient client = new OkHttpClient();
	/**
	 * Monitor the checker thread waits on, so wakeUi and wake can end its ten second pause early.
	 */
	private static final Object mPauseLock = new Object();
	/**
	 * In-flight OkHttp call per item, replaced on each request, so cancelUpload can abort the one
	 * that is running.
	 */
	static Map<PrintItem, Call> calls = new ConcurrentHashMap<>();
	/**
	 * Percent done per item (0 to 99) while transferring; 100 is implied only by presence in
	 * uploaded.
	 */
	static Map<PrintItem, Integer> progressStatuses = new ConcurrentHashMap<>();

	@Override
	public IBinder onBind(final Intent intent) {
		LOG.debug("intent : "+intent);
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {

        LOG.debug("starting UploadGaeService");
		super.onCreate();
		running = true;

		// Checker thread: it starts the workers and then watches for the idle timeout without
		// blocking onCreate.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Clearing first makes workers left over from an earlier start drop out of their
				// loop, so only NB_UPLOAD_THREADS new ones keep taking items.
				synchronized (uploadThreads) {
					uploadThreads.clear();
					for (int i = 0; i < NB_UPLOAD_THREADS; i++) {
						final Thread uploadThread = new Thread(new UploadRunnable());
						uploadThread.start();
						uploadThreads.add(uploadThread);
					}
				}
				Thread.currentThread().setName("UploadCheck-" + Thread.currentThread().getId());

				while (running) {
                    try {
                        if (Config.isDebug())
                            LOG.debug("check tempo : "+new Date());

						// With no early wake-ups the first idle check records the time, the checks
						// at 10, 20 and 30 s fail the strict greater-than-30000 ms test, and the
						// service stops at about 40 s.
						if (queue.isEmpty() && processing.isEmpty()) {
							if (lastEmpty == 0)
								lastEmpty = System.currentTimeMillis();
							else if (System.currentTimeMillis() - lastEmpty > TTL_EMPTY * 1000) {
								LOG.debug("stopping service after " + TTL_EMPTY + " sec");
								lastEmpty = 0;
								running = false;
								stopSelf();
								break;
							}
						}
						else {
							// Any queued or running work restarts the idle timer from zero.
							lastEmpty = 0;
						}
						try {
							synchronized (mPauseLock) {
								// Pauses up to 10 s; a notify from wakeUi or wake ends the pause
								// early.
								mPauseLock.wait(10000);
							}
						} catch (Throwable t) {
							LOG.warn(t.getClass().getSimpleName()+" : "+t.getMessage());
						}

                    } catch (Throwable t) {
                        LOG.error(ToolException.stack2string(t));
                    }
				}

			}
		}).start();

	}

	/**
	 * Averages per-item percentages, with uploaded items counting as 100. For example, three
	 * items, one uploaded, one at 40 and one with no status, give (100+40+0)/3 ≈ 46.7. An order
	 * with no items returns 0.
	 */
	public static double getCurrentProgress(PrintOrderMulti printOrderMulti) {
		double total = 0;
		Collection<PrintItem> printItems = printOrderMulti.getPrintItems();
		int max = printItems.size();
		if (max > 0) {
			for (PrintItem printItem : printItems) {
				if (uploaded.containsKey(printItem))
					total+=100;
				else {
					Integer progress = progressStatuses.get(printItem);
					if (progress != null)
						total += progress;
				}
			}
			total /= max;
			LOG.debug("total progress : "+total);
		}
		return total;
	}

	@Override
	public void onRebind(final Intent intent) {
		LOG.debug("intent : " + intent);
		super.onRebind(intent);
	}

    /**
     * Only notifies the checker thread's monitor, which makes it run its idle check at once;
     * worker threads are not touched.
     */
    public static void wakeUi() {
        try {
            synchronized (mPauseLock) {
                mPauseLock.notifyAll();
            }
        } catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
        }
    }

	/**
	 * Does nothing when there is no queued or running work. Otherwise it restarts the service if
	 * needed and notifies both the checker and each worker.
	 */
	public static void wake() {
		try {
			if (!queue.isEmpty() || !processing.isEmpty()) {
                if (!running) {
                    Context context = Quarera.getAppContext();
                    context.startService(new Intent(context, UploadGaeService.class));
                }
				synchronized (mPauseLock) {
					mPauseLock.notifyAll();
				}
				// Workers wait on their own Thread monitor both when idle and during retry
				// back-off in uploadImage, so this notify cuts either wait short.
				synchronized (uploadThreads) {
                for (Thread uploadThread : uploadThreads) {
					synchronized (uploadThread) {
						uploadThread.notifyAll();
					}
                }
				}
			}
        } catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
        }
	}
	public static void enqueue(PrintItem printItem) {
		// Photos from APP.QUARERA are never uploaded. printItem must have a photo.
		if (printItem != null && printItem.getPhoto().getApp() != APP.QUARERA) {
            // Starting the service before adding makes sure worker threads will exist to take the
            // item.
            if (!running) {
                Context context = Quarera.getAppContext();
                context.startService(new Intent(context, UploadGaeService.class));
            }
			synchronized (queue) {
				// An item already queued, running or uploaded is not added again, so repeated
				// calls are harmless.
				if (!queue.contains(printItem) && !processing.contains(printItem) && !uploaded.containsKey(printItem)) {
					queue.add(printItem);
					// Clearing a previous failure lets ensureQueuedOrUploaded stop moving the item
					// into the order's failed list.
					failed.remove(printItem);
				}
			}
			wake();
		}
	}

	/**
	 * Takes the queue lock so no worker can move the item between lists while it is cancelled.
	 */
	public static void dequeue(PrintItem printItem) {
		synchronized (queue) {
			cancelUpload(printItem);
		}
	}

	/**
	 * Iterates a copy because cancelUpload removes from queue. Only items still waiting are
	 * cancelled; items already in processing keep going.
	 */
	public static void clear() {
		synchronized (queue) {
			if (!queue.isEmpty()) {
                ArrayList<PrintItem> printItems = new ArrayList<>(queue);
				for (PrintItem printItem : printItems) {
					cancelUpload(printItem);
				}
			}
		}
	}

	/**
	 * Aborts the item's in-flight call, if any, and drops it from queue and processing. Items in
	 * neither list are left alone.
	 */
	private static void cancelUpload(final PrintItem printItem) {
        try {
            if (queue.contains(printItem) || processing.contains(printItem)) {
                final Call call = calls.get(printItem);
                if (call != null) {
                    // Runs the cancel on a background executor, off the calling thread; the
                    // cancelled call then throws inside the worker's uploadImage.
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
								calls.remove(printItem);
								LOG.warn("aborting upload of " + printItem);
                                call.cancel();
                            } catch (Exception e) {
                                LOG.error(ToolException.stack2string(e));
                            }
                        }
                    });
                }
                // Once the item is out of processing, the retry loop in uploadImage ends at its
                // next check even if no call was running.
                queue.remove(printItem);
                processing.remove(printItem);
            }
        } catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
        }
    }

	/**
	 * Looks the type up by file extension and falls back to image/jpeg when none is known.
	 */
	private static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
		    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		if (type == null) {
			LOG.warn("Could not find mime type of "+url+", extension="+extension);
			type = "image/jpeg";
		}
		return type;
	}

    /**
     * Uploads a file synchronously on the caller's thread, outside the queue and worker threads.
     * It returns the resulting URL, or null if the upload failed or threw.
     */
    public static String uploadImage(File file) {
        Photo photo = new Photo(1000, "local://"+file.getAbsolutePath());
        photo.setAppId(APP.LOCAL, file.getAbsolutePath());
        PrintItem printItem = new PrintItem(photo, Cart.defaultPrintProduct.getId(), 1);

        try {
			// The item must be in processing, or the retry loop in uploadImage would not run even
			// once.
			processing.add(printItem);
            return uploadImage(printItem);
        } catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
        } finally {
            processing.remove(printItem);
        }
        return null;
    }

	/**
	 * Checks run in the order uploaded, processing, failed, queued, so an item found in several
	 * collections reports the first match.
	 */
	public static String getStatus(Photo photo) {
		return containsPhoto(uploaded.keySet(), photo) ? "uploaded":containsPhoto(processing, photo) ? "processing":containsPhoto(failed, photo) ? "failed":containsPhoto(queue, photo) ? "queued":"unknown";
	}

	private static boolean containsPhoto(Collection<PrintItem> printItems, Photo photo) {
		// Iterating a synchronized collection needs a manual lock on it, or concurrent changes can
		// break the loop.
		synchronized (printItems) {
			for (PrintItem printItem : printItems) {
				if (printItem.getPhoto() != null && printItem.getPhoto().equals(photo))
					return true;
			}
		}
		return false;
	}

    private static String uploadImage(PrintItem printItem) {
		String url = null;
        if (printItem.getPhoto().getApp() == APP.LOCAL) {
            long ts = System.currentTimeMillis();
            File file = null;
            for (PhotoVersion photoVersion : printItem.getPhoto().getVersionSet()) {
                if (photoVersion.getUrl().startsWith("local://")) {
                    file = new File(photoVersion.getUrl().replaceAll("local://", ""));
					break;
				}
			}

            if (file == null) {
                String msg = "No file created for " + printItem + ", " + printItem.getPhoto().getVersionSet();
				LOG.error(msg);
				printItem.addError(msg);
            } else if (file.exists() && file.length() > 0) {
				String md5 = MD5.getMD5Checksum(file);
				String deviceId = DeviceManager.getDeviceId();
                String contentType = getMimeType(file.getAbsolutePath());

				CloudStorageImage cloudStorageImage = null;
				int networkRetryCount = 0;
				int retryCount = 0;
				long lastRange = 0;
				long range = 0;
				boolean refresh = false;

				// 0 means started; it becomes 1 once upload info arrives, and ProgressListener
				// takes it from there.
				progressStatuses.put(printItem, 0);

                // Stops on a non-blank URL, after ten counted failures, or when the item leaves
                // processing through cancelUpload or the finally block of uploadImage(File).
                while (ToolString.isBlank(url) && retryCount < 10 && processing.contains(printItem)) {
					try {

						// get info from server API
						if (cloudStorageImage == null || refresh) {
							// The server gets the MD5, size and type so it can report an earlier
							// upload or partial progress. refresh asks it for new info after a 410
							// or 404.
							cloudStorageImage = RPC.getRpcService().getUploadInfo3(deviceId, md5, file.length(), contentType, refresh);
							refresh = false;
							progressStatuses.put(printItem, 1);
						}
						if (cloudStorageImage != null) {
							// check if file has already been sent
							if (cloudStorageImage.getDateUploaded() != null) {
								url = ToolURL.createGCSUrl(cloudStorageImage);
								LOG.info("already uploaded url : " + url);
							} else {
								if (cloudStorageImage.getUploadUrl() != null) {
									lastRange = range;
									String uploadUrl = cloudStorageImage.getUploadUrl();
									// On a retry the endpoint itself is asked how many bytes it
									// holds; on the first pass the range the server reported is
									// used.
									if (retryCount > 0)
										range = getRange(printItem, file, uploadUrl);
                                    else if (cloudStorageImage.getRange() > 0) {
                                        range = cloudStorageImage.getRange();
										LOG.info("already uploaded: " + range + "/" + file.length() + " (" + (int) (100 * range / file.length()) + "%)");
									}
                                    // With no stored bytes the whole file is sent; otherwise only
                                    // the remainder after range goes.
                                    if (range <= 0)
										upload(printItem, file, md5, uploadUrl, contentType);
									else
                                        uploadRange(printItem, file, md5, uploadUrl, contentType, range);
                                    // The stored URL comes from the upload info once the transfer
                                    // has returned without an exception.
                                    url = ToolURL.createGCSUrl(cloudStorageImage);
                                    calls.remove(printItem);
									LOG.info("uploaded in " + (System.currentTimeMillis() - ts) + "ms " + printItem + " => " + url);
								} else {
									LOG.error("could not get upload url from API, probably a server issue");
									break;
								}
							}
						} else {
                            // A null reply is handled like any other non-network failure, so it
                            // uses up one of the ten attempts.
                            throw new RuntimeException("getUploadInfo2 failed");
                        }
					} catch (Throwable e) {
						// Unknown host, socket and SSL errors, and IOExceptions mentioning
						// PROTOCOL_ERROR, count as network problems.
						boolean networkIssue = false;
						if (e instanceof UnknownHostException || e instanceof SocketException || e instanceof SSLException)
							networkIssue = true;
						else if (e instanceof IOException && e.getMessage() != null && e.getMessage().contains("PROTOCOL_ERROR"))
							networkIssue = true;
						final int sleep;
						String msg = e.getClass().getSimpleName()+"("+e.getMessage()+") : networkerror:"+networkIssue+", retry="+retryCount+", networkretry:"+networkRetryCount+", range:"+range+", previousRange:"+lastRange;

						// retry if network error occured
						if (networkIssue) {
                            // Network errors pin retryCount at 1, so they never use up the ten
                            // attempts but still make the next pass query the range. Sleep is 1 s
                            // if the last try advanced the range, otherwise 5, 10, 15 s and so on,
                            // capped at 60.
                            networkRetryCount++;
							retryCount = 1;
                            sleep = range > lastRange ? 1 : Math.min(networkRetryCount * 5, 60);
							ToastManager.notifyNetworkError();
						}
						else {
							// Other errors are recorded on the item and counted. The third one
							// without progress sleeps min(3*5, 30) = 15 s.
							printItem.addError(ToolException.stack2string(e));
                            retryCount++;
                            sleep = range > lastRange ? 1 : Math.min(retryCount * 5, 30);
						}
						LOG.error(msg+" => sleeping "+sleep+"s");

						// renew GCS infos if the upload url replied 410 or 404
						if (e instanceof IOException && ("410 range error".equalsIgnoreCase(e.getMessage()) || (e.getMessage() != null && e.getMessage().contains("code=404"))))
							refresh = true;
						// Waiting on this thread's own monitor lets wake() end the back-off early;
						// an interrupt just ends it too.
						synchronized (Thread.currentThread()) {
							try {
								Thread.currentThread().wait(sleep*1000);
                            } catch (InterruptedException interruptedException) {
                            }
                        }
                    }
                }
            } else {
                // A missing or empty file is not retried, so null is returned and the worker moves
                // the item to failed.
                String msg = "file no longer exists: "+file.getAbsolutePath();
				LOG.error(msg);
				printItem.addError(msg);
            }

        } else {
			// Non-local photos use their largest version's URL, with relative paths prefixed by
			// the configured base URL.
			url = printItem.getPhoto().getVersionMax().getUrl();
			if (url.startsWith("/")) {
                url = Config.getUrl() + url;
            }
			String persistUrl = null;
            int nbTries = 0;
            while (persistUrl == null && nbTries < 3) {
                try {
                    // Up to three persist attempts, waiting 3 s before the second and 9 s before
                    // the third.
                    if (nbTries > 0)
                        // backoff
                        Thread.sleep((long) (Math.pow(3, nbTries) * 1000));
                    persistUrl = RPC.getRpcService().persistImage(url);
                } catch (Throwable e) {
					LOG.error(ToolException.stack2string(e));
                } finally {
                    nbTries++;
                }
            }
            // When every attempt fails, the unpersisted source URL is returned, so the worker
            // still counts the item as uploaded.
            if (persistUrl != null) {
                url = persistUrl;
            }
        }

		return url;
    }

	static int getRange(PrintItem printItem, File file, String uploadUrl) throws IOException {
		long ts = System.currentTimeMillis();
		Request request = new Request.Builder()
				.url(uploadUrl)
				.put(RequestBody.create(MediaType.parse("*/*"), ""))
				.header("Content-Range", "bytes */"+file.length())
				.build();
		// The call is registered so cancelUpload can abort this query as well.
		Call call = client.newCall(request);
		calls.put(printItem, call);

		Response response = call.execute();
		// Reading the body as a string also consumes and closes it.
		LOG.debug("response:"+response.code()+", "+response.body().string());

		// This exact message is what makes the retry loop set refresh and fetch fresh upload info.
		if (response.code() == 410) {
			throw new IOException("410 range error");
		}
		else if (response.code() != 308 && !response.isSuccessful()) {
			throw new IOException("Unexpected code " + response);
		}

		String secondContentRange = response.header("Range");
		int rangeint = 0;
		if (secondContentRange != null) {
			// Takes the number after the dash as the last stored byte index: "bytes=0-524287"
			// gives 524287. No Range header gives 0, which leads to a full re-upload.
			rangeint = Integer.valueOf(secondContentRange.substring(secondContentRange.indexOf('-')+1));
		}
		LOG.debug("rangeint:"+rangeint+", done in: " + (System.currentTimeMillis() - ts) + " ms");
		return rangeint;
	}

	/**
	 * PUTs the whole file with progress counting. On success the MD5 in the response is compared,
	 * but only logged.
	 */
	static void upload(PrintItem printItem, File file, String md5, String uploadUrl, String contentType) throws IOException {
		long ts = System.currentTimeMillis();
		Request request = new Request.Builder()
				.url(uploadUrl)
				.put(new CountingFileRequestBody(
						file,
						contentType, new ProgressListener(printItem, file.length())
						,0))
				.build();

		Call call = client.newCall(request);
		calls.put(printItem, call);
		Response response = call.execute();

		if (!response.isSuccessful()) {
			response.body().close();
			// The message includes the response's text, which the retry loop checks for "code=404"
			// to decide on a refresh.
			throw new IOException("Unexpected code " + response);
		}
		else {
			String responseText = response.body().string();
			LOG.debug(response.code() + " : " + responseText);
			boolean sameHash = checkMd5Hash(responseText, md5);
            LOG.info("file transfer done in: " + (System.currentTimeMillis() - ts) + " ms, sameMd5="+sameHash);
		}
	}

	/**
	 * Like upload, but sends only the bytes after range, labelled with a matching Content-Range
	 * header.
	 */
	static void uploadRange(PrintItem printItem, File file, String md5, String uploadUrl, String contentType, long range) throws IOException {
		long ts = System.currentTimeMillis();
		// For a 1000-byte file with range 399 this gives "bytes 400-999/1000", covering 600 bytes.
		String contentRange = "bytes "+(range+1)+"-"+(file.length()-1)+"/"+file.length();
		LOG.debug("contentRange: "+contentRange);

		Request request = new Request.Builder()
				.url(uploadUrl)
				.put(new CountingFileRequestBody(
						file,
						contentType, new ProgressListener(printItem, file.length())
						,range))
				.header("Content-Range", contentRange)
				.build();

		Call call = client.newCall(request);
		calls.put(printItem, call);
		Response response = call.execute();

		if (!response.isSuccessful()) {
			response.body().close();
            throw new IOException("Unexpected code " + response);
		}
		else {
			String responseText = response.body().string();
			LOG.debug(response.code()+" : "+responseText);
			boolean sameHash = checkMd5Hash(responseText, md5);
            LOG.info("range file transfer done in: " + (System.currentTimeMillis() - ts) + " ms, sameMd5="+sameHash);
		}
	}

	/**
	 * Returns true only when the response JSON's md5Hash matches the local hex MD5. Blank
	 * responses, JSON errors and mismatches give false.
	 */
	static boolean checkMd5Hash(String response, String md5) throws IOException {
		if (ToolString.isNotBlank(response)) {
			try {
				JSONObject json = new JSONObject(response);
				String md5Hash64 = (String) json.get("md5Hash");
				// md5Hash arrives Base64-encoded, so it is decoded and turned into hex to compare
				// with the local checksum.
				String md5Hash = MD5.bytesToHex(Base64.decode(md5Hash64.getBytes(Charset.forName("UTF-8"))));
				if (md5.equalsIgnoreCase(md5Hash))
                    return true;
				else {
					LOG.error("FAILED! different md5hash "+md5Hash+" ("+md5Hash64+") != "+md5);
				}
			} catch (JSONException e) {
				LOG.error("json error on "+response+": "+e.getMessage());
			}
		}
		return false;
	}

    /**
     * Handles items that have no URL yet. Failed items move to the order's failed list. Items that
     * are cropped (or whose crop failed) and uploaded (or from APP.QUARERA) get their URL set.
     * Any other item is sent for cropping and/or upload. Returns true if the order changed.
     */
    public static boolean ensureQueuedOrUploaded(PrintOrderMulti editingOrderMulti) {
        boolean modifiedOrderMulti = false;
        Iterator<PrintItem> printItemIterator = editingOrderMulti.getPrintItems().iterator();
        while(printItemIterator.hasNext()) {
            PrintItem printItem = printItemIterator.next();
            // Items that already have a URL are left untouched.
            if (ToolString.isBlank(printItem.getUrl())) {
                if (failed.contains(printItem)) {
                    printItemIterator.remove();
					editingOrderMulti.addFailedPrintItem(printItem);
                    modifiedOrderMulti = true;
                }
                else {
                    // && binds tighter than ||, so the crop side holds when cropping failed, or
                    // when a width and crop info exist.
                    if ((CroppingService.failed.contains(printItem) || printItem.getWidth() > 0 && printItem.getCropInfo() != null)
                            && (ToolString.isNotBlank(uploaded.get(printItem)) || printItem.getPhoto().getApp() == APP.QUARERA)) {
                        try {
                            String uploadUrl = uploaded.get(printItem);
                            // APP.QUARERA photos are never queued for upload, so their largest
                            // version's URL stands in as the upload URL.
                            if (ToolString.isBlank(uploadUrl) && printItem.getPhoto().getApp() == APP.QUARERA)
                                uploadUrl = printItem.getPhoto().getVersionMax().getUrl();
                            float[] cropInfo = printItem.getCropInfo();
                            URL url = new URL(uploadUrl);
                            // The crop is added to the URL only for quarera.com hosts. The rest
                            // use the upload URL as it is.
                            if (cropInfo != null && url.getHost().contains("quarera.com")) {
                                // The existing query parameters are kept, with x1, y1, x2 and y2
                                // added or overwritten from the four crop values.
                                Map<String, String> queryMap = ToolString.getQueryMap(url.getQuery());
                                queryMap.put("x1", ""+cropInfo[0]);
                                queryMap.put("y1", ""+cropInfo[1]);
                                queryMap.put("x2", ""+cropInfo[2]);
                                queryMap.put("y2", ""+cropInfo[3]);
                                uploadUrl = ToolString.toUrl(url, queryMap);
                                LOG.debug("new cropped url: "+uploadUrl);
							}
                            printItem.setUrl(uploadUrl);
                        } catch (Throwable t) {
							// A bad URL or any other error moves the item into the order's failed
							// list instead of leaving it pending.
							LOG.error(ToolException.stack2string(t));
                            printItemIterator.remove();
							editingOrderMulti.addFailedPrintItem(printItem);
                        }
                        // The order counts as modified whether the URL was set or the item was
                        // moved to failed.
                        modifiedOrderMulti = true;
                    } else {
                        // Cropping is requested only when width or crop info is missing; upload
                        // can run alongside it.
                        if (printItem.getWidth() <= 0 || printItem.getCropInfo() == null)
                            CroppingService.enqueue(printItem);
                        // enqueue repeats these checks and also skips APP.QUARERA photos, so this
                        // call is a no-op for them.
                        if (!queue.contains(printItem) && !processing.contains(printItem))
                            UploadGaeService.enqueue(printItem);
                    }
                }
            }
        }
        return modifiedOrderMulti;
    }

	static long lastNotification = 0;
	/**
	 * Posts at most one "upload_progress" event per 400 ms. Calls inside that window are dropped,
	 * not delayed.
	 */
	static void notifyProgress() {
		if (System.currentTimeMillis() - lastNotification > 400) {
			lastNotification = System.currentTimeMillis();
			EventBus.getDefault().post("upload_progress");
		}
	}

	/**
	 * Turns absolute byte offsets into a 1 to 99 percent for one item, storing and announcing only
	 * increases.
	 */
	public static class ProgressListener {

		/**
		 * Starting at 1 matches the status set once upload info arrives, so 1 % is never reported
		 * again.
		 */
		int progress = 1;
		private final PrintItem printItem;
		private final long length;

		ProgressListener(PrintItem printItem, long length) {
			this.printItem = printItem;
			this.length = length;
		}

		void transferred(long num) {
			// For a 1000-byte file, 500 bytes gives 49; the cap keeps 100 for the finished state
			// in uploaded.
			int newProgress = Math.min(99, (int)(99*num/length));
			if (newProgress > progress) {
				if (Config.isDebug())
					LOG.debug("newProgress : "+newProgress);
				progress = newProgress;
				progressStatuses.put(printItem, progress);

				UploadGaeService.wakeUi();
				notifyProgress();
			}
		}
	}

	/**
	 * Streams a file from a byte offset in 2048-byte segments and reports progress as each segment
	 * is flushed.
	 */
	public static class CountingFileRequestBody extends RequestBody {

		private static final int SEGMENT_SIZE = 2048;

		private final File file;
		private final ProgressListener listener;
		private final String contentType;
		private final long range;

		public CountingFileRequestBody(File file, String contentType, ProgressListener listener, long range) {
			this.file = file;
			this.contentType = contentType;
			this.listener = listener;
			this.range = range;
		}

		@Override
		public long contentLength() {
			// With a range the body starts at byte range+1: a 1000-byte file with range 399 sends
			// 600 bytes.
			return range > 0 ? file.length()-range-1 : file.length();
		}

		@Override
		public MediaType contentType() {
			return MediaType.parse(contentType);
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			Source source = null;
			try {
				if (range > 0) {
					// skip needs a BufferedSource, so the file is wrapped only when bytes must be
					// skipped.
					source = Okio.buffer(Okio.source(file));
					((BufferedSource) source).skip(range + 1);
				}
				else
					source = Okio.source(file);
				long totalRead = 0;
				for (long read; (read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1; ) {
					totalRead += read;
					// Flushing each segment keeps progress close to what has really been written
					// out, not just buffered.
					sink.flush();
					// The listener gets the absolute file offset, so a resumed upload's percentage
					// counts bytes stored earlier.
					listener.transferred(range+totalRead);
				}
			} finally {
				Util.closeQuietly(source);
			}
		}
	}

    /**
     * Worker loop that takes one queued item at a time, uploads it and records the outcome.
     */
    class UploadRunnable implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("Upload-" + Thread.currentThread().getId());
            // Ends when the service stops or when onCreate has replaced this thread in
            // uploadThreads.
            while (UploadGaeService.running && uploadThreads.contains(Thread.currentThread())) {
				PrintItem printItem = null;
				String uploadUrl = null;
				try {
					// Taking the head and adding it to processing under the queue lock means
					// enqueue's duplicate check always finds the item in one of the two lists.
					synchronized (queue) {
						if (!queue.isEmpty()) {
							printItem = queue.get(0);
							queue.remove(printItem);
							processing.add(printItem);
						}
					}
					if (printItem != null)
						uploadUrl = UploadGaeService.uploadImage(printItem);
					else {
						// Idle wait of up to 10 s, cut short by wake() notifying this thread.
						synchronized (Thread.currentThread()) {
							Thread.currentThread().wait(10000);
						}
					}
				} catch (Throwable t) {
					LOG.error(ToolException.stack2string(t));
				} finally {
					// Runs even after an exception, so a taken item always leaves processing and
					// ends up in uploaded or failed.
					if (printItem != null) {
						processing.remove(printItem);
						// A null URL puts the item in failed; a non-null one records it, sets it
						// on the item and persists whichever order holds it.
						if (uploadUrl != null) {
							uploaded.put(printItem, uploadUrl);
							printItem.setUrl(uploadUrl);
							UploadGaeService.wakeUi();

							// The current cart is checked first; otherwise submitted orders are
							// saved only if one of them contains the item.
							if (Cart.getPrintOrderMulti() != null && Cart.getPrintOrderMulti().getPrintItems().contains(printItem))
								Cart.persistCart();
							else {
								boolean orderChanged = false;
								for (PrintOrderMulti printOrderMulti : Orders.getOrders()) {
									if (printOrderMulti.getPrintItems().contains(printItem)) {
										orderChanged = true;
										break;
									}
								}
								if (orderChanged) {
									Orders.persistSubmittedOrders();
								}
							}
						} else
							failed.add(printItem);
						// Posted for both success and failure so listeners can refresh either way.
						EventBus.getDefault().post("upload_processed");
					}
				}
			}
			// Removes the exiting thread so it is no longer notified by wake.
			synchronized (uploadThreads) {
				uploadThreads.remove(Thread.currentThread());
			}
		}
	}
}
