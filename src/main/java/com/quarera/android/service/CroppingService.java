/*
 * Computes an automatic crop rectangle for queued print items in the background, keeping detected
 * faces in frame where possible. Callers add items through the static enqueue methods, which start
 * the service if it is not running and wake the workers. Each service start launches a checker
 * thread, which starts two crop workers and then stops the service after the queue has been idle
 * for 30 seconds. Workers move items from queue to processing, fill in missing pixel dimensions,
 * and run face detection on a screen-sized bitmap. They then fit the product's aspect ratio around
 * the faces' horizontal center and store the result as normalized crop info on the item. All state
 * is static, so it persists across service restarts.
 */
package com.quarera.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.IBinder;

import com.quarera.android.Quarera;
import com.quarera.android.tools.BitmapLoader;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.SizeManager;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.enums.APP;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CroppingService extends Service {


	public CroppingService() {
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(CroppingService.class);
	
	/**
	 * Number of crop worker threads the checker thread starts on each service creation.
	 */
	private static final int NB_UPLOAD_THREADS = 2;

	private static final int TTL_EMPTY = 30; // 30 sec

	/**
	 * Cleared by the idle checker just before stopSelf, so a later enqueue or wake knows to start
	 * the service again.
	 */
	static boolean running = false;
	/**
	 * Items waiting for a crop; workers take from the head, and enqueue rejects items already here
	 * or in processing.
	 */
	private static List<PrintItem> queue = Collections.synchronizedList(new ArrayList<PrintItem>());
	private static List<PrintItem> processing = Collections.synchronizedList(new ArrayList<PrintItem>());
	/**
	 * Items whose width was still not positive when their processing ended; re-enqueuing an item
	 * removes it from here.
	 */
	public static List<PrintItem> failed = Collections.synchronizedList(new ArrayList<PrintItem>());

	@Override
	public IBinder onBind(Intent intent) {
		LOG.debug("intent : " + intent);
		return null;
	}



	/**
	 * Time at which both lists were first seen empty, or 0 while the idle period is not being
	 * measured.
	 */
	static long lastEmpty = 0;
	/**
	 * Bumped on every onCreate; workers and checkers from an older start see a mismatch and leave
	 * their loops, so only one set runs at a time.
	 */
	static volatile int generation = 0;
	/**
	 * Live crop worker threads; wake notifies each one, and a worker removes itself on exit.
	 */
	static List<Thread> threads = new ArrayList<Thread>();
	@Override
	public void onCreate() {
		LOG.debug("starting CroppingService");
		super.onCreate();

		running = true;
		final int gen = ++generation;
		class CropRunnable implements Runnable {
			public void run() {

				Thread.currentThread().setName("Crop-" + Thread.currentThread().getId());

				while(running && gen == generation)
				{
					PrintItem item = null;
					try {
						synchronized (queue) {
							if(! queue.isEmpty())
							{
								// Taking the head and adding to processing under the queue lock
								// keeps the item visible in one list, so enqueue cannot add it
								// twice meanwhile.
								item = queue.get(0);
								queue.remove(item);
								processing.add(item);
							}
							else
								item = null;
						}

						if(item != null)
						{
							Photo photo = item.getPhoto();
							// Pixel dimensions are needed both to record failure and as the crop
							// fallback if face detection throws.
							if(item.getWidth() <= 0 || item.getHeight() <= 0)
							{
								if(photo.getApp() == APP.LOCAL)
								{
									String filePath = BitmapLoader.get().getRealUrl(photo.getVersionMax().getUrl());
									BitmapFactory.Options options = new BitmapFactory.Options();
									// Reads only the image header, so the size is known without
									// decoding the pixels.
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(filePath.replaceAll("local://", ""), options);
									item.setWidth(options.outWidth);
									item.setHeight(options.outHeight);
								}
								else
								{
									if(ToolString.isNotBlank(item.getUrl()))
									{
										URL url = new URL(item.getUrl());
										// Images from this host carry their size in the o_w and
										// o_h query parameters, which avoids a download.
										if(url.getHost().contains("printshop.example"))
										{
											Map<String, String> urlParams = ToolString.getQueryMap(url.getQuery());
											String oW = urlParams.get("o_w");
											String oH = urlParams.get("o_h");
											if(oW != null && oH != null)
											{
												item.setWidth(Integer.valueOf(oW));
												item.setHeight(Integer.valueOf(oH));
											}
										}
									}
									// Last resort: download the full file and read its header.
									if(item.getWidth() <= 0 || item.getHeight() <= 0)
									{
										String filePath = BitmapLoader.get().getRealUrl(photo.getVersionMax().getUrl());
										File file = BitmapLoader.get().downloadFileBlocking(filePath);
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inJustDecodeBounds = true;
										BitmapFactory.decodeFile(file.getAbsolutePath(), options);
										item.setWidth(options.outWidth);
										item.setHeight(options.outHeight);
									}
								}
							}

							// Resolved before the crop work so the product id can be compared
							// afterwards, in case the user changed the product meanwhile.
							PrintProduct p = PrintProduct.getFromId(Config.getCountry(), "ANDROID", Quarera.getAppPackageName(), item.getProductId());

							int width = 0, height = 0;
							int centerX = 0;
							try
							{
								long t = System.currentTimeMillis();

								// compute center
								int resizeWidth = SizeManager.getMinScreenSizePx();
								// Square bound, so the bitmap is scaled to fit within the smallest
								// screen side in both directions.
								int resizeHeight = resizeWidth;

								// get width and height
								String bitmapUrl = photo.getDirectUrl(resizeWidth, resizeHeight);
								String url = BitmapLoader.get().getRealUrl(bitmapUrl);
								Bitmap b = BitmapLoader.get().getBitmapDrawable(url, resizeWidth, resizeHeight, true, photo.getRotation()).getBitmap();
								// Detects at most ten faces; width and height below come from this
								// scaled bitmap, so the crop is computed in its coordinates.
								FaceDetector faceDetector = new FaceDetector(b.getWidth(), b.getHeight(), 10);

								FaceDetector.Face[] faces = new FaceDetector.Face[10];
								int nbFound = faceDetector.findFaces(b, faces);

								LOG.debug((System.currentTimeMillis() - t) + " ms, " + b.getWidth() + "x" + b.getHeight() + ", found : " + nbFound + ", faces : " + Arrays.toString(faces));

								width = b.getWidth();
								height = b.getHeight();

								if(nbFound > 0)
								{
									float sumDistance = 0.0f;
									for(int i=0; i<nbFound;i++)
									{
										FaceDetector.Face face = faces[i];
										sumDistance += face.eyesDistance();
									}
									// Faces with an eye distance at or below half the mean are
									// ignored. Example: distances 40 and 10 give a mean of 25, so
									// only the 40 face counts.
									float meanDistance = sumDistance / (float)(nbFound);

									float minx = -1;
									float miny = -1;
									float maxx = -1;
									float maxy = -1;

									PointF myMidPoint = new PointF();
									for(int i=0; i<nbFound;i++)
									{
										FaceDetector.Face face = faces[i];
										face.getMidPoint(myMidPoint);
										float distance = face.eyesDistance();

										LOG.debug("myMidPoint:"+myMidPoint + ", myEyesDistance:"+distance + ",eyesDistanceMean:"+meanDistance+", confidence:"+face.confidence());
										if (distance > meanDistance / 2)
										{

											// Each kept face adds a box of two eye distances
											// around its midpoint, clamped to the bitmap; the -1
											// start marks the first face.
											if (minx < 0)
												minx = Math.max(0, myMidPoint.x - distance * 2);
											else
												minx = Math.min(minx, Math.max(0, myMidPoint.x - distance * 2));

											if (miny < 0)
												miny = Math.max(0, myMidPoint.y - distance * 2);
											else
												miny = Math.min(miny, Math.max(0, myMidPoint.y - distance * 2));

											if (maxx < 0)
												maxx = Math.min(b.getWidth(), myMidPoint.x + distance * 2);
											else
												maxx = Math.max(maxx, Math.min(b.getWidth(), myMidPoint.x + distance * 2));

											if (maxy < 0)
												maxy = Math.min(b.getHeight(), myMidPoint.y + distance * 2);
											else
												maxy = Math.max(maxy,
															Math.min(b.getHeight(), myMidPoint.y + distance * 2));
										}
									}

									// Only the horizontal center is used. Vertically, the crop is
									// always anchored at the top edge.
									centerX = (int)(minx + (maxx - minx) / 2);
									LOG.debug("minX,minY,maxX,maxY:" + minx + "," + miny + "," + maxx + "," + maxy + ", cropCenterX,cropCenterY:"+centerX + "," + 0);
								}
								else
								{
									centerX = width / 2;
								}
							}
							catch(Throwable tg)
							{
								LOG.error(ToolException.stack2string(tg));
								// If the bitmap or detection fails, the crop is computed on the
								// item's own pixel size, centered horizontally.
								width = item.getWidth();
								height = item.getHeight();
								centerX = width / 2;
							}

							// Takes the full long side and shortens the other side to the
							// product's min/max ratio. Example: 800x600 with min 10 and max 15
							// gives 800x533.3.
							int maxSide = Math.max(width, height);
							float productMin = p.getMin();
							float productMax = p.getMax();
							boolean isPortrait = width == maxSide;
							float newWidth = 0, newHeight = 0;
							if(isPortrait)
							{
								newWidth = width;
								newHeight = newWidth * productMin / productMax;
							}
							else
							{
								newHeight = height;
								newWidth = newHeight * productMin / productMax;
							}

							// If the ratio-derived side overflows the image, it is clamped and the
							// other side is recomputed with the inverse ratio.
							if(newWidth > width)
							{
								newWidth = width;
								newHeight = newWidth * productMax / productMin;
							}
							else if(newHeight > height)
							{
								newHeight = height;
								newWidth = newHeight * productMax / productMin;
							}
							float center = centerX;
							float top = 0; // vertical center of the crop

							LOG.debug("scaledWidth:"+newWidth + ", scaledHeight:"+newHeight);
							// Centers the crop on centerX without passing the left edge. Since top
							// starts at 0, bottom is always 0, and top becomes the crop height.
							float left = Math.max(0, center - (newWidth / 2f));
							float bottom = Math.max(0, top - (newHeight / 2f));
							float right = left + newWidth;
							top = bottom + newHeight;

							// Shifting back from the right edge keeps the full crop width when the
							// faces are near the right side.
							if(right > width)
							{
								right = width;
								left = right - newWidth;
							}
							if(top > height)
							{
								top = height;
								bottom = top - newHeight;
							}

							// Normalized to 0..1 by the measured size. In the 800x600 example
							// centered at 400, this gives [0, 0, 1, 0.889].
							float normLeft = left / width;
							float normTop = bottom / height;
							float normRight = right / width;
							float normBottom = top / height;
							float[] cropInfo = new float[] { normLeft, normTop, normRight, normBottom };
							LOG.debug(left+","+bottom+","+right+","+top + " => " + Arrays.toString(cropInfo));

							// The crop is stored only if the item still targets the product it was
							// computed for.
							if(p.getId().equals(item.getProductId()))
							{
								item.setCropInfo(item.getProductId(), cropInfo);
								if(Cart.isSelected(item.getPhoto()))
									de.greenrobot.event.EventBus.getDefault().post("refresh_crop");
							}
							else
								LOG.info("productId changed while computing crop");
						}
						else
						{
							// Idle workers sleep on their own Thread object for up to 10 seconds;
							// wake notifies each one.
							synchronized (Thread.currentThread()) {
								Thread.currentThread().wait(10000);
							}
						}

					}
					catch (Throwable e) {
						LOG.error(ToolException.stack2string(e));
					}
					finally {
						if(item != null)
						{
							processing.remove(item);
							// Runs even after an exception. An item with no known width goes to
							// failed, whether or not a crop was stored.
							if(item.getWidth() <= 0)
								failed.add(item);
						}
					}
				}//end of while

				synchronized (threads)
				{
					threads.remove(Thread.currentThread());
				}
			}
		}

		// create crop threads
		new Thread(new Runnable() {
			public void run() {
				synchronized (threads)
				{
					// Workers are started and registered under the threads lock, so wake never
					// iterates a half-built list.
					for (int i = 0; i < NB_UPLOAD_THREADS; i++) {
						Thread thread = new Thread(new CropRunnable());
						thread.start();
						threads.add(thread);
					}
				}

				Thread.currentThread().setName("CroppingServiceCheck-" + Thread.currentThread().getId());

				while (running && gen == generation) {
					try {

						if(Config.isDebug())
							LOG.debug("check tempo : " + new Date());
						// The service stops only after both lists have stayed empty for more than
						// TTL_EMPTY seconds across checks taken about 10 seconds apart.
						if(queue.isEmpty() && processing.isEmpty()) {
							if (lastEmpty == 0)
								lastEmpty = System.currentTimeMillis();
							else if (System.currentTimeMillis() - lastEmpty > TTL_EMPTY * 1000) {
								LOG.debug("stopping service after " + TTL_EMPTY + " sec");
								lastEmpty = 0;
								running = false;
								CroppingService.this.stopSelf();
							}
						}
						else
							lastEmpty = 0;

						synchronized (mPauseLock) {
							while (true) {
								try
								{
									// Waits up to 10 seconds between idle checks, or less when
									// wake notifies.
									mPauseLock.wait(10000);
								}
								catch (Throwable t)
								{
									LOG.warn(t.getClass().getSimpleName() + " : " + t.getMessage());
								}
								break;
							}
						}
					} catch (Throwable ei) {
						LOG.error(ToolException.stack2string(ei));
					}

				}
			}
		}).start();
	}

	@Override
	public void onRebind(Intent intent) {
		LOG.debug("intent : " + intent);
		super.onRebind(intent);
	}

	private static final Object mPauseLock = new Object();
	/**
	 * Does nothing when no work is pending. Otherwise it restarts a stopped service and interrupts
	 * the checker's and every worker's wait.
	 */
	public static void wake() {
		try
		{
			if(queue.isEmpty() && processing.isEmpty())
				return;
			if(! running)	// service stopped after inactivity
			{
				Context ctx = Quarera.getAppContext();
				Intent intent = new Intent(ctx, CroppingService.class);
				ctx.startService(intent);
			}
			synchronized (mPauseLock) {
				mPauseLock.notifyAll();
			}
			synchronized (threads) {
				for (Thread thread : threads) {
					synchronized (thread) {
						thread.notifyAll();
					}
				}
			}
		} catch (Throwable e) {
			LOG.error(ToolException.stack2string(e));
		}
	}

	public static void enqueue(PrintItem item) {
		// Items that already have a width and crop info need no work.
		if(item == null || (item.getWidth() > 0 && item.getCropInfo() != null))
			return;
		if(! running)	// service stopped after inactivity
		{
			Context ctx = Quarera.getAppContext();
			Intent intent = new Intent(ctx, CroppingService.class);
			ctx.startService(intent);
		}
		synchronized (queue) {
			if(! queue.contains(item) && ! processing.contains(item)) {
				queue.add(item);
				failed.remove(item);
			}
		}
		wake();
	}

	/**
	 * Unlike enqueue, only crop info is checked here, and items are taken without a null check.
	 */
	public static void enqueueAll(Collection<PrintItem> items) {
		if(! running)	// service stopped after inactivity
		{
			Context ctx = Quarera.getAppContext();
			Intent intent = new Intent(ctx, CroppingService.class);
			ctx.startService(intent);
		}
		synchronized (queue) {
			for (PrintItem item : items) {
				if(item.getCropInfo() == null && ! queue.contains(item) && ! processing.contains(item)) {
					queue.add(item);
					failed.remove(item);
				}
			}
		}
		wake();
	}

	/**
	 * An item already being processed keeps running in its worker and may still receive crop info;
	 * only list membership is removed.
	 */
	public static void dequeue(PrintItem item) {
		synchronized (queue) {

			cancelCrop(item);
		}
	}

	public static void dequeueAll(Collection<PrintItem> items) {
		synchronized (queue) {
			for (PrintItem item : items) {
				cancelCrop(item);
			}
		}
	}

	public static void clear() {
		synchronized (queue) {
			if(! queue.isEmpty()) {
				for(PrintItem item : new ArrayList<PrintItem>(queue))
					cancelCrop(item);
			}
		}
	}

	/**
	 * Removes the item from both lists so the workers will not pick it up, and logs any failure
	 * instead of throwing.
	 */
	private static void cancelCrop(PrintItem item) {
		try
		{
			if (queue.contains(item) || processing.contains(item)) {
				queue.remove(item);
				processing.remove(item);
			}
		}
		catch (Throwable e)
		{
			LOG.error(ToolException.stack2string(e));
		}
	}

}
