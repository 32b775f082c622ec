/*
 * Encodes and decodes URLs. It is a separate type from java.net.URLEncoder, which has the same
 * simple name.
 */
package com.quarera.common.interfaces;

public interface URLEncoder {
	String encode(String url);
	
	String decode(String encodedUrl);
}
