/*
 * Read and write access to a String description on any implementing type.
 */
package com.quarera.common.interfaces;

public interface HasDescription {

	String getDescription();

	void setDescription(String description);

}
