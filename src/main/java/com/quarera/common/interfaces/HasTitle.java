/*
 * Read and write access to a String title on any implementing type.
 */
package com.quarera.common.interfaces;

public interface HasTitle {

	String getTitle();

	void setTitle(String title);

}
