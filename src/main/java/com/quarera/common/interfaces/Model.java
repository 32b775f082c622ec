/*
 * Base contract for data objects: a string id, enum-keyed field reads, copying from another Model,
 * and persistence-state flags.
 */
package com.quarera.common.interfaces;

import java.util.List;

public interface Model {
	
	String getId();

	List<String> getIds();

	<T> T getField(Enum<?> field);
	
	void setId(String id);
	
	void copy(Model from);
	
	boolean isTemporary();

	public boolean isPersisted();

	public boolean isUpdated();

	String getFullAppId();
}
