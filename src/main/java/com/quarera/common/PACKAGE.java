package com.quarera.common;

/**
 * Package of application.
 * 
 */
public class PACKAGE {

	/**
	 * Photo Print light app.<br>
	 * Package: {@value}
	 */
	public static final String PHOTO_PRINT_EXPRESS = "com.quarera.photoprint.express";

	/**
	 * Photo Print app. iOS : see {@link #IOS_PHOTO_PRINT} <br>
	 * Package: {@value}
	 */
	public static final String PHOTO_PRINT = "com.quarera.photoprint";

	/**
	 * Card Print app. iOS : see {@link #IOS_CARD_PRINT} <br>
	 * Package: {@value}
	 */
	public static final String CARD_PRINT = "com.quarera.cardprint";
	
	
	/**
	 * Card Print Halloween app.<br>
	 * Package: {@value}
	 */
	public static final String CARD_PRINT_HALLOWEEN = "com.quarera.cardprint.halloween";
	
	
	/**
	 * Card Print Halloween Selfie app.<br>
	 * Package: {@value}
	 */
	public static final String SELFIE_HALLOWEEN = "com.quarera.selfie.halloween";

	/**
	 * Photo Print app in DE.<br>
	 * Package: {@value}
	 */
	public static final String PHOTO_PRINT_DE = "com.quarera.photoprint_de";
	
	/**
	 * Photo Print app in UK.<br>
	 * Package: {@value}
	 */
	public static final String PHOTO_PRINT_UK = "com.quarera.photoprint_uk";

	/**
	 * Photo Print app in FB.<br>
	 * Package: {@value}
	 */
	public static final String PHOTO_PRINT_FB = "com.quarera.photoprint.facebook";

	/**
	 * Collagio app.<br>
	 * Package: {@value}
	 */
	public static final String COLLAGIO = "com.quarera.collagio";

	/**
	 * Old Quarera app.<br>
	 * Package: {@value}
	 */
	public static final String OLD_QUARERA = "com.quarera.android";

	/**
	 * Photo Book app.<br>
	 * Package: {@value}
	 */
	public static final String PHOTO_BOOK = "com.quarera.photobook";

	/**
	 * iOS package of Photo Print app. {@value}
	 */
	public static final String IOS_PHOTO_PRINT = "com.quarera.Photo-Print";

	/**
	 * iOS package of Card Print app. {@value}
	 */
	public static final String IOS_CARD_PRINT = "com.quarera.Card-Print";
	
	
	/**
	 * iOS package of Card Print Halloween app. {@value}
	 */
	public static final String IOS_CARD_PRINT_HALLOWEEN = "com.quarera.Halloween-Cards";
	
	

}
