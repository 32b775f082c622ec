package com.quarera.common;

/**
 * Shared string constants, grouped under the section markers. Values keep their names' spelling,
 * except Private, which holds "private".
 */
public class STRC {

	/*
	 * URLS
	 */
	
	public static final String	modifyuseraccount		= "modifyuseraccount";
	
	public static final String	reset					= "reset";
	
	public static final String	APPID					= "APPID";

	public static final String	referral				= "referral";
	
	public static final String	playlists				= "playlists";
	
	public static final String	token					= "token";
	
	public static final String	user_update					= "user_update";
	
	public static final String	data_callback					= "data_callback";
	
	public static final String	connect_openid					= "connect_openid";

	/*
	 * PATTERN
	 */
	public static final String	Private					= "private";
		
	
	public static final String	firstPrint					= "firstPrint";

	public static final String	android_rateApp			= "android_rateApp";

	public static final String	CATEGORY				= "CATEGORY";

	public static final String	images					= "images";

	public static final String	print					= "print";

	public static final String	buddy					= "buddy";

	public static final String	auth					= "auth";


	/**
	 * Contact address
	 */
	public static final String	contactEmail			= "contact@company.example";
	
	// ROBOT
	public static final String	adminEmail				= "admin@company.example";
	
	
	/**
	 * To receive photo orders
	 */
	public static final String	photoPrintEmail		= "photo.print@company.example";

	/**
	 * To receive photo orders for walgreens
	 */
	public static final String	photoPrintWalgreensEmail		= "retail.printing@company.example";

	/**
	 * an email to send exception stacktraces for development
	 */
	public static final String	devIntEmail		= "dev.int@company.example";

	public static final String	rafalaxAdminEmail		= "admin.robot@company.example";
	
	
	/**
	 * For admin's emails : all from admin, when we want to respond
	 */
	public static final String	bitchesEmail			= "all@company.example";
	
}
