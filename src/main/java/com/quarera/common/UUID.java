package com.quarera.common;

/**
 * UUID : generates a random identifier string.
 */
public class UUID {

	/**
	 * The possible generated characters.
	 */
	private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();


	/**
	 * Uses all 62 characters of CHARS.
	 */
	public static String uuid(int length) {
		return uuid(length, CHARS.length);
	}

	/**
	 * Generate a new UUID.
	 * 
	 * @param length the length of the uuid
	 * @param charTypes how many of the possible characters may be used
	 * @return a new generated UUID with a specific length
	 */
	private static String uuid(int length, int charTypes) {
		char[] chars = null;
		// charTypes above 62 is rejected. A smaller value restricts the output to the start of
		// CHARS, so 10 gives digits only.
		if (charTypes <= CHARS.length)
			chars = new char[length];
		else
			throw new IllegalArgumentException();

		// Math.random() * charTypes lies in [0, charTypes), so the index stays inside CHARS. A
		// length of 0 gives an empty string.
		for (int i = 0; i < length; i++)
			chars[i] = CHARS[(int) (Math.random() * charTypes)];

		return new String(chars);
	}

}
