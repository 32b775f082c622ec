/*
 * Holds one geocoded place as plain fields filled in through setters; nothing is required, so any
 * field may be unset. Each viewport corner is built fresh as a two-element array by its setter and
 * stays null until that setter runs. toString returns only the formatted address.
 */
package com.quarera.common.datamodel;

import java.io.Serializable;

/**
 * A geocoded place: its coordinates, its formatted address and, when the geocoder gives one, the
 * viewport around it as {lat, lng} corners.
 */
public class Location implements Serializable {
	private static final long serialVersionUID = 1L;
	private double latitude;
	private double longitude;
	private String formattedAddress;
	/**
	 * Index 0 is latitude and index 1 is longitude; the getters hand out the stored array itself,
	 * so writing into it changes this object.
	 */
	private double[] viewportNortheastBound;
	private double[] viewportSouthwestBound;

	public Location() {
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public double[] getViewportNortheastBound() {
		return viewportNortheastBound;
	}

	public void setViewportNortheastBound(double lat, double lng) {
		this.viewportNortheastBound = new double[] { lat, lng };
	}

	public double[] getViewportSouthwestBound() {
		return viewportSouthwestBound;
	}

	public void setViewportSouthwestBound(double lat, double lng) {
		this.viewportSouthwestBound = new double[] { lat, lng };
	}

	@Override
	public String toString() {
		// Returns null when no address was set.
		return formattedAddress;
	}
}
