/*
 * Holds the request and result codes that activities exchange through startActivityForResult and
 * setResult. Senders and receivers compare against these constants, so a value must not change
 * while both sides use it.
 */
package com.quarera.android.tools;

public class ActivityResultCodes {
	public static final int RESULT_CONTENT_OK = 222;
	public static final int RESULT_ON_SIGNOUT = 200;
	public static final int PREFERENCES_CHANGED = 206;
	public static final int SELECT_STORE_RESULT = 1111;
	public static final int REQUEST_INVITE = 1234;
	public static final int PHOTO_DETAILS_REQUEST = 789;
	public static final int PHOTO_EDIT_REQUEST = 987;
	public static final int PHOTO_EDIT_SAVE_RESULT = 788;
	public static final int PHOTO_DETAILS_RECREATE_RESULT = 798;
	public static final int PHOTOS_TAB_REQUEST_CODE = 126;
	public static final int ACCOUNT_CONNECTED = 635;
	public static final int CROP_FROM_PREVIEW_REQUEST_CODE = 127;
	public static final int GOOGLE_PLUS_ONE_REQUEST_CODE = 7;
}
