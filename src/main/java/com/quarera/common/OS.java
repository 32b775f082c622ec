package com.quarera.common;

/**
 * Operating system.
 * 
 */
public class OS {

	/**
	 * Android OS.
	 */
	public static final String ANDROID = "ANDROID";

	/**
	 * iOS.
	 */
	public static final String IOS = "IOS";
}
