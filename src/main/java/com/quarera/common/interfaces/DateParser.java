/*
 * Reads a Date from a String. The accepted format is up to each implementation.
 */
package com.quarera.common.interfaces;

import java.util.Date;

public interface DateParser {
	Date parse(String s);
}
