/*
 * Keeps a width and height set once and never checked. toString joins them with "x", so 1200 by
 * 1800 gives "1200x1800".
 */
package com.quarera.common.datamodel;

import java.io.Serializable;

/**
 * A width and a height in pixels.
 */
public class Size implements Serializable {
	private static final long serialVersionUID = 1L;
	private int width;
	private int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
