/*
 * Hashes the trimmed, lower-cased idfv and sdId joined by a hyphen with 32-bit murmur3, and
 * returns the absolute value in decimal as a guest id.
 */
package com.quarera.common.tool;

import com.google.common.hash.Hashing;

import java.nio.charset.Charset;

public class ToolIos {
	public static String getGuestId(final String idfv, final String sdId) {

		String texteId = idfv.trim().toLowerCase()+"-"+sdId.trim().toLowerCase();
		String guestId = Math.abs(Hashing.murmur3_32().hashString(texteId, Charset.defaultCharset()).asInt()) + "";

		return guestId;
	}
}
