/*
 * Derives a numeric guest id by hashing the device's first email, or its id when it has no emails,
 * with 32-bit murmur3, and returns the absolute value in decimal.
 */
package com.quarera.common.tool;

import com.google.common.hash.Hashing;
import com.quarera.common.datamodel.AndroidDevice;

import java.nio.charset.Charset;
import java.util.List;

public class ToolAndroid {

	public static String getGuestId(AndroidDevice androidDevice) {

		String texteId = null;

		List<String> emails = androidDevice.getEmails();
		if (!emails.isEmpty()) {
			texteId = emails.get(0);
		} else {
			texteId = androidDevice.getId();
		}

		String guestId = Math.abs(Hashing.murmur3_32().hashString(texteId, Charset.defaultCharset()).asInt()) + "";

		return guestId;
	}

}
