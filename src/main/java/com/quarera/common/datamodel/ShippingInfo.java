/*
 * Keeps a shipping address, city and zip code, set once by the constructor and only read
 * afterwards; none of them is checked for null.
 */
package com.quarera.common.datamodel;

import java.io.Serializable;

/**
 * Where a shipped (not picked up) order goes.
 */
public class ShippingInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String address;
	private String city;
	private String zipCode;

	public ShippingInfo(String address, String city, String zipCode) {
		this.address = address;
		this.city = city;
		this.zipCode = zipCode;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getZipCode() {
		return zipCode;
	}
}
