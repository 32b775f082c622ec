/*
 * Turns a Date into a String, with the format left to each implementation.
 */
package com.quarera.common.interfaces;

import java.util.Date;

public interface DateFormatter {
	String format(Date date);
}
