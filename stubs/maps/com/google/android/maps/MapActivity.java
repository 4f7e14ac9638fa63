/*
 * Stand-in for the device's Google Maps library (com.google.android.maps), which a phone supplies
 * and no package registry serves: only the members this app calls. Compiled with the app.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
