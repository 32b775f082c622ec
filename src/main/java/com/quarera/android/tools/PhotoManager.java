package com.quarera.android.tools;

import com.crashlytics.android.Crashlytics;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.interfaces.Thumbable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhotoManager {

	/**
	 * The same pattern writes dates into names in getFileName and parses them back in
	 * getDateFromFile.
	 */
	private static final String DATETIME_FORMAT = "yyyy:MM:dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy:MM:dd";
	private static final String TIME_FORMAT = "HH:mm:ss";
	
	private static final PhotoDateComparator PHOTO_DATE_COMPARATOR = new PhotoDateComparator(); 
	
	public static String getPhotoUrl(Thumbable photo) {
		return getPhotoUrl(photo, 10000, 10000);
	}
	
	public static String getPhotoUrl(Thumbable photo, int maxWidth, int maxHeight) {
		
		// The URL at 10000x10000 is the base. Passing 10000 for a limit means no size limit.
		String url = photo.getDirectUrl(10000, 10000);
		
		//local urls
		if(url.startsWith("local://")){
			url = url.replaceAll("local://", "");
		}
		//quarera.com urls
		else if(url.contains("quarera.com")){
			if(url.contains("&size=")) {
				// Keeps the URL up to the end of the size value. For example "...&size=800&x=2"
				// becomes "...&size=800", and later parameters are dropped.
				int indexOfParam = url.indexOf("&size=")+1;
				int iterator = indexOfParam;
				char[] urlChar = url.toCharArray(); 
				while(iterator < urlChar.length && !(urlChar[iterator] == '&')) {
					iterator++;
				}
				
				String resizedUrl;
				try {
					resizedUrl = url.substring(0, iterator);
					String maxSizeUrl = photo.getDirectUrl(maxWidth, maxHeight);
					// A size limit is applied only when both limits differ from 10000 and the
					// limited URL has a maxsize parameter. Its "&maxsize" tail is then appended.
					if((maxWidth!=10000 && maxHeight!=10000) && maxSizeUrl.contains("maxsize"))
						resizedUrl+=maxSizeUrl.substring(maxSizeUrl.indexOf("&maxsize"));
				}
				catch (IndexOutOfBoundsException e) {
					//keep the original url when it cannot be rewritten
					Crashlytics.logException(e);
					Analytics.trackPhotoUrlError(url);
					resizedUrl = url;
				}
				url = resizedUrl;
			}
		}
		//other urls
		else{
			if(maxWidth!=10000 && maxHeight!=10000) {
				url = photo.getDirectUrl(maxWidth, maxHeight);
			}	
		}
		
		return url;
	}
	
	/**
	 * Returns the {@code Date} of a photo. First it reads the picture's file-name in case there was a
	 * time taken, then reverts to dateCreation and, if that is missing, to dateImport
	 * @param photo
	 * @return {@code Date} of a photo
	 */
	public static Date getPhotoDate(Photo photo) {
		
		// Priority is the date in the file name, then dateCreation, then dateImport, which may
		// itself be null.
		Date returnDate = getDateFromFile(photo);
		
		if(returnDate==null) {
			if(photo.getDateCreation()!=null)
				returnDate = photo.getDateCreation();
			else
				returnDate = photo.getDateImport(); 
		}
		
		return returnDate;
	}
	
	/** Sorts a list of photos by date, newest first; photos with the same date are sorted by file-name
	 * @param list Where the items to be sorted are contained
	 */
	public static void orderByDate(List<Photo> list) {
		// Holding the list's monitor keeps code that synchronizes on the same list from seeing it
		// mid-sort.
		synchronized (list) {
			Collections.sort(list, PHOTO_DATE_COMPARATOR);
		}
	}

	/**
	 * Returns a file name made of the current date and the photo's date, in the form
	 * {current date}_Quarera_{photo date}
	 **/
	public static String getFileName(Photo photo) {
		Date receptionDate = new Date();
		Date dateTaken = getPhotoDate(photo); 
		if(dateTaken == null)
			dateTaken = receptionDate;
		String fileName = new SimpleDateFormat(DATETIME_FORMAT, Locale.US).format(receptionDate);
		fileName += "_Quarera_"+ new SimpleDateFormat(DATETIME_FORMAT, Locale.US).format(dateTaken);
		return fileName;
	}

	/*
	 * Reads and returns the date that the picture has contained on the filename
	 */
	public static Date getDateFromFile(Photo photo) {
		String fileName = photo.getTitle();
		if(fileName != null && fileName.contains("Quarera_")) {
			// For a title like "<date>_Quarera_<date>.jpg", this takes the text after the last
			// underscore. It then cuts at "(" or at the last "." to leave just the date.
			int indexOfStart = fileName.lastIndexOf("_");
			fileName = fileName.substring(indexOfStart+1);
			//file name becomes date taken , this handles if a file is named "2015:08:19 23:45:23 (1).jpg"
			if(fileName.contains("(")) {
				indexOfStart = fileName.lastIndexOf("(");
				fileName = fileName.substring(0, indexOfStart);
			}else if(fileName.contains(".")) {
				indexOfStart = fileName.lastIndexOf(".");
				fileName = fileName.substring(0, indexOfStart);
			}
			try {
				return new SimpleDateFormat(DATETIME_FORMAT, Locale.US).parse(fileName);
			} catch (ParseException e) {
				// A name that does not match DATETIME_FORMAT gives null, so getPhotoDate falls
				// back to the stored dates.
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Newest first: an earlier date returns 1. On equal dates, Quarera-named photos come before
	 * others, and two Quarera names are in reverse title order. Photos with no date sort before
	 * dated ones.
	 */
	private static class PhotoDateComparator implements Comparator<Photo> {
		@Override
		public int compare(Photo photo1, Photo photo2) {
			int returnNumber = 0;
			Date date1 = getPhotoDate(photo1);
			Date date2 = getPhotoDate(photo2);
			if (date1 != null && date2 != null) {
				if(date1.before(date2)) {
					returnNumber = 1;
				}
				else if(date1.after(date2)) {
					returnNumber = -1;
				}
				else {
					String title1 = photo1.getTitle();
					String title2 = photo2.getTitle();
					if (title1 != null && title2 != null) {
						if (title1.contains("Quarera_") && title2.contains("Quarera_")) {
							returnNumber = title2.compareTo(title1);
						}
						else if (title1.contains("Quarera_") && !title2.contains("Quarera_")) {
							returnNumber = -1;
						}
						else if (title2.contains("Quarera_") && !title1.contains("Quarera_")) {
							returnNumber = 1;
						}
					}
				}
			}
			else {
				if(date1 == null) {
					if (date2 != null) {
						returnNumber = -1;
					}
				}
				else {
					returnNumber = 1;
				}
			}
			return returnNumber;
		}
	}
}
