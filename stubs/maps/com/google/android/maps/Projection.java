/*
 * Stand-in for the device's Google Maps library (com.google.android.maps), which a phone supplies
 * and no package registry serves: only the members this app calls. Compiled with the app.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns map points into screen pixels: Web Mercator, 256 pixels for the world at zoom 0, with the
 * map's centre in the middle of the view.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = 256 * Math.pow(2, mapView.zoom);
		out.x = (int) Math.round((x(in) - x(mapView.center)) * scale) + mapView.getWidth() / 2;
		out.y = (int) Math.round((y(in) - y(mapView.center)) * scale) + mapView.getHeight() / 2;
		return out;
	}

	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
