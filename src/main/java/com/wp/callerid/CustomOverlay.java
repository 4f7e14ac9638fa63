/*
 * A map overlay that draws a marker image at one location. setLocation stores the Location and
 * converts it to a GeoPoint in microdegrees, and draw projects that point to pixels on each pass.
 * setLocation must be called before the overlay is drawn, since draw projects locationPoint.
 */
package com.wp.callerid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class CustomOverlay extends Overlay {
	 private GeoPoint locationPoint;
	 private Context context;
	 private Location location;
	 Drawable marker;
	
	
	  public Location getLocation() {
		return location;
		}

		public void setLocation(Location location) {
			this.location = location;		
			// Example: latitude 37.422 becomes 37422000; intValue truncates toward zero.
			Double latitude = location.getLatitude() * 1E6;
			Double longitude = location.getLongitude() * 1E6;
			this.locationPoint = new GeoPoint(latitude.intValue(), longitude.intValue());		
		
		}
	  
	public CustomOverlay(Context _context)	{
		this.context = _context;
	
	}
	
	 @Override
	    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		    Projection projection = mapView.getProjection();
		    Point point = new Point();
		    projection.toPixels(locationPoint, point);
		    // The drawable is looked up on every call, and the shadow flag is ignored, so the
		    // marker is drawn on each pass.
		    marker = context.getResources().getDrawable(R.drawable.google_map);
		// marker is centred horizontally with its bottom edge on the location point
		    marker.setBounds(point.x-marker.getIntrinsicWidth()/2, point.y-marker.getIntrinsicHeight(), 
		    				 point.x+marker.getIntrinsicWidth()/2, point.y);

		    marker.draw(canvas);
	    }
    
	    @Override
	    public boolean onTap(GeoPoint p, MapView mapView) {
	        // Returning false leaves taps unconsumed for the map and other overlays.
	        return false;
	    }
	 

}
