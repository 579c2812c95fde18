package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) { }
	public boolean enableCompass() { return false; }
	public boolean enableMyLocation() { return false; }
	public void disableMyLocation() { }
	public boolean runOnFirstFix(Runnable r) { return false; }
	public GeoPoint getMyLocation() { return null; }
}
