/*
 * Exposes a single int size, read-only through this interface.
 */
package com.quarera.common.interfaces;

public interface HasSize {

	int getSize();
	
}
