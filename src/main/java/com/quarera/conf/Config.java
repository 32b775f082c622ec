package com.quarera.conf;

/**
 * Build and environment settings of the app.
 */
public class Config {

	/**
	 * Production product ids are used unless the system property quarera.prodData is "false".
	 */
	public static boolean isProdData() {
		return !"false".equals(System.getProperty("quarera.prodData"));
	}

	/**
	 * The server's base address, without a trailing slash, from the system property quarera.url.
	 */
	public static String getUrl() {
		return System.getProperty("quarera.url", "http://127.0.0.1:8080");
	}
}
