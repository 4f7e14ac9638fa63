/*
 * Stand-in for the device's Google Maps library (com.google.android.maps), which a phone supplies
 * and no package registry serves: only the members this app calls. Compiled with the app.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point (at once: there is nothing to animate on the stand-in). */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Sets the zoom level (1 shows the world, each level doubles the scale) and returns it. */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}
}
