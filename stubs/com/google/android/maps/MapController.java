package com.google.android.maps;

public class MapController {
	public void animateTo(GeoPoint p) { }
}
