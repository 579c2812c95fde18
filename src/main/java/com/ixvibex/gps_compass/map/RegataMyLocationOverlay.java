/*
 * Device-location overlay that behaves like MyLocationOverlay but never consumes taps, so map taps
 * reach the overlays beneath it.
 */
package com.ixvibex.gps_compass.map;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class RegataMyLocationOverlay extends MyLocationOverlay {

	public RegataMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Do not block tap events for my location overlay
		return false;
	}
	
}
