/*
 * A Model that gives a direct URL sized by width and height, and a thumbnail title.
 */
package com.quarera.common.interfaces;

public interface Thumbable extends Model {
	
	String getDirectUrl(int width, int height);

	String getThumbTitle();
}
