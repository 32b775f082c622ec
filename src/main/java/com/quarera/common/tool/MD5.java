/*
 * Computes MD5 digests as lowercase hex, either of bytes in memory or of a file read in 1024-byte
 * chunks. Both paths end in bytesToHex, and any failure is rethrown wrapped in a RuntimeException.
 */
package com.quarera.common.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

	public static String MD5Hex(String str) {
		// Uses the platform default charset, so the same text can hash differently where that
		// default differs.
		return MD5Hex(str.getBytes());
	}

	public static String MD5Hex(byte[] bytes) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			return bytesToHex(messageDigest.digest(bytes));
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	public static String getMD5Checksum(File file) {
		byte[] b = createChecksum(file);
		return bytesToHex(b);
	}

	public static String bytesToHex(byte[] bytes) {
		String result = "";
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 forces three hex digits and the first is dropped, so every byte gives
			// exactly two: 0x0a becomes 266, then "10a", then "0a".
			result += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	private static byte[] createChecksum(File file) {
		try (InputStream fis = new FileInputStream(file)) {
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
			return complete.digest();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
}
