/*
 * Pairs a text value with a timestamp, which defaults to the creation time in milliseconds.
 */
package com.quarera.common.datamodel;

import java.io.Serializable;

public class SimpleLog implements Serializable {
	
	static final long serialVersionUID = -3730468743808071349L;
	
	private long timestamp;
	private String value;
	
	public SimpleLog(String value) {
		super();
		this.timestamp = System.currentTimeMillis();
		this.value = value;
	}

	public SimpleLog(long timestamp, String value) {
		super();
		this.timestamp = timestamp;
		this.value = value;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public String getValue() {
		return value;
	}

	@Override public String toString() {
		return timestamp + " : " + value;
	}
	
	@Override public int hashCode() {
		// Adds the timestamp to the value's hash and truncates the sum to int. A null value throws
		// NullPointerException here and in equals.
		return (int)(timestamp+value.hashCode());
	}
	
	@Override public boolean equals(Object obj) {
		return (obj instanceof SimpleLog)?timestamp==((SimpleLog)obj).timestamp && value.equals(((SimpleLog)obj).value):
			super.equals(obj);
	}
}
