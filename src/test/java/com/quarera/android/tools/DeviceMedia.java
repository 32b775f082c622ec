package com.quarera.android.tools;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.quarera.android.Quarera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's media store for tests (the host has none): the images added here, under
 * content://media/external/images/media[/id], with the columns MediaManager and
 * PictureIntentFilterUtils read. The internal volume is empty.
 */
public class DeviceMedia extends ContentProvider {

	private static final String[] COLUMNS = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DISPLAY_NAME,
			MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION };

	private static final List<Object[]> images = new ArrayList<Object[]>();

	/** Installs an empty media store for this test; MediaManager reads it on its next load. */
	public static void install() {
		images.clear();
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		MediaManager.invalidateCache();
	}

	/**
	 * Writes a 640x480 JPEG (one colour, a white disc) under the app's external files, adds it
	 * taken at that time, and returns its content URI.
	 */
	public static Uri addImage(int id, int color, long dateTaken) throws Exception {
		File file = new File(Quarera.getAppContext().getExternalFilesDir(null), "DCIM/IMG_" + id + ".jpg");
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		canvas.drawCircle(320, 240, 120, white);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		images.add(new Object[] { id, file.getAbsolutePath(), dateTaken / 1000, dateTaken, file.getName(), 640, 480, 0 });
		MediaManager.invalidateCache();
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		if (!uri.getPath().startsWith("/external/images/media")) {
			return cursor;
		}
		String id = uri.getPath().equals("/external/images/media") ? null : uri.getLastPathSegment();
		for (Object[] image : images) {
			if (id == null || id.equals(String.valueOf(image[0]))) {
				MatrixCursor.RowBuilder row = cursor.newRow();
				for (String column : columns) {
					int index = java.util.Arrays.asList(COLUMNS).indexOf(column);
					row.add(index < 0 ? null : image[index]);
				}
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
