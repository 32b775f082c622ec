package com.quarera.android.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The device's media store for the tests: the images table of external storage, held in memory
 * (the host has no media provider). Answers the queries of MediaManager (the whole table, or one
 * row by its uri) and the inserts of the screens that save images; internal storage is empty.
 */
public class MediaStoreProvider extends ContentProvider {

	/** Ids are never given twice in the process, as on a device (the app keeps photos by id). */
	private static final AtomicLong ids = new AtomicLong();

	private final List<ContentValues> rows = new ArrayList<>();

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
		long id = ids.incrementAndGet();
		row.put(MediaStore.Images.Media._ID, id);
		if (!row.containsKey(MediaStore.Images.Media.DISPLAY_NAME)) {
			// as the media scanner fills it in from the file
			String path = row.getAsString(MediaStore.Images.Media.DATA);
			row.put(MediaStore.Images.Media.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
		}
		rows.add(row);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	/** The rows whose file path contains the text. */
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
