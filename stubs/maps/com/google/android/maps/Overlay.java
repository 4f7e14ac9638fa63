/*
 * Stand-in for the device's Google Maps library (com.google.android.maps), which a phone supplies
 * and no package registry serves: only the members this app calls. Compiled with the app.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map; MapView draws its overlays in order.
 */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * This stub's MapView never calls onTap on taps.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
