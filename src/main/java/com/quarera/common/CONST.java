package com.quarera.common;

/**
 * Contains some constants.
 */
public class CONST {
	
	/**
	 * The coeff that converts meters in miles.
	 */
	public static final float MILES_COEFF = 0.000621371f;

}
