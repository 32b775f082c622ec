/*
 * Reads the device's image library from MediaStore, turns each row into a Photo with a thumbnail
 * and a full-size version, and keeps the photos in a static map keyed by full app id that is
 * reused for 30 seconds. getDevicePhotos fills or reuses that map and returns a filtered,
 * date-ordered list, while getPhotoFromUri, removePhoto and invalidateCache change the same map or
 * its timestamp. Albums group cached photos by parent folder; moments group them by a day key in
 * allMoments, which getDeviceMoments reads only after loadMoments has filled it. Path helpers, a
 * MediaStore insert and album title rewriting complete it.
 */
package com.quarera.android.tools;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.google.common.collect.Multimap;
import com.google.common.collect.HashMultimap;
import com.quarera.android.Quarera;
import com.quarera.common.datamodel.Album;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PhotoVersion;
import com.quarera.common.enums.APP;
import com.quarera.common.tool.ToolDate;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaManager {

	private static final Logger LOG = LoggerFactory.getLogger(MediaManager.class);

	/**
	 * Cache of device photos keyed by Photo.getFullAppId(); null until the first getDevicePhotos
	 * call, and replaced by a fresh map on each reload.
	 */
	private static Map<String, Photo> allPhotos;
	/**
	 * Columns requested from MediaStore; the readers look each one up by name, so their order does
	 * not matter. init widens this on API 16 and later.
	 */
	private static String[] proj = new String[]{
			MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.DATE_ADDED,
			MediaStore.Images.ImageColumns.DATE_TAKEN,
			MediaStore.Images.ImageColumns.DISPLAY_NAME,
	};

	static {
		init();
	}

	/**
	 * Runs from the static block, so the projection is chosen once per process; API 16+ adds
	 * width, height and orientation so rows can carry their size and rotation.
	 */
	@SuppressLint("NewApi")
	static void init() {
		if(android.os.Build.VERSION.SDK_INT >= 16)
			proj = new String[]{
					MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.DATE_ADDED,
					MediaStore.Images.ImageColumns.DATE_TAKEN,
					MediaStore.Images.ImageColumns.DISPLAY_NAME,
					MediaStore.Images.Media.WIDTH,
					MediaStore.Images.Media.HEIGHT,
					MediaStore.Images.Media.ORIENTATION
			};
	}

	/**
	 * No extension filter; same date bounds and caching as the three-argument form.
	 */
	@SuppressLint("NewApi")
	public static synchronized List<Photo> getDevicePhotos(final Date startDate, final Date endDate)
	{
		return getDevicePhotos(startDate, endDate,null);
	}

	public static void invalidateCache()
	{
		// Zero makes the age computed in getDevicePhotos exceed 30000 ms, so the next call reloads
		// from MediaStore.
		MediaManager.lastDevicePhotosLoaded = 0;
	}
	public static synchronized void removePhoto(final Photo photo){
		if (allPhotos!=null){
			// Only drops the cached entry; the MediaStore row is untouched, so the photo returns
			// after the next reload.
			allPhotos.remove(photo.getFullAppId());
		}
	}

    /**
     * Reads the rows behind a MediaStore URI and builds a Photo from the first row whose date
     * resolves, using the same mapping as getDevicePhotos. The photo is also put into the cache
     * when one exists, and the cache timestamp is reset, which extends the 30-second reuse window.
     * Any exception yields null; the cursor is closed in every case.
     */
    public static Photo getPhotoFromUri(Uri uri){

        Cursor cursor = null;
        Photo photo = null;
        try {

            cursor = Quarera.getAppContext().getContentResolver().query(uri, proj, null, null, null);

            if (cursor == null) {
                LOG.warn("cursor null for " + uri);
            } else {
                LOG.debug(uri+" cursor count : "+cursor.getCount());
                int columnId = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                int columnData = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                int columnDateAdded = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);
                int columnDateTaken = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int columnTitle = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);

                // Width and height columns are only queried from API 16
                int columnWidth = -1;
                int columnHeight = -1;
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    columnWidth = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                    columnHeight = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                }

                // getColumnIndex returns -1 when orientation was not projected, which later skips
                // setting the rotation.
                int columnRotation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);


                cursor.moveToFirst();

                final int maxThumbnailSize = SizeManager.getMaxThumbnailSize();
                final int maxGlueSize = SizeManager.getMaxScreenSizePx();


                while (!cursor.isAfterLast()) {

                    final String id = cursor.getInt(columnId) + "";
                    final String data = cursor.getString(columnData);
                    final Date dateTaken = getDevicePhotoDate(cursor, columnDateTaken, columnDateAdded, columnData);
                    final String title = cursor.getString(columnTitle);
                    int width = -1;
                    int height = -1;
                    boolean isResOk = true;
                    // Index -1 means the size columns were not queried; width and height then stay
                    // -1 and isResOk stays true.
                    if (columnWidth>0){
                        width = cursor.getInt(columnWidth);
                        height = cursor.getInt(columnHeight);

                        // MediaStore can report 0 for both; decoding with inJustDecodeBounds reads
                        // only the image header to get the real size without allocating pixels.
                        if (width==0 && height == 0){
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(data, options);
                            height = options.outHeight;
                            width = options.outWidth;
                        }

                        // Square images are checked against the square print product, all others
                        // against the default print product.
                        if (width==height)
                            isResOk = !Cart.defaultPrintProductSquare.isResolutionTooLow(width, height);
                        else
                            isResOk = !Cart.defaultPrintProduct.isResolutionTooLow(width, height);
                    }


                    if(dateTaken != null) {
                        photo = new Photo();
                        photo.setAppId(APP.LOCAL, id);
                        photo.setDateCreation(dateTaken);
                        photo.setDateImport(dateTaken);
                        photo.setParentId(getParentPath(data));
                        photo.setTitle(title);
                        photo.setIsResOk(isResOk);


                        // A thumbnail version is added only for external storage, and only when
                        // the size is unknown or the long side reaches the thumbnail limit; with a
                        // limit of 512, a 4000x3000 image gets one but a 300x200 image does not.
                        if(uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                && (width<=0 || height<=0 || Math.max(width, height)>=maxThumbnailSize)){
                            final String uriThumb = "thumblocal://" + id;
                            photo.addVersion(maxThumbnailSize, uriThumb);
                        }
                        final String uriHigh = "local://" + data;

                        // If we can determine the actual width and height of the picture, we do it
                        if (width>0 && height>0) {
                            photo.addVersion(width, height, uriHigh);
                        }else{
                            //If not, fall back to the maximum screen size
                            photo.addVersion(maxGlueSize, uriHigh);
                        }

                        if (columnRotation >= 0) {
                            int rotation = cursor.getInt(columnRotation);
                            photo.setRotation(rotation);
                        }


                        // Locks the class because this method is not synchronized, while
                        // getDevicePhotos, which replaces the map, is.
                        synchronized (MediaManager.class) {
                            if (allPhotos != null)
                                allPhotos.put(photo.getFullAppId(),photo);
                            lastDevicePhotosLoaded =  System.currentTimeMillis();
                        }
                        // Stops after the first usable row, so later rows are never read.
                        break;

                    }
                    cursor.moveToNext();
                }
            }

        } catch (Throwable e) {
            LOG.warn(ToolException.stack2string(e));
            photo = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

       return photo;

    }

	/**
	 * Time of the last cache fill in ms; 0 forces a reload on the next getDevicePhotos call.
	 */
	private static long lastDevicePhotosLoaded=0;
	/**
	 * Returns cached photos, reloading them from the external and then the internal MediaStore URI
	 * when the cache is null or more than 30000 ms old. A photo is kept only if it has a date
	 * strictly between startDate and endDate, a null bound being open, and, when filterExt is set,
	 * none of its local URLs contains that text. Example: loaded at t, a call at t+20 s reuses the
	 * map and one at t+31 s reloads.
	 */
	@SuppressLint("NewApi")
	public static synchronized List<Photo> getDevicePhotos(final Date startDate, final Date endDate,final String filterExt)
	{


		final List<Photo> photosList = new ArrayList<>();

		long delay = System.currentTimeMillis() - MediaManager.lastDevicePhotosLoaded;
		if (MediaManager.allPhotos != null && delay <= 30000) {
			LOG.debug(MediaManager.allPhotos.size() + " device photos cached for " + ToolString.formatDuration(delay));
		} else {
			final long start = System.currentTimeMillis();
			// A new map means photos gone from MediaStore since the last load disappear from the
			// cache.
			MediaManager.allPhotos = new HashMap<>();
			for (Uri uri : Arrays.asList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media.INTERNAL_CONTENT_URI)) {
				Cursor cursor = null;
				// Each URI has its own try, so a failure on one is logged and the other still
				// loads.
				try {

					cursor = Quarera.getAppContext().getContentResolver().query(uri, proj, null, null, null);

					if (cursor == null) {
						LOG.warn("cursor null for " + uri);
					} else {
						LOG.debug(uri+" cursor count : "+cursor.getCount());
						int columnId = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
						int columnData = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
						int columnDateAdded = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);
						int columnDateTaken = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
						int columnTitle = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);

						// Width and height columns are only queried from API 16
						int columnWidth = -1;
						int columnHeight = -1;
						if (android.os.Build.VERSION.SDK_INT >= 16) {
							columnWidth = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
							columnHeight = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
						}

						int columnRotation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);


						cursor.moveToFirst();

						final int maxThumbnailSize = SizeManager.getMaxThumbnailSize();
						final int maxGlueSize = SizeManager.getMaxScreenSizePx();

						while (!cursor.isAfterLast()) {

							final String id = cursor.getInt(columnId) + "";
							final String data = cursor.getString(columnData);
							final Date dateTaken = getDevicePhotoDate(cursor, columnDateTaken, columnDateAdded, columnData);
							final String title = cursor.getString(columnTitle);
							int width = -1;
							int height = -1;
							boolean isResOk = true;
							if (columnWidth>0){
								width = cursor.getInt(columnWidth);
								height = cursor.getInt(columnHeight);

								if (width==0 && height == 0){
									final BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(data, options);
									height = options.outHeight;
									width = options.outWidth;
								}

								if (width==height)
									isResOk = !Cart.defaultPrintProductSquare.isResolutionTooLow(width, height);
								else
									isResOk = !Cart.defaultPrintProduct.isResolutionTooLow(width, height);
							}


							if(dateTaken != null) {
								final Photo photo = new Photo();
								photo.setAppId(APP.LOCAL, id);
								photo.setDateCreation(dateTaken);
								photo.setDateImport(dateTaken);
								photo.setParentId(getParentPath(data));
								photo.setTitle(title);
								photo.setIsResOk(isResOk);


								if(uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
										&& (width<=0 || height<=0 || Math.max(width, height)>=maxThumbnailSize)){
									final String uriThumb = "thumblocal://" + id;
									photo.addVersion(maxThumbnailSize, uriThumb);
								}
								final String uriHigh = "local://" + data;

								// If we can determine the actual width and height of the picture, we do it
								if (width>0 && height>0) {
									photo.addVersion(width, height, uriHigh);
								}else{
									//If not, fall back to the maximum screen size
									photo.addVersion(maxGlueSize, uriHigh);
								}

								if (columnRotation >= 0) {
									int rotation = cursor.getInt(columnRotation);
									photo.setRotation(rotation);
								}


								// Keyed by full app id, so a key read from both URIs keeps the
								// entry read last.
								MediaManager.allPhotos.put(photo.getFullAppId(),photo);
							}
							cursor.moveToNext();
						}
					}

				} catch (Throwable e) {
					LOG.warn(ToolException.stack2string(e));
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			LOG.info(MediaManager.allPhotos.size() + " device photos loaded in " + ToolString.formatDuration(System.currentTimeMillis() - start) + ", was cached for " + ToolString.formatDuration(delay));

			// Set after the whole load, so the 30-second window starts when loading ends.
			MediaManager.lastDevicePhotosLoaded = System.currentTimeMillis();

			// Lets the cart update its local photos after the map has been rebuilt.
			Cart.updateCartLocalPhotos();
		}

		for (Photo photo : allPhotos.values()) {
			Date dateCreation = PhotoManager.getPhotoDate(photo);
			// Photos without a date are dropped; both bounds are exclusive, so a photo dated
			// exactly at startDate is left out.
			if(dateCreation != null && (filterExt == null || !hasLocalUrlContaining(photo, filterExt)) && (startDate == null || startDate.before(dateCreation)) && (endDate == null || endDate.after(dateCreation)))
				photosList.add(photo);
		}

		long now = System.currentTimeMillis();
		PhotoManager.orderByDate(photosList);
		Log.d("Ordertime",  (System.currentTimeMillis() - now)+"");

		LOG.debug(photosList.size() + " filtered photos");
		return photosList;
	}

	private static boolean hasLocalUrlContaining(Photo photo, String text) {
		for (PhotoVersion version : photo.getVersionSet()) {
			if (version.getUrl().startsWith("local://") && version.getUrl().contains(text))
				return true;
		}
		return false;
	}

	/**
	 * Day key to photos, iterated in reverse string order of the key rather than by date; filled
	 * once by loadMoments.
	 */
	public static SortedMap<String, List<Photo>> allMoments = new TreeMap<String, List<Photo>>(Collections.reverseOrder());
	/**
	 * The key has no year, so the same weekday, month and day in different years share one entry;
	 * it uses the default locale.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d");

	/**
	 * Groups every device photo under its formatted day key, publishes the map to
	 * Quarera.mMomentPhotos and reports it to Analytics; once allMoments holds entries, calls do
	 * nothing.
	 */
	public static void loadMoments(){
		if (allMoments.isEmpty()){
			final List<Photo> allPhotos = getDevicePhotos(null,null);
			for (Photo photo : allPhotos){
				final Date date = PhotoManager.getPhotoDate(photo);
				String month = formatter.format(date);
				if (allMoments.containsKey(month)){
					allMoments.get(month).add(photo);
				}
				else{
					List<Photo> photoList = new ArrayList<>();
					photoList.add(photo);
					allMoments.put(month,photoList);
				}
				// Assigned on every iteration, always to the same map.
				Quarera.mMomentPhotos = allMoments;
			}

			Analytics.trackMoments(allMoments);
		}
	}

	/**
	 * Null before the first load or when the id is not in the cache.
	 */
	public static Photo getDevicePhoto(final String appId) {
		if (MediaManager.allPhotos != null) {
			return MediaManager.allPhotos.get(appId);
		}

		return null;
	}

	/**
	 * Returns the text before the last slash, dropping a trailing slash by recursion first;
	 * "/a/b.jpg" gives "/a", "a/b/" gives "a", and "/b.jpg" or a path without a slash gives "/".
	 * path must not be null.
	 */
	public static String getParentPath(final String path) {
		String parent = "/";


		if(path.endsWith("/")) {
			parent = getParentPath(path.substring(0, path.length() - 1));
		} else{
			final int lastSlash = path.lastIndexOf("/");
			if(lastSlash > 0)
				parent = path.substring(0, lastSlash);
		}

		return parent;
	}

		/**
		 * Returns the text after the last slash, after dropping a trailing slash; "/a/b.jpg" gives
		 * "b.jpg", while "/b.jpg" and "b.jpg" give an empty string because a slash at index 0 or
		 * no slash leaves name unchanged.
		 */
		public static String getFileName(final String path) {
			String name = "";


			if(path.endsWith("/")) {
				name = getFileName(path.substring(0, path.length() - 1));
			} else{
				final int lastSlash = path.lastIndexOf("/");
				if(lastSlash > 0)
					name = path.substring(lastSlash + 1);
			}

			return name;
	}

	/**
	 * Builds one album per parent folder of the device photos, with the folder path as app id, its
	 * last segment as title, and the first photo after sorting as cover and date source.
	 */
	public static List<Album> getDeviceAlbums() {
		final List<Album> albums = new ArrayList<>();
		// Raw multimap; the cast on keySet below relies on parent ids being strings.
		final Multimap photoTree = HashMultimap.create();

		for (Photo photo : getDevicePhotos(null, null))
			photoTree.put(photo.getParentId(), photo);

		for (String parentId : (Set<String>) photoTree.keySet()) {
			final Collection<Photo> albumPhotosMutable = photoTree.get(parentId);
			// Copied so sorting does not reorder the multimap's own collection.
			final List<Photo> albumPhotos = new ArrayList<>(albumPhotosMutable);

			ToolDate.sortByDateCreationOrDateImport(albumPhotos);

			// Every group holds at least one photo, so index 0 exists.
			final Photo cover = albumPhotos.get(0);
			final Album album = new Album();
			album.setTitle(getFileName(parentId));
			album.setAppId(APP.LOCAL, parentId);
			album.setCover(cover);
			album.setDateCreation(cover.getDateCreation());
			album.setSize(albumPhotos.size());
			album.setType(Album.TYPE.MOBILE);

			albums.add(album);
		}

		return albums;
	}

	/**
	 * Turns allMoments entries holding more than 6 photos into albums, with "moment_" plus the key
	 * as app id; smaller days are skipped, and the list is empty if loadMoments has not filled the
	 * map.
	 */
	public static List<Album> getDeviceMoments(){
		final List<Album> albums = new ArrayList<>();

	    for (String date : allMoments.keySet()){
			final List<Photo> albumPhotos = allMoments.get(date);

			if (albumPhotos.size() > 6) {

				// Sorts the list stored in allMoments in place, so its order changes for every
				// other reader.
				ToolDate.sortByDateCreationOrDateImport(albumPhotos);

				final Photo cover = albumPhotos.get(0);

				final Album album = new Album();
				album.setTitle(date);
				album.setAppId(APP.LOCAL, "moment_" + date);
				album.setCover(cover);
				album.setDateCreation(cover.getDateCreation());
				album.setSize(albumPhotos.size());
				album.setType(Album.TYPE.MOBILE);

				albums.add(album);
			}
		}

		return albums;
	}

	/**
	 * Resolves a row's date: DATE_TAKEN as milliseconds, else DATE_ADDED, else the last-modified
	 * time of the file at the DATA path. A parse failure is logged and falls through to the file
	 * time.
	 */
	private static Date getDevicePhotoDate(Cursor cursor, int columnDateTaken, int columnDateAdded, int columnData) {

		Date dateCreation = null;
		String dateStr = cursor.getString(columnDateTaken);

		try {
			if (!ToolString.isBlank(dateStr))
				dateCreation = new Date(Long.valueOf(dateStr));
			else {
				dateStr = cursor.getString(columnDateAdded);
				// DATE_ADDED values of up to 10 characters are read as seconds and scaled;
				// "1500000000" becomes 1500000000000 ms, while longer values are used as
				// milliseconds.
				if(ToolString.isNotBlank(dateStr)) {
					// We check if we have a timestamp in s
					if(dateStr.trim().length() <= 10) {
						dateCreation = new Date(Long.valueOf(dateStr) * 1000);
					}
					else {
						dateCreation = new Date(Long.valueOf(dateStr));
					}
				}
			}
		}
		catch (Throwable e) {
			LOG.warn(e.getClass().getSimpleName() + " : " + e.getMessage());
		}

		if(dateCreation == null) {
			dateStr = cursor.getString(columnData);
			final File dataFile = new File(dateStr);
			// File.lastModified returns 0 when the file cannot be read, giving the epoch instead
			// of null.
			dateCreation = new Date(dataFile.lastModified());
		}

		return dateCreation;
	}
	
	/**
	 * Inserts a MediaStore row for newFile on a background thread so the image library lists it;
	 * the MIME type is always image/jpeg and any error is only logged.
	 */
	public static void refreshMedia(final File newFile){
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {                    
                    final ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, newFile.getAbsolutePath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                    Quarera.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				} catch (Throwable e) {
					LOG.error(ToolException.stack2string(e));
				}
			}
		});
	}
	
	
	
	
	
	
	/**
	 * These formats use the default locale captured when the class loads.
	 */
	private static final SimpleDateFormat MMMM_YYYY = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
	private static final SimpleDateFormat YYYYMM = new SimpleDateFormat("yyyy/MM", Locale.getDefault());
	private static final SimpleDateFormat MMM_YY = new SimpleDateFormat("MMM yy", Locale.getDefault());
	
	/**
	 * Rewrites the title of non-local stream or TWITTER albums: the last space-separated word of
	 * the thumb title is parsed as year/month and rendered again with a prefix chosen by app and
	 * type, short titles using the abbreviated month and two-digit year. Local albums and other
	 * kinds keep their thumb title, and a parse failure also leaves it unchanged.
	 */
	public static String cleanAlbumTitle(final Album album, final boolean shortTitle) {
		
		String name = album.getThumbTitle();
		
		if(album.getApp() != APP.LOCAL) {

			try {
				
				if(album.isStream() || album.getApp() == APP.TWITTER) {
				
					String[] splittedTitle = name.split(" ");
					Date dateCreation = YYYYMM.parse(splittedTitle[splittedTitle.length -1]);
					
					if (album.getApp() == APP.DROPBOX && album.getType() == Album.TYPE.MOBILE) {
						if(shortTitle)
							name = "Camera Up. " + MMM_YY.format(dateCreation);
						else
							name = "Camera Uploads " + MMMM_YYYY.format(dateCreation);
					}
					else if (album.getApp() == APP.FACEBOOK && album.getType() == Album.TYPE.MOBILE) {
						if(shortTitle)
							name = "Mobile " + MMM_YY.format(dateCreation);
						else
							name = "Mobile " + MMMM_YYYY.format(dateCreation);
					}
					else if (album.getApp() == APP.FACEBOOK && album.getType() == Album.TYPE.WALL) {
						if(shortTitle)
							name = "Timeline " + MMM_YY.format(dateCreation);
						else
							name = "Timeline " + MMMM_YYYY.format(dateCreation);
					}
					else if (album.getApp() == APP.FACEBOOK && album.getType() == Album.TYPE.TAGGED) {
						if(shortTitle)
							name = "Tagged " + MMM_YY.format(dateCreation);
						else
							name = "Tagged " + MMMM_YYYY.format(dateCreation);
					}
					else if (album.getApp() == APP.FACEBOOK && album.getType() == Album.TYPE.PROFILE) {
						if(shortTitle)
							name = "Profile " + MMM_YY.format(dateCreation);
						else
							name = "Profile " + MMMM_YYYY.format(dateCreation);
					}
					else if (album.getApp() == APP.GOOGLE && album.getType() == Album.TYPE.MOBILE) {
						if(shortTitle)
							name = "Instant Up. " + MMM_YY.format(dateCreation);
						else
							name = "Instant Upload " + MMMM_YYYY.format(dateCreation);
					}				
					else {
						// Any other app and type pair gets only the month and year, whatever
						// shortTitle is.
						name = MMMM_YYYY.format(dateCreation);
					}
				}
			} catch (Throwable e) {
				LOG.warn("Error while cleaning album title: " + name);
			}
		}
		
		return name;
	}
}
