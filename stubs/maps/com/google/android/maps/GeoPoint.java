/*
 * Stand-in for the device's Google Maps library (com.google.android.maps), which a phone supplies
 * and no package registry serves: only the members this app calls. Compiled with the app.
 */
package com.google.android.maps;

/**
 * A point in integer microdegrees.
 */
public class GeoPoint {
	/**
	 * This class has no equals or hashCode, unlike the Maps GeoPoint, which compares coordinates.
	 */
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
