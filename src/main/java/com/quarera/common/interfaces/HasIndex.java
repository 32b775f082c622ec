/*
 * Exposes one index String through getIndex and takes further values through addIndex.
 */
package com.quarera.common.interfaces;

public interface HasIndex {

	String getIndex();
	
	void addIndex(String index);

}
