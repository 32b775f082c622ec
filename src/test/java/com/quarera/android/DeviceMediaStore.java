package com.quarera.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.quarera.android.tools.MediaManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.Robolectric;

/**
 * The device's media store for the tests: the images table of external storage, held in memory
 * (the host has no media provider). Answers the queries of MediaManager and
 * PictureIntentFilterUtils (the whole table, or one row by its uri) and the inserts of the screens
 * that save images; internal storage is empty.
 */
public class DeviceMediaStore extends ContentProvider {

	/** Ids are never given twice in the process, as on a device (the app keeps photos by id). */
	private static final AtomicLong ids = new AtomicLong();

	private final List<ContentValues> rows = new ArrayList<>();

	/** Installs an empty media store for this test; MediaManager reads it on its next load. */
	public static DeviceMediaStore install() {
		MediaManager.invalidateCache();
		return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
	}

	/** Writes a one-colour JPEG of that size to the file (making its folder); returns the file. */
	public static File jpeg(File file, int width, int height, int color) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * A photo taken on the device: a one-colour JPEG of that size written to DCIM/folder/name and
	 * added, taken at that time, under that id (0: the next one). Returns the file.
	 */
	public File addPhoto(long id, String folder, String name, int width, int height, int color, long dateTaken) throws IOException {
		File file = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder + "/" + name), width, height, color);
		ContentValues values = new ContentValues();
		if (id > 0) {
			values.put(MediaStore.Images.Media._ID, id);
		}
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
		values.put(MediaStore.Images.Media.WIDTH, width);
		values.put(MediaStore.Images.Media.HEIGHT, height);
		values.put(MediaStore.Images.Media.ORIENTATION, 0);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		MediaManager.invalidateCache();
		return file;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		if (!uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
			return cursor;
		}
		String id = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? null : uri.getLastPathSegment();
		for (ContentValues row : rows) {
			if (id == null || id.equals(row.getAsString(MediaStore.Images.Media._ID))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (!row.containsKey(MediaStore.Images.Media._ID)) {
			row.put(MediaStore.Images.Media._ID, ids.incrementAndGet());
		}
		if (!row.containsKey(MediaStore.Images.Media.DISPLAY_NAME)) {
			// as the media scanner fills it in from the file
			String path = row.getAsString(MediaStore.Images.Media.DATA);
			row.put(MediaStore.Images.Media.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
		}
		rows.add(row);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getAsLong(MediaStore.Images.Media._ID));
	}

	/** The rows whose file path contains the text ("" for all), oldest first. */
	public synchronized List<ContentValues> rowsOf(String path) {
		List<ContentValues> found = new ArrayList<>();
		for (ContentValues row : rows) {
			if (row.getAsString(MediaStore.Images.Media.DATA).contains(path)) {
				found.add(row);
			}
		}
		return found;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
