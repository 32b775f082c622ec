/*
 * Decodes standard Base64 with the JDK decoder, which throws IllegalArgumentException on invalid
 * input.
 */
package com.quarera.common.tool;

/**
 * Standard-alphabet Base64.
 */
public class Base64 {

	public static byte[] decode(byte[] encoded) {
		return java.util.Base64.getDecoder().decode(encoded);
	}
}
